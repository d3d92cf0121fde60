/*
 * Lists the stops of one trip, filtered by stop state, by free search text and, when stops are
 * grouped, by one address, and launches the map, alarm, export, reorder, add-stop and detail
 * screens from it. Stops come either from a POST to the obtenerParadas method (ParadasReq) or, in
 * offline mode, from the process-wide ViajePadaraItem list or a JSON snapshot kept in preferences.
 * Each load that yields stops ends in cargarParadas, which filters them and rebinds the recycler.
 * In offline mode a manual refresh first replays the queued state changes (CambiarEstadoReq),
 * uploading their files and deleting each from the pending store once the server answers with
 * data. The checked states persist in the user_filter_stops preferences, and a REFRESH broadcast
 * or a detail-screen result reloads the list.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.DataCallback;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajeParadaItemReq;
import ar.com.lanvolor.unigis_deliveries.network.Connectivity;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.PostImg;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.ComplexPreferences;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadasAdapter;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoParadas extends Activity {
    /**
     * Address passed in by the caller; when UNIApp.paradasAgrupadas is set and this is non-empty,
     * cargarParadas keeps only stops whose DomicilioOrden equals it, ignoring case.
     */
    private String DomicilioOrden = "";
    /**
     * Stop count passed in by the caller, used only in the action bar title; contadorParadas holds
     * the count actually shown.
     */
    private int cuParadas;
    private int IdViaje;
    private int IdJornada;
    private String TipoOperacion;
    /**
     * Raw text of the last obtenerParadas reply; it stays empty until a reply arrives, and the
     * online map action and the reorder action both need it to be non-empty.
     */
    private String jsonObjectStr = "";
    /**
     * Number of stops left after filtering; the map action does nothing while it is zero.
     */
    private int contadorParadas;
    private boolean ejecutarParada = true;

    /**
     * State names checked in the filter dialog; an empty list means cargarParadas applies no state
     * filter.
     */
    private ArrayList<String> mSelectedItems = new ArrayList();
    /**
     * Checked flags handed to the multi-choice dialog, indexed in the same order as
     * Maquina.getEstadosParada(true).
     */
    private boolean itemsChecked[] = new boolean[Maquina.getEstadosParada().size() + 1];
    /**
     * Current search text, applied in cargarParadas on every reload until it is cleared; the empty
     * string disables text filtering.
     */
    private String buscador = "";
    /**
     * Request code shared by the alarm and detail screens; onActivityResult reads a "Parada" extra
     * from any RESULT_OK that carries it.
     */
    protected static final int ACT_CAMBIO_ESTADO = 1;
    private boolean esNotificacion = false;
    private boolean new_item = false;
    /**
     * Holds one boolean per state name, keyed by the name itself, for the state filter.
     */
    SharedPreferences prefs;
    /**
     * The user_session store, source of modo_offline, the backup flag and the session values read
     * in onCreateOptionsMenu.
     */
    SharedPreferences pref;
    /**
     * Read once in onCreate; it picks local lists over server requests and turns on the
     * pending-change replay on refresh.
     */
    private boolean modo_offline;
    /**
     * Opened lazily on the first offline refresh; CambiarEstadoReq deletes replayed rows through
     * it.
     */
    PendingDataSource mDataSource;
    /**
     * Kept as a field so the search dialog's OK listener can read the text after the dialog is
     * built.
     */
    private EditText input;
    private View mLoadingForm;
    private View mContentForm;
    private View mVacioForm;
    /**
     * First visible position saved when a stop is opened; cargarParadas scrolls back to it when it
     * is non-zero.
     */
    private int index;
    RecyclerView recycler;
    private ParadasAdapter mAdapter;
    /**
     * While false, cargarParadas adds the spacing decoration; onCreate sets it true as its last
     * step.
     */
    boolean isMargin = false;
    /**
     * Registered in onCreate and unregistered and nulled in onDestroy, so the null check there
     * prevents a second unregister.
     */
    private BroadcastReceiver receiver = null;


    /**
     * Starts one PostImg task per path in files, all tagged with IdParada; a bad entry is logged
     * and skipped so the remaining files are still sent.
     */
    protected static void upload_files(int IdParada, JSONArray files) {
        for (int i = 0; i < files.length(); i++) {
            try {
                String fp = files.getString(i);
                File f = new File(fp);
                new PostImg(IdParada, "").execute(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries an immediate delete of each path and, when that fails, schedules the file for deletion
     * when the VM exits; an unreadable entry is logged and the loop goes on.
     */
    protected static void delete_files(JSONArray files) {
        for (int i = 0; i < files.length(); i++) {
            try {
                File f = new File(files.getString(i));
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registers for the same action that onActivityResult broadcasts, so a forced refresh from
        // a detail screen comes back through UpdateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ar.unigis.REFRESH");
        receiver = new UpdateReceiver();
        registerReceiver(receiver, filter);


        setContentView(R.layout.activity_listado_paradas);
        contadorParadas = 0;

        // With readAgain false, the defaults from R.xml.prefs are written only the first time and
        // never overwrite saved values.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        Settings.checkearURLServidor(this);

        mLoadingForm = findViewById(R.id.paradas_loading_form);
        mContentForm = findViewById(R.id.paradas_content_form);
        mVacioForm = findViewById(R.id.paradas_content_vacio);

        // Missing extras fall back to a fixed default, and a missing TipoOperacion becomes empty
        // so the subtitle does not print "null".
        IdViaje = getIntent().getIntExtra("IdViaje", 270);
        IdJornada = getIntent().getIntExtra("IdJornada", 270);
        TipoOperacion = getIntent().getStringExtra("TipoOperacion");
        cuParadas = getIntent().getIntExtra("cantidad_paradas", 270);
        DomicilioOrden = getIntent().getStringExtra("DomicilioOrden");
        esNotificacion = getIntent().getBooleanExtra("es_notificacion", false);
        if (TipoOperacion == null) {
            TipoOperacion = "";
        }

        pref = getSharedPreferences("user_session", MODE_PRIVATE);
        // Read only here, so a later change to the session flag takes effect when the activity is
        // created again.
        modo_offline = pref.getBoolean("modo_offline", false);


        prefs = getSharedPreferences("user_filter_stops", MODE_PRIVATE);
        // Starts the first load; in online mode the reply arrives later, after the saved state
        // filter below has been restored.
        buscar_paradas("");
        //Estados Maquina
        for (int i = 0; i < Maquina.getEstadosParada(true).size(); i++) {
            itemsChecked[i] = prefs.getBoolean(Maquina.getEstadosParada(true).get(i).toString(), false);
            if (itemsChecked[i]) {
                mSelectedItems.add(Maquina.getEstadosParada(true).get(i).toString());
            }
        }
        isMargin=true;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Shows the list-specific actions, the backup item only when the session flag BackupArchivos
     * is set, and the reorder item only when UNIApp.reordenarParadas is true; the title shows
     * cuParadas and the subtitle the trip, journey and operation type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        menu.findItem(R.id.action_bar_alarma).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_search_CB).setVisible(true);
        menu.findItem(R.id.action_bar_mapa).setVisible(true);
        menu.findItem(R.id.action_EstadoParada).setVisible(true);
        menu.findItem(R.id.action_Exportar).setVisible(true);
        menu.findItem(R.id.action_agregar_parada).setVisible(true);
        MenuItem backup_archivos = menu.findItem(R.id.backup_archivos);
        if (pref.getBoolean("BackupArchivos", false)) {
            backup_archivos.setVisible(true);
        }
        menu.findItem(R.id.cambios_pendientes).setVisible(true);
        menu.findItem(R.id.action_Ordenar_Paradas).setVisible(true);
        pref = getSharedPreferences("user_session", MODE_PRIVATE);
        String token = pref.getString("token", "");
        String maquina = pref.getString("sm", "");
        String operacion = pref.getString("mo", "");
        String resumenEstados = pref.getString("estadosOrden", "");
        // Overrides the setVisible(true) above, so UNIApp.reordenarParadas alone decides whether
        // reordering is offered.
        menu.findItem(R.id.action_Ordenar_Paradas).setVisible(UNIApp.reordenarParadas);

        ActionBar ab = getActionBar();

        if (ab != null) {
            Resources res = getResources();
            // For example, with cuParadas 12 the title reads the stop label followed by " #12".
            ab.setTitle(res.getString(R.string.item_list_parada) + " #" + cuParadas);
            ab.setSubtitle(res.getString(R.string.item_list_parada_viaje) + ": " + IdViaje + " " + res.getString(R.string.item_list_parada_jornada) + ": " + IdJornada + " " + TipoOperacion);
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
        // mantener sesion de usuario
        SessionManager session = new SessionManager(getApplicationContext());
        // Runs on every start, including returns from the child screens this activity opens.
        session.check_login();
    }

    /**
     * Alarm and refresh are handled first; any other item goes through a chain of independent
     * checks, and unless it is the add-stop item it also reaches MenuHelper, whose return value
     * becomes the result. The scan item returns false early when no scanner package is installed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        if (item.getItemId() == R.id.action_bar_mapa || item.getItemId() == R.id.action_bar_mapa) {
            // Nothing opens while no stop is shown; offline mode passes only the trip id, while
            // online mode also needs the cached reply text.
            if (contadorParadas != 0) {
                if (modo_offline) {
                    Intent i = new Intent(this, MapaMostrarParadas.class);
                    i.putExtra("IdViaje", IdViaje);
                    startActivity(i);
                } else {

                    if (!jsonObjectStr.equals("")) {
                        Intent i = new Intent(this, MapaMostrarParadas.class);
                        i.putExtra("jsonobj", jsonObjectStr);
                        i.putExtra("IdViaje", IdViaje);
                        startActivity(i);
                    }
                }

            }
        }
        if (item.getItemId() == R.id.action_bar_alarma) {
            Intent i = new Intent(this, AlarmaActivity.class);
            i.putExtra("IdViaje", IdViaje);
            startActivityForResult(i, ACT_CAMBIO_ESTADO);
        } else if (item.getItemId() == R.id.action_bar_refresh) {
            // buscador is cleared right after the request is queued and before the asynchronous
            // reply is filtered, so the refreshed list has no text filter.
            buscar_paradas_online("");
            buscador = "";
        } else {
            if (item.getItemId() == R.id.action_search) {
                ejecutarParada = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Buscar");

                input = new EditText(getApplicationContext());
                input.setTextColor(Color.BLACK);

                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(buscador);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes buscador, so later reloads keep filtering by it;
                        // submitting an empty text clears the filter.
                        String m_Text = input.getText().toString();
                        buscador = m_Text;
                        buscar_paradas(m_Text);

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
            if (item.getItemId() == R.id.action_search_CB) {
                Utils u = new Utils();
                // Returns before launching the scan intent when the package is missing; a
                // successful scan comes back through onActivityResult with request code 3.
                if (!u.isThePackageInstalled("com.google.zxing.client.android", this)) {
                    Toast.makeText(this, "Es necesario instalar la aplicación Barcode Scanner, para utilizar esta opción", Toast.LENGTH_LONG).show();

                    return false;
                }

                ejecutarParada = true;

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");

                startActivityForResult(intent, 3);
            }
            if (item.getItemId() == R.id.action_EstadoParada) {
                // Each toggle updates mSelectedItems and saves the flag at once, so Cancel closes
                // the dialog without reverting anything already saved; only OK reloads the list.
                final List<String> estadosParada = Maquina.getEstadosParada(true);

                final String[] _estadosParada = estadosParada.

                        toArray(new String[estadosParada.

                        size()]);

                new android.app.AlertDialog.Builder(this).

                        setTitle("Seleccionar Estado Parada").

                        setMultiChoiceItems(_estadosParada, itemsChecked,

                                new DialogInterface.

                                        OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which,

                                                        boolean b) {
                                        // A checked state is appended; an unchecked one is removed
                                        // only if present, so unchecking never fails on a missing
                                        // name.
                                        if (b) {
                                            mSelectedItems.add(_estadosParada[which]);
                                        } else if (mSelectedItems.contains(_estadosParada[which])) {
                                            mSelectedItems.remove(_estadosParada[which]);
                                        }

                                        // Saves under the state name, the same key that onCreate
                                        // reads back.
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean(_estadosParada[which].toString(), mSelectedItems.contains(_estadosParada[which].toString()));
                                        edit.commit();

                                    }
                                }).

                        setPositiveButton("OK", new DialogInterface.

                                OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                buscar_paradas("");
                            }
                        }).

                        setNegativeButton("Cancel", new DialogInterface.

                                OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).

                        show();
            }

            if (item.getItemId() == R.id.action_Exportar) {
                // Opens the server's export page for this trip in a browser; when no app can
                // handle the view intent, a toast is shown instead.
                String base_uri = Settings.getURLServidor() + "/Apps/Mobile/pdf/Exportar.aspx?IdViaje=" + IdViaje;
                try {
                    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(base_uri));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(this, "No application can handle this request."
                            + " Please install a webbrowser", Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }

            if (item.getItemId() == R.id.action_Ordenar_Paradas) {
                // Without a cached reply the list is requested again and the user is asked to
                // retry once it has arrived.
                if (!jsonObjectStr.equals("")) {
                    Intent iOrdenarParada = new Intent(this, OrdenarParadas.class);
                    iOrdenarParada.putExtra("jsonobj", jsonObjectStr);
                    iOrdenarParada.putExtra("IdViaje", IdViaje);
                    startActivity(iOrdenarParada);
                } else {
                    buscar_paradas_online("");
                    Toast.makeText(this, "Intente nuevamente en unos segundos", Toast.LENGTH_LONG).show();
                }
            }

            if (item.getItemId() == R.id.action_agregar_parada) {
                Intent i = new Intent(this, AgregarParadaActivity.class);
                i.putExtra("IdViaje", IdViaje);
                // Request code 4; a RESULT_OK from the add-stop screen reloads the list.
                startActivityForResult(i, 4);
            } else {
                if (item.getItemId() == R.id.backup_archivos) {
                    Intent i = new Intent(this, ParadasArchivosPendientes.class);
                    startActivity(i);
                }

                if (item.getItemId() == R.id.cambios_pendientes) {
                    Intent i = new Intent(this, ListadoParadasPendientes.class);
                    startActivity(i);
                }
                // Reached by every item other than alarm, refresh and add-stop, including search,
                // scan, state filter, export and reorder, so MenuHelper decides their return
                // value.
                value = MenuHelper.handleOnItemSelected(item, this);
            }
        }

        return value;
    }


    /**
     * A stop passes the state test when no state is checked, or when its state equals a checked
     * one or is "-". A non-empty search text then replaces that outcome with a match on
     * description, reference or address, ignoring case. After that, a state the machine does not
     * permit and, for grouped stops, a different address both drop the stop. Example: buscador
     * "calle 5" keeps a stop at "Calle 5 100" even if its state is unchecked.
     */
    private void cargarParadas(List<Parada> dtoArray) {
        recycler = (RecyclerView) findViewById(R.id.list_paradas_main);

        List<Parada> paradaFilter = new ArrayList<Parada>();
        // filtramos las paradas por estado.
        for (Parada p : dtoArray) {

            Boolean addParada = false;
            if (mSelectedItems != null && !mSelectedItems.isEmpty()) {
                // A stop whose state is "-" passes any non-empty state filter.
                for (String estado : mSelectedItems) {
                    if (p.getEstado().equals("-") || p.getEstado().equals(estado))
                        addParada = true;
                }
            } else {
                addParada = true;
            }

            if (!buscador.equals("")) {
                addParada = (p.getDescripcion().toLowerCase().contains(buscador.toLowerCase()) || p.getReferencia().toLowerCase().contains(buscador.toLowerCase()) || p.getDireccion().toLowerCase().contains(buscador.toLowerCase()));
            }
            if (!UNIApp.getMaquina().getPermiteParada(p.getIdEstadoParada()))
                addParada = false;

            if (addParada && UNIApp.paradasAgrupadas && DomicilioOrden != null && !DomicilioOrden.equals(""))
                addParada = (p.getDomicilioOrden().toLowerCase().equals(DomicilioOrden.toLowerCase()));

            if (addParada)
                paradaFilter.add(p);
        }
        // Counts the stops left after filtering; zero shows the empty view with a message that
        // quotes the search text.
        contadorParadas = paradaFilter.size();
        if (contadorParadas > 0) {

            mVacioForm.setVisibility(View.INVISIBLE);
            mContentForm.setVisibility(View.VISIBLE);
        } else {
            mVacioForm.setVisibility(View.VISIBLE);
            mContentForm.setVisibility(View.INVISIBLE);
            TextView txt_msg = (TextView) findViewById(R.id.paradas_buscar_vacio);
            txt_msg.setText("No existen paradas que contengan ( " + buscador + " )");
        }

        // 2. set layoutManger
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // 3. add a divider
        if (!isMargin)
            recycler.addItemDecoration(new VerticalSpaceItemDecoration(5,3));
        // 4. set adapter
            mAdapter = new ParadasAdapter(this, paradaFilter, false, false);
            recycler.setAdapter(mAdapter);
            // The adapter is replaced on each load, so the click listener must be attached again
            // every time.
            mAdapter.setClickListener(onClickParada);

            // Restores the position saved when a stop was opened, so returning from the detail
            // screen does not jump to the top.
            if (index != 0) {
                recycler.scrollToPosition(index);
            }
    }

    /**
     * In offline mode the local list is used synchronously, unless the activity was opened from a
     * notification, which always asks the server; caching is off so each load reaches the server.
     */
    private void buscar_paradas(String buscador) {
        mostrarCargando(true);
         if (modo_offline && !esNotificacion){
             ParadasOffLineReq();
         }else{
            ParadasReq req = new ParadasReq(makeJson(buscador));
            req.setShouldCache(false);
            RequestManager.getInstance().queue().add(req);
         }
    }
    /**
     * Online, this issues the same POST as buscar_paradas. Offline, it first queues every pending
     * state change, then a ViajeParadaItemReq; on success the stop list is requested from the
     * server, and on failure the stored JSON snapshot is used, with a toast if that is empty too.
     */
    private void buscar_paradas_online(String buscador) {
        mostrarCargando(true);
        if (modo_offline) {
            if (mDataSource == null) {
                mDataSource = new PendingDataSource(getApplicationContext());
                mDataSource.open();
            }
            List<CambioEstadoPendiente> pending = mDataSource.getAllPending();
            if (!pending.isEmpty()) {
                for (
                        CambioEstadoPendiente p
                        :
                        pending)

                {
                    // Each pending change is sent as a HIGH priority request (see getPriority), so
                    // Volley dispatches it ahead of normal-priority requests still waiting in the
                    // queue.
                    CambiarEstadoReq req = new CambiarEstadoReq(p.getData(), p);
                    req.setShouldCache(false);
                    RequestManager.getInstance().

                            queue().

                            add(req);
                }
            }
            // recargar el array de paradas
            ViajeParadaItemReq req = new ViajeParadaItemReq(new DataCallback() {
                @Override
                public void onSuccess(boolean exito) {
                    if (exito) {
                        ParadasReq req = new ParadasReq(makeJson(buscador));
                        req.setShouldCache(false);
                        RequestManager.getInstance().

                                queue().

                                add(req);
                    } else {
                        // si no se puede recargar cargar local:
                        if (!getParadasFromJson())
                            Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
                        // The loading view is hidden here only on failure; on success the
                        // ParadasReq listener hides it.
                        mostrarCargando(false);
                    }
                }
            });
            RequestManager.getInstance().

                    queue().

                    add(req);
        } else {
            ParadasReq req = new ParadasReq(makeJson(buscador));
            req.setShouldCache(false);
            RequestManager.getInstance().

                    queue().

                    add(req);

        }
    }


    /**
     * On success it keeps the raw reply and loads the hydrated stops. On error, online mode shows
     * a toast for a timeout or a server error, while offline mode falls back to the local list.
     */
    private class ParadasReq extends JSONReq {
        ParadasReq(JSONObject jsonRequest) {
            super(Request.Method.POST, RequestUtils.makeUrl("obtenerParadas"), jsonRequest,
                    // Listener
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);
                            mostrarCargando(false);
                            // The reply is kept as text for the map and reorder screens, which
                            // receive it as the "jsonobj" extra.
                            jsonObjectStr = d.toString();
                            cargarParadas(Parada.hydrateArray(d));
                        }
                    },
                    // Error Listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (!modo_offline){
                                // A missing networkResponse means no HTTP answer came back; only a
                                // TimeoutError then produces a toast, and other such errors are
                                // silent.
                                if (err.networkResponse == null) {
                                    if (err.getClass().equals(TimeoutError.class)) {
                                        // connectivity problem
                                        Toast
                                                .makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    // display server error
                                    String err_msg = "Error\n";
                                    if (err.getMessage() != null) {
                                        err_msg += err.getMessage();
                                    }
                                    Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                }
                                mostrarCargando(false);
                                mostrarError();
                            }else {
                                // Offline mode falls back to the process-wide list instead of
                                // reporting the error.
                                ParadasOffLineReq();
                                mostrarCargando(false);
                                mostrarError();
                            }

                        }
                    }
            );


        }
    }

    private void mostrarError() {
    }


    /**
     * The body carries only the trip id and search text, with estadoParada always empty, so state
     * filtering happens on the device in cargarParadas. Example: IdViaje 42 and "" give
     * {"IdViaje":42,"buscador":"","estadoParada":""}.
     */
    private JSONObject makeJson(String buscador) {
        JSONObject json_params = new JSONObject();
        try {
            JSONArray paradas = new JSONArray();
            json_params.put("IdViaje", IdViaje);
            json_params.put("buscador", buscador);
            json_params.put("estadoParada", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_params;
    }

    private void mostrarCargando(boolean show) {
        UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
    }

    /**
     * Keeps the stops of this trip whose state the machine permits; when the global list is null
     * or empty, it shows a toast, hides the loading view and leaves the current list as it is.
     */
    private void ParadasOffLineReq() {
        ArrayList<Parada> parada = new ArrayList<Parada>();
        if (ViajePadaraItem.getParadas() == null || ViajePadaraItem.getParadas().isEmpty()) {
            Toast.makeText(getApplicationContext(), "No posee paradas offline", Toast.LENGTH_LONG).show();
            mostrarCargando(false);
        } else {
            //Obtiene paradas del Viaje
            for (int i = 0; i < ViajePadaraItem.getParadas().size(); i++) {
                Parada p = ViajePadaraItem.getParadas().get(i);
                if (p.getIdViaje() == IdViaje) {
                    if (UNIApp.getMaquina().getPermiteParada(p.getIdEstadoParada())) {
                        parada.add(p);
                    }

                }
            }
            // cargarParadas overwrites this count again after its own filtering.
            contadorParadas = parada.size();
            cargarParadas(parada);
            mostrarCargando(false);
        }

    }

    /**
     * Replays one queued state change to the server method named by RequestUtils. Files go up when
     * the reply has a trace of 0 and exactly "Cambio OK", or a non-zero trace and a positive stop
     * id. Whenever a result object arrives, the row is deleted, even for a refusal, whose text
     * onHandleIntent then shows.
     */
    private class CambiarEstadoReq extends JSONReq {
        CambiarEstadoReq(JSONObject jsonRequest, final CambioEstadoPendiente cep) {
            super(Request.Method.POST, RequestUtils.makeUrl(RequestUtils.nombreMetodoCEP()), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);
                            JSONObject result = d.optJSONObject("d");
                            // A reply without data (an expired session) keeps the change queued.
                            if (result == null) return;
                            int id_parada = result.optInt("IdParada");
                            int id_trace = result.optInt("IdParadaTraceEstado");
                            String obs = result.optString("Observaciones", "");
                            // optInt yields 0 when IdParadaTraceEstado is missing or not numeric,
                            // so this branch also covers replies without it.
                            if (id_trace == 0) {
                                if (obs.equals("Cambio OK")) {
                                    upload_files(id_parada, cep.getFiles());
                                }
                            }
                            // Otherwise uploads the change's attached files to the stop id the
                            // server returned.
                            else if (id_parada > 0) {
                                upload_files(id_parada, cep.getFiles());
                            }
                            // The row is deleted as soon as the uploads are started, without
                            // waiting for them to finish.
                            mDataSource.deletePending(cep);//borro objeto pendiente de DB
                            onHandleIntent(result);

                        }
                    },
                    // Error Listener
                    new Response.ErrorListener() {
                        // A failed request leaves the row in the pending store, so the next
                        // offline refresh sends it again.
                        @Override
                        public void onErrorResponse(VolleyError err) {
                        }
                    });
        }

        @Override
        public Priority getPriority() {
            // Lifts replayed changes above the default priority of the list requests queued with
            // them.
            return Priority.HIGH;
        }
    }

    /**
     * Opens the stop detail when offline, since the data is local, or when a connection exists; it
     * saves the first visible position first so cargarParadas can scroll back. With no connection,
     * a dialog only informs the user.
     */
    private final View.OnClickListener onClickParada = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (modo_offline || Connectivity.isConnected(getApplication())) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                index = layoutManager.findFirstVisibleItemPosition();
                Parada p = mAdapter.getParada();
                Intent detalleIntent = new Intent(ListadoParadas.this, DetalleParada.class);
                detalleIntent.putExtra("Parada", p);
                startActivityForResult(detalleIntent, ACT_CAMBIO_ESTADO);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(ListadoParadas.this);
                alert.setTitle("Sin conexión.").setMessage("No se encuentran conexiones activas.").setNeutralButton("f", null)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        }
    };

    /**
     * Any REFRESH broadcast acts like the refresh menu item, including the pending-change replay
     * in offline mode.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            buscar_paradas_online("");
            buscador = "";

        }
    }

    /**
     * The detail result either broadcasts REFRESH when force_req is set, or patches the returned
     * stop into the adapter and reloads. A scan result opens an editable search dialog, and an
     * add-stop result reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACT_CAMBIO_ESTADO) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK for this request code must carry a data intent, since it is read
                // without a null check.
                Parada p = (Parada) data.getSerializableExtra("Parada");

                new_item = data.getBooleanExtra("force_req", false);
                if (new_item) {
                    Intent intent = new Intent();
                    intent.setAction("ar.unigis.REFRESH");
                    getApplicationContext().

                            sendBroadcast(intent);
                } else {
                    if (mAdapter != null) {
                        mAdapter.updateParada(p);
                        mAdapter.notifyDataSetChanged();
                        buscar_paradas("");
                    }
                }
            }
        }

        if (requestCode == 3) {
            // A null data intent is treated as a scan cancelled by the user.
            if (data == null) {
                Toast.makeText(this, "Escaneo cancelado por el usuario", Toast.LENGTH_SHORT).show();
                return;
            }
            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");
            Toast.makeText(this, " Content:" + contents + " Format:" + format, Toast.LENGTH_LONG);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Buscar");

            // A local field, unlike the menu search dialog, so this dialog's listener reads its
            // own text field.
            final EditText input = new EditText(this);
            input.setText(contents);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            // Set up the buttons

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String m_Text = input.getText().toString();
                    // An empty search is rejected here with a toast, unlike the menu search
                    // dialog, which accepts it and clears the filter.
                    if (m_Text.equals("")) {
                        Toast.makeText(getApplicationContext(), "Debe ingresar un parametro en la busqueda", Toast.LENGTH_LONG).show();
                    } else {

                        buscador = m_Text;
                        buscar_paradas(m_Text);
                    }

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Starts a new scan with the same request code, so the user can keep scanning until
            // they confirm or cancel.
            builder.setNeutralButton("Buscar", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
                    Intent intent = new Intent(ACTION_SCAN);

                    startActivityForResult(intent, 3);
                }
            });


            builder.show();
        }

        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                buscar_paradas("");
            }
        }
    }

    @Override
    public void onResume() {
        // Every return to the foreground sleeps 500 ms on the calling thread and then reloads;
        // together with the call in onCreate, a fresh start issues two loads.
        ejecutarParada = false;
        super.onResume();
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        buscar_paradas("");
    }

    /**
     * Success is reported when the trace id is positive or the text is exactly "Cambio OK";
     * otherwise the server's text is appended. Example: IdParada 15, trace 0, "Sin permiso" gives
     * "Parada 15 - No se pudo cambiar estado.\nSin permiso".
     */
    private void onHandleIntent(JSONObject result) {
        int id_parada = result.optInt("IdParada");
        int id_trace = result.optInt("IdParadaTraceEstado");
        String obs = result.optString("Observaciones");
        String msg;
        if (id_trace > 0) {
            msg = "Parada " + id_parada + " - Estado cambiado.";
        } else {
            if (obs.equals("Cambio OK")) {
                msg = "Parada " + id_parada + " - Estado cambiado.";
            } else {
                msg = "Parada " + id_parada + " - No se pudo cambiar estado.\n" + obs;
            }
        }
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Reads the "JsonOffLine" snapshot from the "unigismobile" preferences, feeds it to
     * ViajePadaraItem.hydrateArray, and succeeds if the global list is then non-empty, even when
     * none of its stops belongs to this trip. A JSONException is logged and yields false.
     */
    private boolean getParadasFromJson() {
        boolean exito = false;
        try {
            ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this.getBaseContext(), "unigismobile", MODE_PRIVATE);
            JSONObject viajeParadaItemAlternativo = complexPreferences.getJson("JsonOffLine");
            String jsonOffLineDate = complexPreferences.getObject("JsonOffLineDate", String.class);

            ViajePadaraItem.hydrateArray(viajeParadaItemAlternativo);

            if (ViajePadaraItem.getParadas() == null || ViajePadaraItem.getParadas().size() == 0) {
                //Nulo no hubo resultados
                exito = false;
            } else {
                exito = true;

                // Shows the time the snapshot was saved, so the user knows the data may be stale.
                Toast.makeText(getApplicationContext(), "Paradas de " + jsonOffLineDate, Toast.LENGTH_SHORT).show();
                List<Parada> paradas = new ArrayList<Parada>();
                //recorremos las paradas del viaje
                for (Parada p : ViajePadaraItem.getParadas())
                {
                    if (p.getIdViaje() == IdViaje)
                    {
                        paradas.add(p);
                    }
                }
            // Only the trip filter is applied here; state permission and the other filters come
            // from cargarParadas.
            cargarParadas(paradas);
        }

    } catch(
    JSONException e
    )

    {
        e.printStackTrace();
    }

        return exito;
}
/**
 * Gives every item a fixed top gap and an equal left and right gap, in pixels, leaving the bottom
 * at zero; cargarParadas creates it with 5 and 3.
 */
private class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private final int horizontalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight,int horizontalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.horizontalSpaceHeight=horizontalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        outRect.top = verticalSpaceHeight;
        outRect.right =horizontalSpaceHeight;
        outRect.left =horizontalSpaceHeight;
    }
}
}
