/*
 * A screen that lists the files attached to the stop given in the "idParada" intent extra. On
 * create, and again on the refresh menu item, obtener_archivos() posts {"IdParada": id} to
 * "obtenerArchivosParada". A null "d" in the reply shows a "no files" toast. Otherwise parse()
 * turns "d" into strings, and construirVista() hands them to the ParadasArchivosDetalle adapter,
 * which draws the rows. Each onStart checks the user session.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParadasArchivos extends Activity {

    private static final String TITLE = "Archivos de parada";
    private ParadasArchivosDetalle adapter;
    private ListView list;
    private int idParada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivos_parada);
        // readAgain is false, so the defaults from R.xml.prefs are applied only if they have not
        // been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        Settings.checkearURLServidor(this);

        // With no extra the id is 0, and the request is still sent with that value.
        idParada = getIntent().getIntExtra("idParada", 0);

        list = (ListView) findViewById(R.id.listado_archivos);

        adapter = new ParadasArchivosDetalle(this, getApplicationContext());

        Button botonEnviarTodos = (Button) findViewById(R.id.bEnviarTodos);
        // This layout's send-all button has no use on this screen, so it is removed from the
        // layout with GONE.
        botonEnviarTodos.setVisibility(View.GONE);

        obtener_archivos();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;

        // The refresh item sends a new request; every other item goes to MenuHelper, whose return
        // value is passed on.
        if (item.getItemId() == R.id.action_bar_refresh) {
            obtener_archivos();
            result = true;
        } else
            result = MenuHelper.handleOnItemSelected(item, this);

        return result;
    }

    /**
     * The request runs asynchronously; its listeners in ArchivosReq fill the list or show errors
     * later.
     */
    private void obtener_archivos() {
        mostrarCargando(true);
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("IdParada", idParada);
            ArchivosReq req = new ArchivosReq(json_params);
            RequestManager.getInstance().queue().add(req);
        } catch (JSONException e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionManager userSessionManager = new SessionManager(getApplicationContext());
        userSessionManager.check_login();
    }

    /**
     * getActionBar() needs API 11, and it can return null when the theme has no action bar, hence
     * the check before setting the title.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        if (getActionBar() != null)
            getActionBar().setTitle(TITLE);

        return true;
    }

    private void cargarArchivos(List<String> archivos) {
        // parse() never returns null, so with this caller the list is always rebuilt, even when it
        // is empty.
        if (archivos != null) {
            construirVista(archivos);
            mostrarCargando(false);
        }
    }
    private void construirVista(List<String> archivos) {

        // setItems replaces the adapter's contents and clears its cached previews, so a refresh
        // downloads the previews again.
        adapter.setItems(archivos);
        adapter.notifyDataSetChanged();

        list.invalidateViews();
        list.setAdapter(adapter);
    }
    private void mostrarError() {

    }
    private void mostrarCargando(boolean show) {

    }


    /**
     * Returns an empty list for a null response, a null or empty "d", or any JSONException, such
     * as "d" not being an array. Otherwise it reads each element with getString. The adapter later
     * searches each string for "IdArchivo" to build the file's URL.
     */
    public List<String> parse(JSONObject response) {

        List<String> list = new ArrayList<String>();

        try {
            if (response == null || response.getJSONArray("d") == null || response.getJSONArray("d").length()== 0) {
                list = new ArrayList<String>(0);
            }
            else{

                JSONArray array = response.getJSONArray( "d" );
                for (int i = 0; i < array.length(); i++) {

                    list.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList<String>();
        }

        return list;
    }

    private class ArchivosReq extends JSONReq{
        private ArchivosReq(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("obtenerArchivosParada"), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);

                            // isNull is true both for a missing "d" and for an explicit JSON null;
                            // either way only the "no files" toast is shown.
                            if (d.isNull("d")) {
                                Toast.makeText(getApplicationContext(), "La parada no posee archivos", Toast.LENGTH_SHORT).show();
                            } else {
                                mostrarCargando(false);
                                cargarArchivos(parse(d));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            mostrarCargando(false);

                            // With no HTTP reply, only a timeout shows a toast; any other
                            // connection failure shows nothing.
                            if (err.networkResponse == null) {
                                if( err.getClass().equals( TimeoutError.class )) {
                                    Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Example: an error reply without a message shows "Error - No pudo
                                // cargar los archivos."; with a message, that message goes on a
                                // second line.
                                String err_msg = "Error";
                                if(err.getMessage() != null)
                                    err_msg += "\n" + err.getMessage();
                                else
                                    err_msg += " - No pudo cargar los archivos.";

                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }

                            mostrarError();
                        }
                    });
        }


    }
}
