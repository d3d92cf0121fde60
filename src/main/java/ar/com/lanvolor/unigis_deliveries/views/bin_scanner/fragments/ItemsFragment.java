/*
 * Builds a list of orders identified by their external reference labels, which are typed into a
 * dialog or scanned. Each label goes through agregarCodigo, which rejects labels already listed
 * and otherwise POSTs the label with the current destination id. cargarPedido adds the returned
 * Pedido to pedidos, adds its label to listadoEtiquetas and redraws the list through a new
 * CodigoAdapter. The first order loaded fixes the destination id and address sent with later
 * lookups. The input dialog reopens after each outcome so labels can be entered one after another,
 * and orders passed in the "pedidos" argument are shown as already listed.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Pedido;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.CodigoAdapter;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemsFragment extends Fragment {

    /**
     * Labels shown in the list; the duplicate check and row deletion both work on this list.
     */
    private List<String> listadoEtiquetas = new ArrayList<String>();
    private ListView listView;
    private CodigoAdapter mAdapter;
    private Button botonAgregarEtiqueta;
    private Button botonEscanearEtiqueta;
    private Button botonClear;
    private View view;
    private TextView textDestino;
    private Vibrator vibrator;

    /**
     * Orders found by lookup, in the order they were added; each one's label is also in
     * listadoEtiquetas.
     */
    private ArrayList<Pedido> pedidos = new ArrayList<Pedido>();
    /**
     * Orders passed in through the arguments; their labels are listed, but the orders themselves
     * are not added to pedidos.
     */
    private ArrayList<Pedido> pedidosExistentes = new ArrayList<Pedido>();

    /**
     * Stays at -1 until the first order fixes the destination; it is sent as idDomicilioOrden with
     * each lookup.
     */
    private long idDomicilioDestino = -1;
    private String destino = "";

    private OnFragmentInteractionListener mListener;

    /**
     * Last dialog shown by introducirCodigo, kept so agregarCodigo can close it.
     */
    private AlertDialog alertDialog;
    private String mText;

    private String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public ItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflation and button wiring happen only while no view is cached; the steps after
            // this block run on every call.
            view = inflater.inflate(R.layout.fragment_items, container, false);
            listView = (ListView) view.findViewById(R.id.list_etiquetas);
            vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            botonAgregarEtiqueta = (Button) view.findViewById(R.id.button_agregar_etiqueta);
            botonEscanearEtiqueta = (Button) view.findViewById(R.id.button_scan_nueva_etiqueta);
            botonClear = (Button) view.findViewById(R.id.button_clear);
            textDestino = (TextView) view.findViewById(R.id.textDestino);

            botonAgregarEtiqueta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    introducirCodigo(view);
                }
            });

            botonEscanearEtiqueta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    escanearYAgregar();
                }
            });

            botonClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    reset();
                }
            });
        }

        // Each call clears the lists and the destination before reloading the arguments, so orders
        // added before a view recreation are dropped and existing orders are not listed twice.
        reset();
        Bundle extras = getArguments();
        if (extras != null) {
            // The "pedidos" entry is read as a serialized ArrayList of Pedido. A missing entry
            // gives null and skips edit mode.
            pedidosExistentes = (ArrayList<Pedido>) extras.getSerializable("pedidos");
            if (pedidosExistentes != null && pedidosExistentes.size() > 0) {
                setModoEdicion(pedidosExistentes);
            }
        }

        // The dialog opens at once so the first label can be typed without a tap.
        introducirCodigo(view);
        return view;
    }

    /**
     * Every existing order's label is listed, while the destination id and address come from the
     * first one only.
     */
    private void setModoEdicion(ArrayList<Pedido> pedidosExistentes) {

        for (Pedido p : pedidosExistentes) {
            listadoEtiquetas.add(p.getReferenciaExterna());
        }
        destino = pedidosExistentes.get(0).getDomicilio();
        idDomicilioDestino = pedidosExistentes.get(0).getIdDomicilioOrden();
        textDestino.setText(destino);
        actualizar(listadoEtiquetas);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each call builds and shows a new dialog holding a plain text field, with only a positive
     * button; the fragment's own view supplies the context.
     */
    public void introducirCodigo(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

        final EditText input = new EditText(view.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialogBuilder.setView(input);

        alertDialogBuilder.setTitle("Ingrese una etiqueta");

        alertDialogBuilder.setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The lookup runs once the whole label is typed and confirmed.
                agregarCodigo(input.getText().toString());
            }
        });

        alertDialog = alertDialogBuilder.show();
    }

    /**
     * Duplicates are found by exact string match against listadoEtiquetas, so "ABC" and "abc"
     * count as different labels. A duplicate closes the dialog and opens a fresh one. A new label
     * starts the lookup, and the dialog reopens later from cargarPedido or from the request's
     * error listener.
     */
    private void agregarCodigo(String codigo) {
        mText = codigo;

        if (listadoEtiquetas.contains(mText)) {
            Vibrator v = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
            Toast.makeText(view.getContext(), "El pedido ya fue escaneado",
                    Toast.LENGTH_SHORT).show();
            // For a typed label, the positive button has already dismissed the dialog; for a
            // scanned code, this closes the last dialog shown if it is still open.
            alertDialog.cancel();
            introducirCodigo(view);
        } else {
            buscarPedido(mText);
            alertDialog.cancel();
        }
    }

    /**
     * A scanned code takes the same path as a typed one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and other result codes are ignored, and the request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            agregarCodigo(data.getStringExtra("SCAN_RESULT"));
        }
    }



    /**
     * Launches with request code 0. When no app handles the scan action, the launch throws, and
     * the catch only vibrates and logs.
     */
    public void escanearYAgregar() {
        try {
            Intent intent = new Intent(ACTION_SCAN);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            vibrator.vibrate(300);
            Log.e("Error", "TestError");

        }
    }

    /**
     * Handles taps on a row's delete control. The control's parent is taken as the row, and the
     * list position is found from it.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int position = listView.getPositionForView((View) v.getParent());

            new AlertDialog.Builder(view.getContext())
                    .setTitle("¿Desea Borrar la entrada?")
                    .setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position was read at tap time and indexes listadoEtiquetas. Only
                            // the first order with the same reference is removed; a label from the
                            // existing orders has no match in pedidos, so only the label goes.
                            String toRemove = listadoEtiquetas.get(position);
                            listadoEtiquetas.remove(position);
                            for (int i = 0; i < pedidos.size(); i++) {
                                if (pedidos.get(i).getReferenciaExterna().equals(toRemove)) {
                                    pedidos.remove(i);
                                    break;
                                }
                            }
                            // idDomicilioDestino and destino are kept. If pedidos is now empty,
                            // the next order found replaces them.
                            actualizar(listadoEtiquetas);
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } // deleteClickListener
    };

    /**
     * A null list keeps the current adapter. Otherwise a new adapter wraps the same list object,
     * so the list shows the labels as they are now.
     */
    public void actualizar(List<String> listado) {
        if (listado != null) {
            mAdapter = new CodigoAdapter(getActivity(), listado, deleteClickListener);
            listView.setAdapter(mAdapter);
        }


    }

    private void buscarPedido(String refExterna)
    {
        // Before any order is loaded, idDomicilioDestino is -1, so the first lookup sends for
        // example {"referenciaExterna":"A1","idDomicilioOrden":-1}. Once an order with destination
        // 57 is loaded, each later lookup sends 57. A JSONException from put is only printed, and
        // the request is still sent.
        JSONObject json_params = new JSONObject();
        try{
            json_params.put("referenciaExterna", refExterna);
            json_params.put("idDomicilioOrden", idDomicilioDestino);
        }catch(JSONException e){
            e.printStackTrace();
        }

        ObtenerPedidoReq obtenerPedidoReq = new ObtenerPedidoReq(json_params);
        obtenerPedidoReq.setShouldCache(false);
        RequestManager.getInstance().queue().add(obtenerPedidoReq);
    }

    /**
     * Returns null when "d" or its "entity" is missing or not an object, because org.json's
     * getJSONObject then throws and the catch returns null. ErrorMessage reaches the Pedido only
     * when it is present, not JSON null and not empty; otherwise null is passed.
     */
    private Pedido parsePedidoJson(JSONObject response){
        Pedido p = null;
        try{

            if(response != null && response.getJSONObject("d") != null){
                JSONObject pedidoJson = response.getJSONObject("d");
                if(pedidoJson != null && pedidoJson.getJSONObject("entity") != null){
                    String errorMessage = null;
                    if (!pedidoJson.isNull("ErrorMessage") && pedidoJson.getString("ErrorMessage") != null && !pedidoJson.getString("ErrorMessage").isEmpty()){
                        errorMessage = pedidoJson.getString("ErrorMessage");
                    }
                    p = new Pedido(pedidoJson.getJSONObject("entity"), errorMessage);
                }
            }
        }catch(JSONException ex){
            ex.printStackTrace();

            return null;
        }

        return p;
    }

    /**
     * An order carrying an error message shows that message and reopens the dialog without adding
     * anything. A null order shows a not-found toast. Any other order is added, and if pedidos was
     * empty it first sets the destination id, address and text. The dialog reopens in both of the
     * last two cases.
     */
    private void cargarPedido(Pedido p){
        if (p != null){

            if (p.getErrorMessage() != null && !p.getErrorMessage().isEmpty())
            {
                vibrator.vibrate(300);
                Toast.makeText(view.getContext(), p.getErrorMessage(),
                        Toast.LENGTH_SHORT).show();
                introducirCodigo(view);
                return;
            }
            if (pedidos.isEmpty()){
                idDomicilioDestino = p.getIdDomicilioOrden();
                destino = p.getDomicilio();
                textDestino.setText(destino);
            }
            pedidos.add(p);
            listadoEtiquetas.add(p.getReferenciaExterna());
            actualizar(listadoEtiquetas);
        }
        else {
            vibrator.vibrate(300);
            Toast.makeText(view.getContext(), "No se encontró un Pedido con esa Referencia",
                    Toast.LENGTH_SHORT).show();
        }
        introducirCodigo(view);
    }

    /**
     * Returns the fragment's own list, so the caller and later deletions see the same object.
     */
    public ArrayList<Pedido> getPedidos() {
        return pedidos;
    }

    /**
     * Null when arguments exist without a "pedidos" entry; the initial empty list when there are
     * no arguments.
     */
    public ArrayList<Pedido> getPedidosExistentes() {
        return pedidosExistentes;
    }

    /**
     * Sets destino to null rather than "", so returnDestino gives null until an order or the
     * existing orders set it.
     */
    public void reset(){
        idDomicilioDestino = -1;
        destino = null;
        textDestino.setText("");
        pedidos.clear();
        listadoEtiquetas.clear();
        actualizar(listadoEtiquetas);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public String returnDestino() {
        return destino;
    }

    /**
     * POST to the obtenerPedido endpoint with the label and destination id; the success path runs
     * check_response, then parsing, then cargarPedido.
     */
    private class ObtenerPedidoReq extends JSONReq {
        private ObtenerPedidoReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("obtenerPedido"), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            RequestUtils.check_response(response);
                            cargarPedido(parsePedidoJson(response));
                        }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // Every error shows its message and reopens the input dialog.
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), "Sin conexión - Intente más tarde.",
                                    Toast.LENGTH_SHORT).show();
                            introducirCodigo(view);
                        } else {
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), "No se pudo conectar con el servidor - Intente más tarde.",
                                    Toast.LENGTH_SHORT).show();
                            introducirCodigo(view);
                        }
                    } else {
                        String err_msg = "Error en el Servidor al buscar el Pedido.";
                        if (error.getMessage() != null){
                            err_msg += error.getMessage();
                        }
                        vibrator.vibrate(300);
                        Toast.makeText(view.getContext(), err_msg, Toast.LENGTH_SHORT).show();
                        introducirCodigo(view);
                    }
                }
            });
        }
    }

}
