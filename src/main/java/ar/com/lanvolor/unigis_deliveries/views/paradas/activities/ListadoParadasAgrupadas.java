/*
 * Shows the stops of one trip grouped by address, with a count of stops per address, and opens the
 * stop list of an address when a row is tapped. buscar_paradas picks the source on each load: the
 * in-memory ViajePadaraItem list when offline mode is set in the "user_session" preferences, or an
 * "obtenerParadas" POST through the shared Volley queue otherwise. Both paths end in
 * cargarParadas, which filters by the machine's allowed stop states, groups by address and
 * installs a new adapter. The loading form is shown at the start of each load and hidden by
 * whichever path finishes it.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadasAgrupadasAdapter;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListadoParadasAgrupadas extends Activity {

    /**
     * Created anew on each load that yields at least one group; until then it is null, so the row
     * listener depends on an earlier load having found stops.
     */
    ParadasAgrupadasAdapter mAdapter;
	SharedPreferences pref;

    /**
     * Trip, day and operation values come from the launching Intent and are passed on unchanged to
     * ListadoParadas.
     */
    private int IdViaje;
    private int idJornada;
    /**
     * Holds the raw text of the last server reply; offline loads leave it as it was.
     */
    String jsonObjectStr = "";
    int cuParadas;
    String tipoOperacion;
    /**
     * Read once in onCreate, so switching offline mode while this screen lives takes effect only
     * after it is recreated.
     */
    private boolean modo_offline;

    // UI references.
    private View mLoadingForm;
    private View mContentForm;
    RecyclerView recycler;

    /**
     * Forwards the trip context plus the address order of the Parada the adapter returns, so the
     * next screen can show the stops of that address.
     */
    private View.OnClickListener onClickParada = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Parada p = mAdapter.getParada();
            Intent i = new Intent(view.getContext(), ListadoParadas.class);
            i.putExtra("IdViaje", IdViaje);
            i.putExtra("IdJornada", idJornada);
            i.putExtra("TipoOperacion", tipoOperacion);
            i.putExtra("cantidad_paradas", cuParadas);
            i.putExtra("DomicilioOrden", p.getDomicilioOrden());
            startActivity(i);
        }
    };

    /**
     * Ends as the number of address groups shown; the offline path first sets it to the filtered
     * stop count, which cargarParadas then overwrites.
     */
    private int contadorParadas = 0;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_paradas_agrupadas);

        // With readAgain false, defaults from R.xml.prefs are applied only if they have never been
        // applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        Settings.checkearURLServidor(this);

        // The offline flag lives in the session preferences, not in the default preferences set up
        // just above.
        pref = getSharedPreferences("user_session", MODE_PRIVATE);
        modo_offline = pref.getBoolean("modo_offline",false);

        mLoadingForm = findViewById(R.id.paradas_agrupadas_loading_form);
        mContentForm = findViewById(R.id.paradas_agrupadas_content_form);

        IdViaje = getIntent().getIntExtra("IdViaje", 270);
        idJornada = getIntent().getIntExtra("IdJornada", 270);
        tipoOperacion = getIntent().getStringExtra("TipoOperacion");
        cuParadas = getIntent().getIntExtra("cantidad_paradas", 270);

        // Normalised to an empty string so the extra passed on to ListadoParadas is never null.
        if ( tipoOperacion == null ) tipoOperacion = "";

        // The first load starts at once; the loading form stays up until one of the paths hides
        // it.
        buscar_paradas();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* (non-Javadoc)
 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
 */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        ActionBar ab = getActionBar();
        if(ab!=null){
            ab.setTitle("Listado de Domicilios");
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session is checked every time the screen becomes visible, including on return from
        // ListadoParadas.
        SessionManager session = new SessionManager(getApplicationContext());
        session.check_login();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Refresh reruns the whole load, so grouping and counts are rebuilt from the source.
        if (item.getItemId() == R.id.action_bar_refresh) {
            buscar_paradas();
            ret = true;
        } else {
            ret = MenuHelper.handleOnItemSelected(item, this) ;
        }

        return ret;
    }

    private void cargarParadas(List<Parada> paradas) {

        recycler = (RecyclerView) findViewById(R.id.list_paradas_agrupadas_main);

        // Holds one representative Parada per address: the first permitted stop seen for an
        // address becomes its row and carries the count. Example: stops with address ids 5, 5 and
        // 7 give two rows, the first with count 2 and the second with count 1.
        List<Parada> paradaFilter = new ArrayList<Parada>();
        for ( Parada p : paradas) {
            Boolean addParada = true;
            //si no permite la parada lo salteo
            if ( !UNIApp.getMaquina().getPermiteParada(p.getIdEstadoParada()))
                addParada = false;

            // agrupa por domicilio: si ya está, solo suma al conteo
            if ( addParada && paradaFilter.size() > 0) {
                addParada = true;
                // Linear scan over the groups found so far, so grouping work grows with stops
                // times addresses.
                for (int i = 0; i < paradaFilter.size(); i++) {
                    if (paradaFilter.get(i).getIdDomicilioOrden() == p.getIdDomicilioOrden()) {
                        paradaFilter.get(i).setConteo(paradaFilter.get(i).getConteo() + 1);
                        addParada = false;
                        break;
                    }
                }
            }

            if ( addParada ) {
                // The count starts again at 1, as offline a refresh groups the same Parada objects.
                p.setConteo(1);

                paradaFilter.add(p);
            }
        }

        contadorParadas = paradaFilter.size();
        // With no group, the recycler keeps whatever adapter it already had and the listener is
        // not rebound.
        if (contadorParadas > 0) {
            recycler.setLayoutManager(new LinearLayoutManager(this));
            mAdapter = new ParadasAgrupadasAdapter(this, paradaFilter, false, false);
            recycler.setAdapter(mAdapter);
            mAdapter.setClickListener(onClickParada);
        }
    }

    private void buscar_paradas() {
        mostrarCargando(true);

        if (modo_offline){ // si toma offline
            ParadasOffLineReq();
        }else {
            // Online path; the loading form stays visible until one of the request listeners hides
            // it.
            ParadasReq req = new ParadasReq(makeJson());
            // Caching is off so every refresh reaches the server instead of reusing a stored
            // reply.
            req.setShouldCache(false);

            RequestManager.getInstance().queue().add(req);
        }
    }

    private void mostrarError() {
    }

    private JSONObject makeJson() {
        // Sends the trip id with empty search text and an empty stop state; a JSONException is
        // only logged, and the object built so far is still returned and sent.
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("IdViaje", IdViaje);
            json_params.put("buscador", "");
            json_params.put("estadoParada", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_params;
    }

    private void mostrarCargando(boolean show) {
        UI.mostrarCargando(show, ListadoParadasAgrupadas.this, mLoadingForm, mContentForm);
    }

    private void ParadasOffLineReq(){
        // Stops are filtered here by trip and allowed state, and cargarParadas checks the state
        // again before grouping.
        ArrayList<Parada> parada= new ArrayList<Parada>();

        // On an empty offline store a toast explains it and the list is not rebuilt, so rows from
        // an earlier load stay on screen.
        if (ViajePadaraItem.getParadas() == null || ViajePadaraItem.getParadas().isEmpty()){
            Toast.makeText(getApplicationContext(),"No posee paradas offline", Toast.LENGTH_LONG).show();
            mostrarCargando(false);
        }
        else {
            for (int i = 0; i < ViajePadaraItem.getParadas().size(); i++){

                Parada p = ViajePadaraItem.getParadas().get(i);
                if (p.getIdViaje() == IdViaje){
                    if ( UNIApp.getMaquina().getPermiteParada(p.getIdEstadoParada()))
                        parada.add(p);
                }
            }
            contadorParadas = parada.size();
            cargarParadas(parada);
            mostrarCargando(false);

        }

    }

    /**
     * Inner class so its listeners can reach the activity's fields and methods; it posts the body
     * from makeJson to the "obtenerParadas" URL.
     */
    private class ParadasReq extends JSONReq {
        ParadasReq(JSONObject jsonRequest) {
            super(Request.Method.POST,
                    RequestUtils.makeUrl("obtenerParadas"),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            // The reply is checked first, then the loading form is hidden before
                            // the stops are parsed and grouped.
                            RequestUtils.check_response(d);

                            mostrarCargando(false);

                            jsonObjectStr = d.toString();
                            List<Parada> paradas = Parada.hydrateArray(d);
                            cargarParadas(paradas);
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // Without a network response only a timeout produces a message; other
                            // failures of this kind just hide the loading form.
                            if (err.networkResponse == null) {
                                if (err.getClass().equals(TimeoutError.class)) {
                                    // Show timeout error message
                                    Toast.makeText(getApplicationContext(),
                                            "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // When the server did respond, a generic "Error" line is shown,
                                // followed by the Volley message when one exists.
                                String err_msg="Error\n";
                                if ( err.getMessage() != null )
                                    err_msg+=err.getMessage();

                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }

                            mostrarCargando(false);
                            mostrarError();
                        }
                    });
        }
    }

}
