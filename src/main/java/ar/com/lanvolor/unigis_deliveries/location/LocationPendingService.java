/*
 * Background service that drains the local queue of pending locations to the server. One worker
 * thread loops while 'active' is true and reads the default SharedPreferences on each pass. It
 * waits while '_gps_status' is off; otherwise it takes the oldest pending rows from
 * LocationDataSource (at most 30, by ascending _id), posts each one through the shared Volley
 * queue, then sleeps. The Volley listeners decide for each row whether it is deleted or kept for a
 * later pass. onStartCommand starts the loop and onDestroy stops it.
 */
package ar.com.lanvolor.unigis_deliveries.location;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationPendingService extends Service {

    private LocationDataSource mDataSource;
    private Thread thread;
    /**
     * Set true when a worker is started and false by onDestroy or when the worker sees its
     * interrupt flag; onStartCommand checks it.
     */
    private boolean active;
    private PowerManager.WakeLock wakelock = null;


    private Runnable task = new Runnable() {

        @Override
        public void run() {

            while (active) {
                if(!Thread.interrupted()) {

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());

                    // While '_gps_status' is off nothing is sent: the pass sleeps 30 s and loops
                    // back to re-read the preference.
                    if(!sharedPref.getBoolean("_gps_status", false)){
                        // El GPS esta de baja, no hacer nada y esperar 30 segundos a ver si hay una ubicacion nueva para enviar.
                        try {
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    if (wakelock == null) {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                        if (pm != null) {
                            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
                        }
                    }

                    // The pause between passes comes from '_gps_register_timer' in seconds. Empty
                    // means 60 s, and "30" gives 30000 ms. A non-numeric value makes parseInt
                    // throw NumberFormatException out of run().
                    String gps_send_timer = sharedPref.getString("_gps_register_timer", "");
                    long wait;

                    if (gps_send_timer.isEmpty()) {
                        wait = TimeUnit.SECONDS.toMillis(60);
                    } else {
                        wait = TimeUnit.SECONDS.toMillis(Integer.parseInt(gps_send_timer));
                    }

                    // Rows still in the table on a later pass are fetched and posted again, oldest
                    // first.
                    List<LocationObject> todos = mDataSource.getAllPending();

                    //Si esta vacio no hacemos nada.
                    if (!todos.isEmpty()) {
                        int contador = 0;


                        for (LocationObject p : todos) {
                            LocationPendienteReq mLocationReq = new LocationPendienteReq(p);
                            mLocationReq.setShouldCache(false);
                            RequestManager.getInstance().queue().add(mLocationReq);

                            if (contador > 100) { // En caso de que esten todos los GPS pendientes llenos de basura
                                break;
                            }
                            contador++;
                        }
                    }

                    try {
                        // An interrupt from onDestroy arrives here as InterruptedException, which
                        // clears the flag, so the loop ends because 'active' is false.
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }else{
                    active = false;
                    break;
                }

            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mDataSource = LocationDataSource.getInstance(getApplicationContext());
        mDataSource.open();

        thread = new Thread(task);
    }

    @Override
    public ComponentName startService(Intent service) {
        ComponentName ret = super.startService(service);
        active = true;
        thread.start();
        return ret;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new worker is started only when none is looping, so repeated start commands never run
        // two upload loops at once.
        if(!active) {
            thread = new Thread(task);
            active = true;
            thread.start();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        active = false;
        thread.interrupt();
        super.onDestroy();
    }

    private class LocationPendienteReq extends JSONReq {

        /**
         * Posts the row's stored JSON as the body to the 'LoginYInsertarEvento' location URL; a
         * successful response deletes the row.
         */
        LocationPendienteReq(final LocationObject cep){
            super(Request.Method.POST, RequestUtils.makeLocationUrl("LoginYInsertarEvento"), cep.getData(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mDataSource.deletePending(cep);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            err.printStackTrace();
                            // Usaremos esto para filtrar entre timeout y errores de servidor (error != 200)
                            if(err.networkResponse == null){ // No es un error de servidor

                                if(err.getClass().equals(TimeoutError.class)){
                                    Log.e("Time Error", "TimeoutError LocationPendingService");
                                } else {
                                    mDataSource.deletePending(cep);
                                }
                            }
                        }
                    }
            );

        }

        /**
         * Volley dispatches LOW priority requests after higher-priority ones waiting in the same
         * queue.
         */
        @Override
        public Priority getPriority() {
            return Priority.LOW;
        }
    }

}
