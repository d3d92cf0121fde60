/*
 * Lists stop state changes still waiting to be sent, read from PendingRequestsService, and lets
 * the user resend one. buscarParadasPendientes reads the stored records synchronously, pairs each
 * record id with a Parada rebuilt from its stored data, and hands the pairs to cargarParadas.
 * Tapping a row asks for confirmation and calls enviar with that id. A receiver registered in
 * onCreate for "ar.unigis.REFRESH" and unregistered in onDestroy reloads the list whenever that
 * broadcast arrives, so registration and unregistration must stay paired.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.PendingRequestsService;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que lista los cambios de estado de paradas pendientes de envío.
 *
 */
public class ListadoParadasPendientes extends Activity {
    protected static final int ACT_CAMBIO_ESTADO = 1;

    // UI references.
    private View mLoadingForm;
    private View mContentForm;
    private ParadasPendientesAdapter mAdapter;
    private ListView list;
    private List<CambioEstadoPendiente> pending = new ArrayList<CambioEstadoPendiente>();
    /**
     * Source of the pending records and sender for resends; one instance serves the whole
     * activity.
     */
    private PendingRequestsService mDataSource;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_paradas_pendientes);

        mDataSource = new PendingRequestsService();

        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        Settings.checkearURLServidor(this);


        mLoadingForm = findViewById(R.id.paradas_loading_form);
        mContentForm = findViewById(R.id.paradas_content_form);

        buscarParadasPendientes();
        // The service's reply to a resend removes the record and sends "ar.unigis.REFRESH".
        registerReceiver(receiver, new IntentFilter("ar.unigis.REFRESH"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(receiver);
    }

    /**
     * Final field initialised with the instance, so it already exists when onCreate registers it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buscarParadasPendientes();
        }
    };

    /* (non-Javadoc)
  * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
  */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        SessionManager session = new SessionManager(getApplicationContext());
        // Login is rechecked each time the screen becomes visible.
        session.check_login();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Refresh rereads the store, the same reload the broadcast triggers.
        if (item.getItemId() == R.id.action_bar_refresh) {
            buscarParadasPendientes();
            ret = true;
        } else {
            ret = MenuHelper.handleOnItemSelected(item, this) ;
        }

        return ret;
    }

    private void cargarParadas(List<Pair<Integer,Parada>> paradas) {

        list = (ListView) findViewById(R.id.list_paradas_main);
        // Always-scroll transcript mode makes the list scroll to the bottom when its data changes.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Restores the position held in the shared static UNIApp.pos.
        list.setSelection(UNIApp.pos);
        // On an empty result a message is shown and an adapter from an earlier load is removed.
        if(paradas != null && !paradas.isEmpty()) {
            // Each load builds a fresh adapter from the pairs, so the rows reflect the store at
            // the moment it was read.
            mAdapter = new ParadasPendientesAdapter(this, paradas);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(onClickParada);
        }else{
            list.setAdapter(null);
            Toast.makeText(this, "No hay cambios pendientes", Toast.LENGTH_LONG).show();
        }
    }



    private void buscarParadasPendientes() {
        mostrarCargando(true);
        try {
            // Each pair keeps the record id needed by enviar next to the Parada rebuilt from that
            // record's stored data.
            List<Pair<Integer,Parada>> paradasPendientes = new ArrayList<Pair<Integer, Parada>>();
            for (CambioEstadoPendiente cep : mDataSource.obtenerListadoParadaPendiente(getApplicationContext())) {
                paradasPendientes.add(new Pair<Integer, Parada>(cep.getId(), Parada.hydrateObject(cep.getData())));
            }
            cargarParadas(paradasPendientes);
        }catch (Exception e){
            // Any failure while reading or hydrating is only logged; cargarParadas is skipped, so
            // the list keeps its previous contents.
            Log.e("Error",e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // Reached on success and failure alike, so the loading form is hidden after every attempt.
        mostrarCargando(false);
    }

    private final AdapterView.OnItemClickListener onClickParada = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast assumes the adapter's items are the Pair objects built in
            // buscarParadasPendientes; final so the dialog listener can use it.
            final Pair<Integer,Parada> p = (Pair<Integer,Parada>) parent.getItemAtPosition(position);
            new AlertDialog.Builder(ListadoParadasPendientes.this).setMessage("¿Desea Intentar el cambio?").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resends the record by its pending id. The list is reloaded right after
                    // enviar returns, and again by the receiver once the reply removes it.
                    mDataSource.enviar(p.first,getApplicationContext());
                    buscarParadasPendientes();
                }
            }).setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                // Cancelling leaves the record pending and changes nothing.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void mostrarCargando(boolean show) {
        // Switches between the loading and content forms.
        UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
    }

}
