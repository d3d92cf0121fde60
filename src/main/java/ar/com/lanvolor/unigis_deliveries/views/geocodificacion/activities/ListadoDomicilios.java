/*
 * Looks up addresses matching a home reference and a client reference, lists them, and saves the
 * coordinates it was given onto the one the user picks. onCreate reads the references and
 * coordinates from the intent and at once posts a query to "obtenerDomicilios". The response is
 * parsed into Domicilio objects and handed to DomicilioAdapter. Tapping a row, after a
 * connectivity check and a confirmation, posts that row's IdDomicilioOrden with the coordinates to
 * "guardarDomicilio". The loading view covers the content while either request is pending. A
 * failed query closes this screen, and an update, whether it succeeds or fails, returns to
 * GeocodificacionActivity.
 */
package ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Domicilio;
import ar.com.lanvolor.unigis_deliveries.network.Connectivity;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoDomicilios extends Activity implements ListView.OnItemClickListener {
    /**
     * Created only when the query response arrives, together with the click listener, so row
     * clicks can always read the tapped Domicilio from it.
     */
    public DomicilioAdapter mAdapter;

    private View mContentForm;
    private View mLoadingForm;
    /**
     * Coordinates received from the form and sent unchanged in the update request.
     */
    private double longitud;
    private double latitud;
    private String refDomicilio;
    private String refCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_domicilios);
        mLoadingForm = findViewById(R.id.domicilios_loading_form);
        mContentForm = findViewById(R.id.domicilios_content_form);
        // Missing coordinates default to 0.0 and missing references to null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            longitud = extras.getDouble("longitud");
            latitud = extras.getDouble("latitud");
            refDomicilio = extras.getString("refDomicilio");
            refCliente = extras.getString("refCliente");
        }
        /*Obtenemos listado de domicilios coincidentes con 'referencia de domicilio' y 'referencia de cliente' */
        buscarDomicilios();
    }

    /*Muestra el loading form*/
    private void mostrarCargando(final boolean mostrar) {
        UI.mostrarCargando(mostrar, this, mLoadingForm, mContentForm);
    }

    /*Prepara el request y lanza la ejecucion de la consulta en el api rest*/
    public void buscarDomicilios(){
        mostrarCargando(true);
        DomicilioReq req = new DomicilioReq(makeJson());
        // Caching is turned off so the response is neither stored in nor served from Volley's
        // cache.
        req.setShouldCache(false);
        RequestManager.getInstance().queue().add(req);
    }

    public void registrarUbicacion(View v){
        // If GeocodificacionActivity is already in the task, CLEAR_TOP finishes every activity
        // above it, this one included.
        Intent i = new Intent(this, GeocodificacionActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Generando el JsonObject para el request
     */
    private JSONObject makeJson() {
        JSONObject json_params = new JSONObject();
        try {
            // A reference absent from the intent is null, and put then leaves that key out of the
            // request body.
            json_params.put("RefDomicilioExterno", refDomicilio);
            json_params.put("RefClienteExterna", refCliente);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_params;
    }

    private class DomicilioReq extends JSONReq {
        public DomicilioReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("obtenerDomicilios"), jsonRequest,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(final JSONObject d) {
                            RequestUtils.check_response(d);
                            mostrarCargando(false);
                            // An empty or unreadable body still yields a list, just an empty one,
                            // so the screen shows no rows rather than failing.
                            cargarDomicilios(parseDomiciliosJson(d));
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(final VolleyError err) {
                            mostrarCargando(false);

                            String err_msg;

                            // With no network response, only a timeout shows a message and any
                            // other such error closes the screen silently; any server response
                            // shows a generic server error.
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    err_msg = "Sin conexión - Intente más tarde.";
                                    Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                err_msg = "Error en el Servidor";
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }
                            // Every query error closes this screen, since there is no list to
                            // choose from.
                            ListadoDomicilios.this.finish();
                        }
                    });
        }
    }

    /**
     * Parsear los items del response
     */
    private List<Domicilio> parseDomiciliosJson(JSONObject response) {
        List<Domicilio> list = new ArrayList<>();
        try {
            // getJSONArray throws when "d" is missing or not an array, which lands in the catch
            // and yields an empty list; an empty array takes this branch with the same result.
            if (response == null || response.getJSONArray("d") == null || response.getJSONArray("d").length() == 0) {
                list = new ArrayList<>(0);
            } else {
                JSONArray array = response.getJSONArray("d");
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject yields null for an element that is not an object, and that
                    // value goes straight to the Domicilio constructor.
                    Domicilio dom = new Domicilio(array.optJSONObject(i));
                    list.add(dom);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    private void cargarDomicilios(List<Domicilio> domicilios) {
        ListView list = (ListView) findViewById(R.id.list_domicilios_main);
        // The header view is added only on platform versions older than Honeycomb; later versions
        // show the list without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            View header = getLayoutInflater().inflate(R.layout.list_header, null);
            list.addHeaderView(header);
        }
        // Each call builds a new adapter over the parsed list and replaces any earlier one.
        mAdapter = new DomicilioAdapter(this, domicilios);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Sends the chosen row's order address id with this screen's coordinates; DomicilioUpdateReq
     * handles the reply.
     */
    private void updateDomicilio(Domicilio dom) {
        mostrarCargando(true);

        JSONObject json_params =  new JSONObject();
        try {
            json_params.put("IdDomicilioOrden", dom.getIdDomicilioOrden());
            json_params.put("Latitud", latitud);
            json_params.put("Longitud", longitud);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DomicilioUpdateReq req = new DomicilioUpdateReq(json_params);
        req.setShouldCache(false);
        RequestManager.getInstance().queue().add(req);

    }

    private class DomicilioUpdateReq extends JSONReq {
        public DomicilioUpdateReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("guardarDomicilio"), jsonRequest,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(final JSONObject d) {
                            // On success the loading view is hidden before the body check, then
                            // the user is sent back to GeocodificacionActivity with the activities
                            // above it cleared.
                            mostrarCargando(false);
                            RequestUtils.check_response(d);
                            Toast.makeText(getApplicationContext(), "Cambio de ubicacion GPS exitoso.",Toast.LENGTH_SHORT).show();
                            Intent i = new Intent(ListadoDomicilios.this, GeocodificacionActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(final VolleyError err) {
                            mostrarCargando(false);

                            String err_msg;

                            // Same messages as the query errors, but instead of closing this
                            // screen the user is sent back to GeocodificacionActivity, as on
                            // success.
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    err_msg = "Sin conexión - Intente más tarde.";
                                    Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                err_msg = "Error en el Servidor";
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }
                            Intent i = new Intent(ListadoDomicilios.this, GeocodificacionActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
        }
    }
    /*Evento que controla el click sobre un elemento del listado*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With no connection only an informational dialog appears and nothing is sent; its button
        // just dismisses it.
        if (!Connectivity.isConnected(getApplication())) {
            new AlertDialog.Builder(this).setTitle("Sin conexión.")
                    .setMessage("No se encuentran conexiones activas.")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            // The row is read before the dialog opens and held in a final variable, so the
            // confirmed update uses the row that was tapped.
            final Domicilio dom = (Domicilio) mAdapter.getItem(position);
            new AlertDialog.Builder(this).setTitle("Cambio de ubicación")
                    .setMessage("¿Desea cambiar la ubicación?")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The update is issued only when the user accepts; closing the dialog
                            // any other way sends nothing.
                            updateDomicilio(dom);
                        }
                    }).show();
        }
    }
}
