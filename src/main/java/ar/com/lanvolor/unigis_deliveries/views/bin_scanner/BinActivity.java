/*
 * Runs a four-step screen that groups scanned orders (Pedido) into a bin and then creates a
 * higher-level order for them on the server. A single Next button drives the steps by checking
 * which fragment is visible: choose a depot, choose an order type and enter a bin, scan orders,
 * then view the summary. After the bin step, obtenerRecurso posts a request whose listener calls
 * cargarRecurso, which gives the bin's current orders to the items fragment. After the items step,
 * terminar posts the order creation and cargarOrden fills the summary. The chosen depot and order
 * type are held in static fields so that a later instance of the activity preselects them.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner;

import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Deposito;
import ar.com.lanvolor.unigis_deliveries.entities.Orden;
import ar.com.lanvolor.unigis_deliveries.entities.Pedido;
import ar.com.lanvolor.unigis_deliveries.entities.Recurso;
import ar.com.lanvolor.unigis_deliveries.entities.TipoOrden;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments.BinFragment;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments.ItemsFragment;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments.SeleccionDepositoFragment;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments.SummaryFragment;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinActivity extends AppCompatActivity {

    private View mLoadingForm;
    private View mContentForm;
    private TipoOrden tipoOrden;
    private String bin = "";
    private String destino = "";
    private Deposito depositoSeleccionado;
    private Vibrator v;
    /**
     * Result of the last bin lookup; terminar sends nothing while it is null.
     */
    private Recurso binResult;
    private ArrayList<Pedido> pedidos;
    /**
     * Orders the bin already held, as reported by the items fragment; the summary lists them
     * before the new ones.
     */
    private ArrayList<Pedido> pedidosExistentes;
    private Button botonSiguiente;
    private BinFragment binFragment;
    private ItemsFragment itemsFragment;
    private SummaryFragment summaryFragment;
    /**
     * These two are static, so they outlive this activity and preset the choices on the next run.
     */
    private static TipoOrden tipoOrdenAnterior;
    private static Deposito depositoAnterior;
    /**
     * Order id returned with the bin lookup, sent back as idOrden when the order is created.
     */
    private long otExistente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bin);

	    // Each validation or server error below vibrates for 300 ms as well as showing a toast.
	    v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);


        botonSiguiente = (Button) findViewById(R.id.sButton);
        final SeleccionDepositoFragment seleccionDepositoFragment = new SeleccionDepositoFragment();
        binFragment = new BinFragment();
        itemsFragment = new ItemsFragment();
        summaryFragment = new SummaryFragment();

        seleccionDepositoFragment.setUltimoUsado(depositoAnterior);
        binFragment.setUltimoUsado(tipoOrdenAnterior);

        mLoadingForm = findViewById(R.id.loading_bin);
        mContentForm = findViewById(R.id.bin_contenedor);
        // The flow always starts at the depot step.
        getSupportFragmentManager().beginTransaction().add(R.id.bin_contenedor, seleccionDepositoFragment).commit();


        // Advances through the steps: depot, order type and bin, orders, summary
        botonSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFragmentManager().findFragmentById(R.id.bin_contenedor);

                // Only the visible fragment's branch runs, so each click acts on exactly the step
                // on screen.
                if(seleccionDepositoFragment != null && seleccionDepositoFragment.isVisible()) {
                    if (seleccionDepositoFragment.returnDeposito() == null) {
                        v.vibrate(300);
                        Toast.makeText(BinActivity.this, "Debe elegir un DepÃ³sito de Salida.", Toast.LENGTH_SHORT).show();
                    } else {
                    depositoSeleccionado = seleccionDepositoFragment.returnDeposito();
                    // Stored in the static field so the next instance preselects this depot.
                    depositoAnterior = depositoSeleccionado;
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.bin_contenedor, binFragment);
                    ft.commit();



                    }
                } else if (binFragment != null && binFragment.isVisible()) {
                    tipoOrden = binFragment.returnTipoOrden();
                    if (tipoOrden == null){
                        v.vibrate(300);
                        Toast.makeText(BinActivity.this, "Debe seleccionar un Tipo de Orden", Toast.LENGTH_SHORT).show();
                    } else {
                    bin = binFragment.obtenerBin();
                        // obtenerBin is expected to return a non-null string; an empty string is
                        // rejected here.
                        if (bin.equals("")) {
                            v.vibrate(300);
                            Toast.makeText(BinActivity.this, "Debe ingresar un Bin", Toast.LENGTH_SHORT).show();
                        } else {
                            tipoOrdenAnterior = tipoOrden;
                            // The button stays disabled until cargarRecurso or the request's error
                            // listener ends the loading state.
                            mostrarCargando(true);
                            // The depot id is a string and must be numeric for parseInt.
                            obtenerRecurso(bin, Integer.parseInt(depositoSeleccionado.getIdDeposito()));
                        }
                    }
                } else if(itemsFragment != null && itemsFragment.isVisible()) {
                    pedidos = itemsFragment.getPedidos();
                    pedidosExistentes = itemsFragment.getPedidosExistentes();
                    // An empty list of new orders is rejected, and the message differs when the
                    // bin already held orders.
                    if(pedidos == null || pedidos.size() <= 0) {
                        String mensaje;
                        if(pedidosExistentes != null && pedidosExistentes.size() > 0) {
                            mensaje = "Debe escanear algÃºn Pedido nuevo";
                        } else {
                            mensaje = "Debe escanear algÃºn Pedido";
                        }
                        v.vibrate(300);
                        Toast.makeText(BinActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                    } else {
                        destino = itemsFragment.returnDestino();
                        terminar();
                    }
                } else if (summaryFragment != null && summaryFragment.isVisible()) {
                    // Pressing the button labelled Nuevo returns to the bin step and keeps the
                    // depot already selected.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(summaryFragment.getId(), binFragment);
                    ft.commit();
                    botonSiguiente.setText("Siguiente");
                }
            }
        });
    }

    /**
     * While loading, the button is disabled and grey; when idle, it is enabled and red. The UI
     * helper swaps the loading view and the content view.
     */
    private void mostrarCargando(boolean val) {
        botonSiguiente.setEnabled(!val);
        if(val) {
            botonSiguiente.setBackgroundColor(getResources().getColor(R.color.gris_intermedio));
        } else {
            botonSiguiente.setBackgroundColor(Color.parseColor("#d32f2f"));
        }
        UI.mostrarCargando(val, this, mLoadingForm, mContentForm);
    }

    /**
     * Sends nothing when the bin reference is empty or the depot id is not positive. Otherwise it
     * posts the reference, the fixed type BIN and the depot id.
     */
    private void obtenerRecurso(String referenciaBin, int idDeposito) {
        boolean cancel = false;
        final String TIPO_RECURSO = "BIN";

        if (referenciaBin == null || referenciaBin.isEmpty()) {
            cancel = true;
        } else if(idDeposito <= 0) {
            cancel = true;
        }

        if (!cancel) {
            final JSONObject json_params = new JSONObject();
            try {
                json_params.put("referenciaExterna", referenciaBin);
                json_params.put("tipoRecurso", TIPO_RECURSO);
                json_params.put("idDeposito", idDeposito);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ObtenerRecursoReq obtenerRecursoReq = new ObtenerRecursoReq(json_params);
            // Volley caching is off, so each lookup reaches the server.
            obtenerRecursoReq.setShouldCache(false);
            RequestManager.getInstance().queue().add(obtenerRecursoReq);
        }
    }

    /**
     * Builds a Recurso from the response's "d" object. A null response gives null; a missing or
     * non-object "d" makes getJSONObject throw JSONException, which also yields null.
     */
    public static Recurso parseRecursoJson(JSONObject response){
        try {
            if (response == null || response.getJSONObject("d") == null){
                return null;
            } else {
                return new Recurso(response.getJSONObject("d"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null result shows an error and leaves the user on the bin step. Otherwise a toast says
     * whether the bin was created or found. The bin's order id is recorded, and its current orders
     * are passed to the items fragment under "pedidos".
     */
    private void cargarRecurso(Recurso response) {
        binResult = response;
        mostrarCargando(false);
        if (response == null) {
            v.vibrate(300);
            Toast.makeText(getApplicationContext(), "Error en el Servidor al obtener/crear el BIN", Toast.LENGTH_LONG).show();
            return;
        }

        String info = "Bin " + response.getReferenciaExterna();
        info += (response.isNuevo())?" creado":" encontrado";


        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();

        Bundle bundle = new Bundle();
        otExistente = response.getIdOrden();

        bundle.putSerializable("pedidos", response.getPedidos());
        itemsFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.bin_contenedor, itemsFragment);
        ft.commit();
    }

    /**
     * Posts only when a bin result exists, at least one new order is scanned and an order type is
     * set; otherwise it does nothing.
     */
    private void terminar() {
        boolean cancel = false;

        if(binResult == null) {
            cancel = true;
        } else if (pedidos == null || pedidos.isEmpty()) {
            cancel = true;
        } else if(tipoOrden == null) {
            cancel = true;
        }

        if(!cancel) {
            mostrarCargando(true);
            JSONArray idsPedido = new JSONArray();

            for (int i = 0; i < pedidos.size(); i++) {
                // Order ids are strings and are sent as ints, so "15" becomes 15 in the pedidos
                // array.
                int idPedido = Integer.parseInt(pedidos.get(i).getIdPedido());
                idsPedido.put(idPedido);
            }

            JSONObject json_params = new JSONObject();

            try {
                json_params.put("idRecurso", binResult.getIdRecurso());
                json_params.put("pedidos", idsPedido);
                json_params.put("idTipoOrden", tipoOrden.getIdTipoOrden());
                json_params.put("destino", destino);
                // Uses the order id recorded by cargarRecurso; it stays 0 until a lookup sets it.
                json_params.put("idOrden" , otExistente);

            } catch(JSONException e) {
                e.printStackTrace();
                mostrarCargando(false);
            }
            // The request is sent even if a put above failed, carrying only the fields that were
            // set.
            CrearOrdenNivelSuperiorReq crearOrdenNivelSuperiorReq = new CrearOrdenNivelSuperiorReq(json_params);
            crearOrdenNivelSuperiorReq.setShouldCache(false);
            RequestManager.getInstance().queue().add(crearOrdenNivelSuperiorReq);
        }
    }

    /**
     * Same parsing rule as parseRecursoJson, building an Orden from "d".
     */
    private Orden parseOrdenJson(JSONObject response){
        try {
            if (response == null || response.getJSONObject("d") == null){
                return null;
            } else {
                return new Orden(response.getJSONObject("d"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success it plays the default notification sound and passes the summary the order
     * reference, destination, bin and all order references. Existing orders come first, so
     * existing [A] and new [B, C] give [A, B, C].
     */
    private void cargarOrden(Orden response) {
        mostrarCargando(false);
        if (response == null) {
            v.vibrate(300);
            Toast.makeText(getApplicationContext(), "Error en el Servidor al crear la OT", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();

        String info = "OT " + response.getDescripcion()+" creada con Ã©xito";
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();


        Bundle bundle = new Bundle();
        ArrayList<String> pedidosRefExt = new ArrayList<String>();
        // The for-each needs pedidosExistentes to be non-null, as read from the items fragment in
        // the items step.
        for (Pedido pedido : pedidosExistentes){
            pedidosRefExt.add(pedido.getReferenciaExterna());
        }

        for(Pedido pedido : pedidos){
            pedidosRefExt.add(pedido.getReferenciaExterna());
        }

        bundle.putStringArrayList("pedidos", pedidosRefExt);
        bundle.putString("OT", response.getRefOrdenExterna());
        bundle.putString("destino", destino);
        bundle.putString("BIN", bin);
        summaryFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // itemsFragment sits in bin_contenedor, so the summary takes that container.
        ft.replace(itemsFragment.getId(), summaryFragment);
        ft.commit();
        // The new label marks that the next click restarts at the bin step.
        botonSiguiente.setText("Nuevo");
    }

    /**
     * Lets other code advance the flow exactly as if Next had been pressed.
     */
    public void siguiente(){
        botonSiguiente.performClick();
    }

    /**
     * Inner class, so its listeners can call the activity's methods and fields. It posts to the
     * obtenerRecurso endpoint built by RequestUtils.makeUrl.
     */
    private class ObtenerRecursoReq extends JSONReq {
        private ObtenerRecursoReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("obtenerRecurso"),
                    jsonRequest, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);
                            cargarRecurso(parseRecursoJson(d));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // Loading ends before any message, so the user can retry at once.
                            mostrarCargando(false);
                            // A null networkResponse means no HTTP response came back. A
                            // timeout and other connection errors each show their message.
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    v.vibrate(300);
                                    Toast.makeText(getApplicationContext(), "Sin conexiÃ³n - Intente mÃ¡s tarde.", Toast.LENGTH_SHORT).show();
                                } else {
                                    v.vibrate(300);
                                    Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The server's message is appended with no separator.
                                String err_msg = "Error en el Servidor al obtener/crear el BIN";
                                if (err.getMessage() != null) {
                                    err_msg += err.getMessage();
                                }
                                v.vibrate(300);
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }


    /**
     * Posts to the CrearOrdenNivelSuperior endpoint. Its error handling matches ObtenerRecursoReq,
     * except that loading ends after the message is shown.
     */
    private class CrearOrdenNivelSuperiorReq extends JSONReq {

        private CrearOrdenNivelSuperiorReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("CrearOrdenNivelSuperior"),
                    jsonRequest, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);
                            cargarOrden(parseOrdenJson(d));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    v.vibrate(300);
                                    Toast.makeText(getApplicationContext(), "Sin conexiÃ³n - Intente mÃ¡s tarde.", Toast.LENGTH_SHORT).show();
                                } else {
                                    v.vibrate(300);
                                    Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String err_msg = "Error en el Servidor al crear la OT ";
                                if (err.getMessage() != null) {
                                    err_msg += err.getMessage();
                                }
                                v.vibrate(300);
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }
                            mostrarCargando(false);
                        }
                    });


        }
    }

    /**
     * Builds a Pedido, with "" as the second argument, for each entry of the "Pedidos" array, so
     * two entries give two Pedidos. A null response or an empty array gives an empty list. A
     * missing "Pedidos" throws JSONException, which also yields an empty list. optJSONObject
     * passes null for an entry that is not an object.
     */
    public static ArrayList<Pedido> parsePedidos(JSONObject response){
        ArrayList<Pedido> pedido = new ArrayList<Pedido>();
        try {
            if (response == null || response.getJSONArray("Pedidos") == null || response.getJSONArray("Pedidos").length() == 0){
                pedido = new ArrayList<Pedido>(0);
            } else {
                JSONArray pedidosArray = response.getJSONArray("Pedidos");
                for (int i=0; i < pedidosArray.length(); i++) {
                    Pedido item = new Pedido(pedidosArray.optJSONObject(i),"");
                    pedido.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<Pedido>();
        }
        return pedido;
    }
}
