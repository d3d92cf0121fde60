/*
 * Posts a delivery stop's state change to the server as soon as the screen is created, then hands
 * the outcome back to the caller through setResult and finishes. The path runs onCreate, then
 * makeRequest, then makeJson to build the body, then CambiarEstadoReq on the shared Volley queue,
 * whose listeners call back into the activity. An accepted change goes through
 * callPendingRequest(true) for an optional file backup and then estadoCambiado, which picks the
 * online or offline result. A rejection or failure ends in error; only connection failures hand
 * the body to PendingRequestsService for a later retry. The offline paths also edit the shared
 * ViajePadaraItem stop list, and the session flags come from the "user_session" preferences.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.DataCallback;
import ar.com.lanvolor.unigis_deliveries.entities.Imagen;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajeParadaItemReq;
import ar.com.lanvolor.unigis_deliveries.network.BackupRequestService;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.PendingRequestsService;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result contract for the caller: RESULT_OK carries "Parada" plus "Exitoso", and RESULT_CANCELED
 * carries "ErrMsg" plus "ErrYNuevoEstado" when a destination state is known.
 */
public class CambiarEstado extends Activity {

    /**
     * Keys in the default SharedPreferences that hold the last GPS fix as strings; makeJson parses
     * them with Double.parseDouble only when the intent brings no coordinates.
     */
    public static final String KEY_GPS_LONGITUD = "_gps_longitud";
    public static final String KEY_GPS_LATITUD = "_gps_latitud";
    /**
     * Swapped by mostrarCargando so that only the spinner or only the form is visible.
     */
    private View mLoadingForm, mContentForm;
    /**
     * The stop being changed: its IdEstadoParadaNuevo is the target state sent, and the same
     * object is returned under "Parada" on success.
     */
    private Parada mParada;
    private Maquina.Transicion mTransicion;
    private int timeOutServicio;
    /**
     * Default preferences, read only for the stored GPS values; session flags are read from
     * "user_session" instead.
     */
    private SharedPreferences sharedPref;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_estado);
        mLoadingForm = findViewById(R.id.cambiar_estado_loading);
        mContentForm = findViewById(R.id.cambiar_estado_form);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());

        // makeJson and getFilesPath dereference this Parada without a null check, so the caller
        // must always supply it.
        mParada = (Parada) getIntent().getSerializableExtra("Parada");
        mTransicion = (Maquina.Transicion) getIntent().getSerializableExtra("Transicion");
        // The request fires with no user input; this screen only shows the loading view until a
        // listener finishes it.
        makeRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // The login is checked each time the activity becomes visible, not only on creation.
        sessionManager.check_login();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }

    private void mostrarCargando(boolean show) {
        UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
    }

    /**
     * Ends the screen as cancelled. For example, a destination state of 0 sends only "ErrMsg",
     * while 7 also adds "ErrYNuevoEstado"=7; error(null, 0) leaves "ErrMsg" null.
     */
    private void error(String error, int nuevo_estado) {
        Intent data = new Intent();
        data.putExtra("ErrMsg", error);
        if (nuevo_estado > 0) {
            data.putExtra("ErrYNuevoEstado", nuevo_estado);
        }
        setResult(RESULT_CANCELED, data);
        finish();

    }

    /**
     * Reached only after the server has accepted the change while modo_offline is on. On 4G or
     * WIFI, the ViajeParadaItemReq callback decides the outcome; on other networks, the local stop
     * list is updated directly.
     */
    private void EstadoCambiadoOffLine() {
        String networkClass = Utils.getNetworkClass(this);

        if (networkClass.equals("4G") || networkClass.equals("WIFI")) {
            ViajeParadaItemReq req = new ViajeParadaItemReq(new DataCallback() {
                @Override
                public void onSuccess(boolean vieneDelServicio) {
                    if(vieneDelServicio){
                        // When the data came from the service, the caller gets the same result as
                        // a normal online change.
                        estadoCambiadoOnLine();
                    } else {
                        mostrarCargando(false);
                        // Each list entry with the same IdParada gets the new state and the update
                        // flag; if none matches, mParada is not flagged either.
                        for (int p = 0; p < ViajePadaraItem.getParadas().size(); p++) {
                            int id = mParada.getIdParada();
                            if (ViajePadaraItem.getParadas().get(p).getIdParada() == id) {
                                mParada.setActualizar(true);
                                ViajePadaraItem.getParadas().get(p).setIdEstadoParada(mParada.IdEstadoParadaNuevo);
                                ViajePadaraItem.getParadas().get(p).setActualizar(true);
                            }
                        }

                        Intent data = new Intent();
                        data.putExtra("Parada", mParada);
                        // Exitoso false tells the caller that the change was kept locally rather
                        // than confirmed online.
                        data.putExtra("Exitoso", false);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
            RequestManager.getInstance().queue().add(req);
        } else {
            // Passing true only triggers the optional backup; no pending entry is queued because
            // the server already stored the change.
            callPendingRequest(true);

            mostrarCargando(false);

            for (int p = 0; p < ViajePadaraItem.getParadas().size(); p++) {
                int id = mParada.getIdParada();

                if (ViajePadaraItem.getParadas().get(p).getIdParada() == id) {
                    mParada.setActualizar(true);
                    ViajePadaraItem.getParadas().get(p).setIdEstadoParada(mParada.IdEstadoParadaNuevo);
                }
            }


            Intent data = new Intent();
            data.putExtra("Parada", mParada);
            data.putExtra("Exitoso", false);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Chooses the result by the "modo_offline" flag, which defaults to false and therefore to the
     * online result.
     */
    private void estadoCambiado() {
        SharedPreferences pref = getSharedPreferences("user_session", MODE_PRIVATE);
        boolean modo_offline = pref.getBoolean("modo_offline", false);
        if (modo_offline) {
            EstadoCambiadoOffLine();
        } else {

            estadoCambiadoOnLine();
        }
    }

    private void estadoCambiadoOnLine() {
        Intent data = new Intent();
        data.putExtra("Parada", mParada);
        // Exitoso true marks a change that the server confirmed.
        data.putExtra("Exitoso", true);
        setResult(RESULT_OK, data);
        finish();
    }

    private void makeRequest() {
        mostrarCargando(true);
        // The body embeds the survey photos as base64, and the file paths are passed alongside.
        CambiarEstadoReq req = new CambiarEstadoReq(makeJson(true), getFilesPath());
        // The response is kept out of Volley's cache, so each state change hits the server.
        req.setShouldCache(false);
        RequestManager.getInstance().queue().add(req);
    }

    /**
     * Puts the photo paths in order and the signature path last; for example, two photos and a
     * signature give [p1, p2, firma], and with no signature only the photos are listed.
     */
    private JSONArray getFilesPath() {
        JSONArray files = new JSONArray();
        for (Imagen fp : mParada.Fotos) {
            files.put(fp.getPath());
        }
        if (mParada.Firma != null) {
            files.put(mParada.Firma.getPath());
        }
        return files;
    }


    /**
     * Builds the state-change body. With conFotos true, each readable survey photo is embedded as a base64
     * JPEG at quality 100. With false, only the paths are sent, which is the form the pending
     * service receives. A JSONException is printed, and the partly built object is still returned.
     */
    private JSONObject makeJson(Boolean conFotos) {
        int idParada = mParada.getIdParada();
        int idEstado = mParada.IdEstadoParadaNuevo;
        int idMotivo = mParada.IdMotivo;
        String observaciones = mParada.obtener_observaciones_cambio_estado();
        List<Parada.ParadaItemCantidad> cantidades_validadas = mParada.obtener_cantidades_validadas();

        JSONObject json_params = new JSONObject();


        try {
            DateTime now = DateTime.now(DateTimeZone.UTC);
            // ticks_utc is sent as epoch milliseconds taken in UTC.
            long milis = now.getMillis();

            json_params.put("IdParada", idParada);
            json_params.put("IdEstado", idEstado);
            json_params.put("IdMotivo", idMotivo);
            json_params.put("observaciones", observaciones);
            // A literal "null" string from the stop is sent as an empty string; any other value is
            // sent unchanged.
            if (!(mParada.obtener_valor_control().equals("null"))) {
                json_params.put("valor_control", mParada.obtener_valor_control());
            } else {
                json_params.put("valor_control", "");
            }
            json_params.put("ticks_utc", milis);
            Double latitud = null, longitud = null;
            try {

                // A non-Double extra throws ClassCastException, which shows a toast; the value
                // stays null, so the fallback below replaces both coordinates.
                latitud = (Double) getIntent().getSerializableExtra( "Latitud" );

                longitud = (Double) getIntent().getSerializableExtra( "Longitud" );
                // Android's JSONObject.put drops the key when the value is null, so absent
                // coordinates leave no entry until the fallback writes them.
                json_params.put("longitud", longitud);
                json_params.put("latitud", latitud);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Sin coordenadas en el intent se usan las últimas guardadas
            if (latitud == null || longitud == null) {
                // With no stored fix, the default "0" parses to 0.0 for both coordinates.
                json_params.put("longitud", Double.parseDouble(sharedPref.getString(KEY_GPS_LONGITUD, "0")));
                json_params.put("latitud", Double.parseDouble(sharedPref.getString(KEY_GPS_LATITUD, "0")));
            }


            Parada.ParadaEncuestaSolucion psol = mParada.solucion_encuesta();
            // -1 tells the server that the stop has no survey solution.
            int id_encuesta = -1;
            JSONArray resps = new JSONArray();
            if (psol != null) {
                id_encuesta = psol.IdEncuesta;
                for (Parada.ParadaEncuestaRespuesta resp : psol.Respuestas) {
                    List<String> aFotos = new ArrayList<>();
                    if (conFotos) {
                        for (String f : resp.FotosEncuestaPath) {
                            Bitmap bm = BitmapFactory.decodeFile(f);
                            // Unreadable files are skipped, so FotosEncuesta can be shorter than
                            // FotosEncuestaPath; with three paths and one unreadable, three paths
                            // and two images are sent, and the positions no longer line up.
                            if (bm == null) continue;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
                            byte[] byteArrayImage = baos.toByteArray();
                            // Base64.DEFAULT wraps the output into lines, so the embedded strings
                            // contain newlines.
                            String img64Foto = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                            aFotos.add(img64Foto);
                        }
                    }
                    // When conFotos is false, this is an empty array, while FotosEncuestaPath is
                    // still sent in full.
                    JSONArray fotos = new JSONArray(aFotos);
                    JSONArray fotosPath = new JSONArray(resp.FotosEncuestaPath);

                    JSONObject j_resp = new JSONObject();
                    j_resp.put("IdEncuestaPregunta", resp.IdPregunta);
                    j_resp.put("Respuesta", resp.Respuesta);
                    j_resp.put("FotosEncuestaPath", fotosPath);
                    j_resp.put("FotosEncuesta", fotos);
                    resps.put(j_resp);
                }
            }

            json_params.put("id_encuesta", id_encuesta);
            json_params.put("respuestas", resps);

            JSONArray ja = new JSONArray();
            // Sends one object per validated item quantity, each with its own motive.
            for (Parada.ParadaItemCantidad pic : cantidades_validadas) {
                JSONObject jpic = new JSONObject();
                jpic.put("IdParadaItem", pic.IdParadaItem);
                jpic.put("Cantidad", pic.Cantidad);
                jpic.put("IdMotivo", pic.IdMotivo);
                ja.put(jpic);
            }
            json_params.put("pics", ja);

            //Bultos y Etiquetas
            int bultos = getIntent().getIntExtra("bul", 0);
            ArrayList<String> etiquetas = getIntent().getStringArrayListExtra("etiquetas");
            JSONArray JsonEtiquetas = new JSONArray();
            // A null or empty label list still yields an empty "etiquetas" array, so the key is
            // always present.
            if(etiquetas != null && etiquetas.size() > 0) {
                for (String etiqueta : etiquetas) {
                    JsonEtiquetas.put(etiqueta);
                }
            }
            json_params.put("etiquetas", JsonEtiquetas);
            json_params.put("bultos", bultos);

            // The resource arrays are always sent empty.
            JSONArray jsonRecursosIn = new JSONArray();
            JSONArray jsonRecursosOut = new JSONArray();
            json_params.put("recursosIn", jsonRecursosIn);
            json_params.put("recursosOut", jsonRecursosOut);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_params;

    }

    /**
     * When BackupArchivos is set, the backup runs on every call, online or not. The pending
     * service is started only when online is false, and it gets a body without embedded photos.
     * Any exception is printed so the state-change flow still finishes, and false is returned.
     */
    private boolean callPendingRequest(boolean online) {

        try {
            SharedPreferences prefs = getSharedPreferences("user_session", MODE_PRIVATE);
            boolean backupflag = prefs.getBoolean("BackupArchivos", false);
            if (backupflag) callBackUp();
            // Only a failed send queues the body; it carries paths instead of embedded photos, and
            // the file list travels separately as JSON text.
            if (!(online)) { //En este caso mandamos los datos al servicio de pendientes si NO es online

                Intent i = new Intent(getApplicationContext(), PendingRequestsService.class);
                i.putExtra("cambio_estado", makeJson(false).toString());
                i.putExtra("files", getFilesPath().toString());
                startService(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts one BackupRequestService per photo and one for the signature, and only on 4G or WIFI.
     * Each start carries the full photo-embedded body and a one-file array, so two photos and a
     * signature on WIFI give three starts and three rebuilds of the body. The network class is
     * read once, so every file gets the same decision.
     */
    private void callBackUp() throws JSONException {

        if (mParada.Firma != null || mParada.Fotos != null) {
            String networkClass = Utils.getNetworkClass(this);

            for (Imagen fp : mParada.Fotos) {
                if (networkClass.equals("4G") || networkClass.equals("WIFI")) {

                    //solo enviamos si el tipo de red es bueno
                    JSONArray files = new JSONArray();
                    files.put(fp.getPath());

                    Intent i = new Intent(getApplicationContext(), BackupRequestService.class);
                    i.putExtra("parada", makeJson(true).toString());
                    i.putExtra("files", files.toString()); //un archivo por vez a traves de files
                    startService(i);// lanzamos el servicio del backup
                }
            }


            if (mParada.Firma != null && (networkClass.equals("4G") || networkClass.equals("WIFI"))) {
                //solo enviamos si el tipo de red es bueno
                JSONArray files = new JSONArray();
                files.put(mParada.Firma.getPath());

                Intent i = new Intent(getApplicationContext(), BackupRequestService.class);
                i.putExtra("parada", makeJson(true).toString());
                i.putExtra("files", files.toString()); //un archivo por vez a traves de files
                startService(i);// lanzamos el servicio del backup
            }

        }
    }


    /**
     * POSTs the body to the URL that RequestUtils builds for the state-change method; its
     * listeners drive every way this screen can end.
     */
    private class CambiarEstadoReq extends JSONReq {

        public CambiarEstadoReq(JSONObject jsonRequest, final JSONArray files) {
            super(Request.Method.POST, RequestUtils.makeUrl(RequestUtils.nombreMetodoCEP()), jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject d) {
                    RequestUtils.check_response(d);
                    JSONObject result = d.optJSONObject("d");

                    // A response without a "d" object cancels the screen with no message.
                    if (result == null) CambiarEstado.this.error(null, 0);
                    else {
                        // optInt gives 0 when the key is absent. {IdParadaTraceEstado:0,
                        // Observaciones:"Cambio OK"} succeeds, {IdParadaTraceEstado:0} fails with
                        // "Error", and {IdParadaTraceEstado:123} succeeds without checking
                        // Observaciones.
                        int IdParadaTraceEstado = result.optInt("IdParadaTraceEstado");
                        if (IdParadaTraceEstado == 0) {
                            String _observacionesError = result.optString("Observaciones", "");

                            //Solo si el controlador no da error podemos llamar el callpending api, ya que, ante el error los datos NO se guardaron y estar
                            // aca no tiene razon de ser...
                            if (_observacionesError.equals("Cambio OK")) {

                                CambiarEstado.this.callPendingRequest(true);

                                CambiarEstado.this.estadoCambiado();
                            } else {

                                if (_observacionesError.isEmpty()) _observacionesError = "Error";

                                // The server's destination state is forwarded only when it is
                                // above 0, as error enforces.
                                int nuevo_estado = result.optInt("IdEstadoParadaDestino", 0);
                                CambiarEstado.this.error(_observacionesError, nuevo_estado);
                            }
                        } else {
                            //Solo si el controlador no da error podemos llamar el callpending api, ya que, ante el error los datos NO se guardaron y estar
                            // aca no tiene razon de ser...
                            CambiarEstado.this.callPendingRequest(true);
                            CambiarEstado.this.estadoCambiado();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {


                    // The offline flag is read when the failure happens, not when the request was
                    // sent.
                    boolean modo_offline = CambiarEstado.this.getSharedPreferences("user_session", MODE_PRIVATE).getBoolean("modo_offline", false);

                    // Only these three Volley errors count as connection failures; any other error
                    // cancels with a server message, and nothing is queued.
                    if (err instanceof TimeoutError || err instanceof NoConnectionError || err instanceof NetworkError) {
                        Log.e("SOMETHING FAILED", "TimeoutError or NoConnectionError");
                        try {
                            jsonRequest.put("id_encuesta", 1);
                        } catch (JSONException e) {
                            CambiarEstado.this.mostrarCargando(false);
                            e.printStackTrace();
                        }
                        if (modo_offline) {
                            // In offline mode, the local list shows the new state even though the
                            // server never received it.
                            for (int p = 0; p < ViajePadaraItem.getParadas().size(); p++) {
                                int id = CambiarEstado.this.mParada.getIdParada();
                                if (ViajePadaraItem.getParadas().get(p).getIdParada() == id) {
                                    CambiarEstado.this.mParada.setActualizar(true);
                                    ViajePadaraItem.getParadas().get(p).setIdEstadoParada(CambiarEstado.this.mParada.IdEstadoParadaNuevo);
                                    ViajePadaraItem.getParadas().get(p).setActualizar(true);
                                }
                            }
                        }


                        CambiarEstado.this.getFilesPath().toString();
                        //Si hubo error el registro debe ser guardado en pendientes para su reproceso
                        // finish() is already requested here; the caller learns whether the change
                        // was saved for a later retry.
                        if (CambiarEstado.this.callPendingRequest(false))
                            CambiarEstado.this.error("No puede conectar - Se guardó el cambio para intentarlo más tarde.", 0);
                        else
                            CambiarEstado.this.error("No puede conectar - Estado no cambiado.", 0);
                    } else {
                        CambiarEstado.this.error("Ocurrio un error en el servidor\nEstado no cambiado.", 0);
                    }
                    // Runs on both branches after finish() was requested and hides the spinner
                    // until the activity closes.
                    CambiarEstado.this.mostrarCargando(false);
                }
            });
        }

        @Override
        public Request.Priority getPriority() {
            // HIGH priority puts this request ahead of lower-priority ones that are waiting in the
            // shared queue.
            return Request.Priority.HIGH;
        }

    }


}
