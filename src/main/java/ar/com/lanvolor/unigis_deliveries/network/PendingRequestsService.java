/*
 * Queues stop status changes, given as "cambio_estado" JSON with an optional "files" path array,
 * in PendingDataSource and posts them to the server's status-change method through PendienteReq.
 * Every 30 seconds a worker thread sends the first queued entry in batch mode unless a batch is
 * already in flight. A reply containing "d" deletes the entry, uploads or deletes its files and
 * shows a toast. In batch mode it then sends the next entry at once, so one batch chains through
 * the whole queue. enviar sends a single entry with a context, which also triggers a list refresh
 * broadcast. An empty queue broadcasts "ar.unigis.REFRESH" and stops the service.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingRequestsService extends Service {

    /**
     * Opened in onCreate, or created lazily by obtenerListadoParadaPendiente.
     */
    PendingDataSource mDataSource;
    /**
     * Written by the reply handler when it reloads the queue.
     */
    List<CambioEstadoPendiente> pending=new ArrayList<>();
    Thread thread;
    private boolean active;
    /**
     * True while a batch send (multi) waits for its replies, so the timer does not send the same
     * entry again.
     */
    private volatile boolean enviando;
    /**
     * Built in onStartCommand; onHandleIntent posts toasts through it when no context was given.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * enviando is set before the request is queued, so the timer cannot start a second batch
     * meanwhile; caching is off so each send reaches the server.
     */
    private void callService(CambioEstadoPendiente cep,boolean multi, Context context) {
        PendienteReq req = new PendienteReq(cep,multi,context);
        if(multi)enviando=true;
        req.setShouldCache(false);
        RequestManager.getInstance().queue().add(req);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        mDataSource=new PendingDataSource(getApplicationContext());
        mDataSource.open();
        thread = new Thread(task);
    }

    protected void stop_my_service(){
        Log.e("SERVICE STOPPED", "STOP...");
        if(thread!=null) thread.interrupt();
        stopSelf();
    }

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName ret=super.startService(intent);
        this.insert_new(intent);
        SharedPreferences sharedPref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
        boolean modo_offline = sharedPref.getBoolean("modo_offline",false);
        if(modo_offline){
            this.active=false;
        }else{
            this.active=true;
            thread.start();
        }
        return ret;
    }

    /**
     * Builds the toast text from the reply. With IdParada 12, IdParadaTraceEstado 0 and
     * Observaciones "Sin permiso", the text is "Parada 12 - No se pudo cambiar estado." followed
     * by a newline and "Sin permiso". A positive trace id, or Observaciones of exactly "Cambio
     * OK", gives "Estado cambiado".
     */
    private void onHandleIntent(JSONObject result, Context context) {
        int id_parada=result.optInt("IdParada");
        int id_trace=result.optInt("IdParadaTraceEstado");
        String obs=result.optString("Observaciones");
        String msg;
        if(id_trace>0){
            msg="Parada "+id_parada+" - Estado cambiado.";
        }else{
            if(obs.equals("Cambio OK")){
                msg="Parada "+id_parada+" - Estado cambiado.";
            }else{
                msg="Parada "+id_parada+" - No se pudo cambiar estado.\n"+obs;
            }
        }
        if(context!=null)Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
        else {
            final String s=msg;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * A null intent, as on a service restart, stores nothing; a missing "files" becomes "[]", so
     * getFiles later yields an empty array.
     */
    private void insert_new(Intent intent){
        if(intent!=null){
            String json_data=intent.getStringExtra("cambio_estado");
            String json_files=intent.getStringExtra("files");
            if(json_files==null)json_files="[]";
            if(json_data!=null)
                mDataSource.createPending(json_data,json_files);
        }
    }

    private Runnable task = new Runnable() {
        public void run()
        {
        // Every 30 seconds the first pending entry is sent, unless a batch send is still running.
        // When the queue is empty, the service broadcasts "ar.unigis.REFRESH" and stops itself.
        // An interrupt during the sleep ends the loop.
        while(active){
        if(!Thread.interrupted()){
                // A local list: the reply handler uses the pending field on the main thread.
                List<CambioEstadoPendiente> pending=mDataSource.getAllPending();
                if(!pending.isEmpty()){
                    if(!enviando)callService(pending.get(0),true,null);
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction("ar.unigis.REFRESH");
                    getApplicationContext().sendBroadcast(intent);
                    active=false;
                    stop_my_service();
                }
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(30));
                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                        active=false;
                    }
        }else
            active=false;}}
    };

    /**
     * Uses the PostImg without a callback, so these uploads leave the local files in place.
     */
    protected static void upload_files(int IdParada, JSONArray files){
        for(int i=0; i<files.length(); i++){
            try {
                String fp = files.getString(i);
                File f = new File(fp);
                    new PostImg(IdParada, "Sin descripción").execute(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Removes the entry's local files; a path that cannot be read is printed and skipped.
     */
    protected static void delete_files(JSONArray files){
        for(int i=0; i<files.length(); i++){
            try {
                String fp = files.getString(i);
                File f = new File(fp);
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores the entry, then starts a new worker only when none is active; later starts only add
     * rows.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler=new Handler();
        this.insert_new(intent);
        if(!active){
            thread=new Thread(task);
        this.active=true;
        thread.start();}
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Any failure is logged, and an empty list is returned.
     */
    public List<CambioEstadoPendiente> obtenerListadoParadaPendiente(Context context){
        List<CambioEstadoPendiente> locep=new ArrayList<>();
        try {
            if(mDataSource==null)mDataSource=new PendingDataSource(context);
            mDataSource.open();
            locep=mDataSource.getAllPending();
        } catch(Exception e){
            Log.e("E Paradas Pendientes",e.getMessage());
        }
        return locep;
    }

    /**
     * Single send outside batch mode: enviando is untouched and no next entry follows. Any
     * failure, such as a missing row, is printed.
     */
    public void enviar(Integer Id, Context context){
        try{
            CambioEstadoPendiente cep = mDataSource.getPending("cambios_estado_pendientes",Id);
            callService(cep, false,context);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * LOW priority lets other requests in the shared Volley queue go before queued status changes.
     */
    private class PendienteReq extends JSONReq {

        @Override
        public Request.Priority getPriority() {
            return Request.Priority.LOW;
        }

        public PendienteReq(final CambioEstadoPendiente cep, final boolean multi, final Context context) {
            // The URL method follows the server version (see nombreMetodoCEP), and the body is the
            // stored data with survey photos added by cepJSON.
            super(Request.Method.POST,
                    RequestUtils.makeUrl(RequestUtils.nombreMetodoCEP()),
                    cepJSON(cep.getData()),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject d) {
                            // If the reply lacks "d", this opens the login screen and the entry
                            // stays queued with its files.
                            RequestUtils.check_response(d);
                            JSONObject result = d.optJSONObject("d");
                            if(result==null){
                                if(multi)enviando=false;
                                return;
                            }

                            int id_parada=result.optInt("IdParada");
                            int id_trace=result.optInt("IdParadaTraceEstado");
                            String obs=result.optString("Observaciones");
                            String s="Parada: "+result.optInt("IdParada")+" - Trace: "+id_trace+" - Msg: "+obs;

                            // Upload case one: trace id 0 with Observaciones exactly "Cambio OK".
                            if(id_trace==0 && result.optString("Observaciones","").equals("Cambio OK")){
                                upload_files(id_parada, cep.getFiles());
                            }
                            // Upload also happens when both ids are positive; in every other case
                            // delete_files runs.
                            else if(id_trace>0 && id_parada>0)upload_files(id_parada, cep.getFiles());
                            else delete_files(cep.getFiles());
                            // The entry is removed after any reply that has "d", success or not,
                            // so a rejected change is not sent again. For example, trace 0 with
                            // "Error" deletes its files and then the row.
                            mDataSource.deletePending(cep);
                            // A resend from the pending list has its context: the list reloads.
                            if(context!=null)context.sendBroadcast(new Intent("ar.unigis.REFRESH"));
                            // Reloads the queue; in batch mode the next entry is sent right away,
                            // otherwise the batch ends and the timer may start a new one.
                            pending=mDataSource.getAllPending();

                            if(!pending.isEmpty() && multi){
                                callService(pending.get(0),multi,null);
                            }
                            else if(multi)enviando=false;

                            // The toast comes last, after the queue and files are settled.
                            onHandleIntent(result, context);
                        }


                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // The entry stays queued; clearing enviando lets the next 30-second
                            // tick send it again.
                            if(multi)enviando=false;
                            if (err instanceof TimeoutError || err instanceof NoConnectionError) {
                                Log.e("SOMETHING FAILED", "TimeoutError or NoConnectionError");
                            } else if (err instanceof AuthFailureError) {
                                Log.e("SOMETHING FAILED", "AuthFailureError");
                            } else if (err instanceof ServerError) {
                                Log.e("SOMETHING FAILED", "ServerError");
                            } else if (err instanceof NetworkError) {
                                Log.e("SOMETHING FAILED", "NetworkError");
                            } else if (err instanceof ParseError) {
                                Log.e("SOMETHING FAILED", "ParseError");
                            } else {
                                Log.e("SOMETHING FAILED", "Different type of error");
                            }

                        }
                    }

            );
        }

    }

    /**
     * When "id_encuesta" is positive, it reads each answer's "FotosEncuestaPath" paths. It encodes
     * each decodable image as a quality-100 JPEG in Base64 and appends it to that answer's
     * "FotosEncuesta". The object is changed in place and returned. An empty path is skipped. A
     * JSONException stops the work, and the object goes out as built so far.
     */
    private JSONObject cepJSON(JSONObject origCEP){
        try{
            if((int) origCEP.get("id_encuesta") > 0){
                JSONArray respuestas = (JSONArray) origCEP.get("respuestas");
                for (int i=0; i<respuestas.length(); i++){
                    JSONArray fep = (JSONArray)respuestas.getJSONObject(i).get("FotosEncuestaPath");
                    JSONArray fe = (JSONArray)respuestas.getJSONObject(i).get("FotosEncuesta");
                    for (int x=0; x<fep.length(); x++){
                        String path = fep.getString(x);
                        if(!path.isEmpty()){
                            Bitmap bm = BitmapFactory.decodeFile(fep.getString(x));
                            // A photo that is gone or cannot be decoded is left out.
                            if(bm==null)continue;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            String img64Foto = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                            fe.put(img64Foto);
                        }
                    }
                }
            }

        }catch(JSONException e) {
            e.printStackTrace();
        }
        return origCEP;
    }

}
