package ar.com.lanvolor.unigis_deliveries.location;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Listens to the raw GPS provider and, on a fixed schedule, either stores the last fix in
 * preferences or queues it as a "G" event for upload.
 */
public class LocationBackgroundService extends Service {

    public static final String KEY_GPS_LATITUD = "_gps_latitud";
    public static final String KEY_GPS_LONGITUD = "_gps_longitud";

    private int gps_send_timer;

    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    PowerManager.WakeLock wakelock;
    private LocationManager locationManager;
    public Location lastLocation;
    SharedPreferences sharedPref;
    LocationDataSource mDataSource;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");

        // The period is in seconds because the scheduler uses TimeUnit.SECONDS; the default is
        // 1000. A non-numeric value throws here, and zero or a negative value makes
        // scheduleAtFixedRate throw.
        gps_send_timer = Integer.parseInt(sharedPref.getString("_gps_send_timer", "1000"));

        mDataSource = LocationDataSource.getInstance(getApplicationContext());
        mDataSource.open();

        /*
         * Durante la ejecucion de este servicio, cada 'gps_send_timer' segundos
         * (1000 por defecto) el runnable que tengo acá se va a correr y enviar
         * la 'lastLocation', la ultima ubicación que el gps guardo. Para que
         * estos valores tengan sentido el gps (listener) se va a estar
         * actualizando en paralelo por otro lado
         */
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // This runs on the executor's single thread. With an initial delay of 0, the first
                // send happens immediately, possibly before the listener has delivered any fix.
                SendLocation();
            }
        }, 0, gps_send_timer, TimeUnit.SECONDS);

    }

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive while nobody is logged in are dropped, so lastLocation keeps its
            // previous value.
            if(UNIApp.isLogged())lastLocation = location;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String gps_regi_timer = sharedPref.getString("_gps_register_timer", "");
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

        // An empty setting means a two-minute minimum interval (120000 ms); otherwise the value is
        // seconds, e.g. "30" gives 30000 ms. A minimum distance of 0 means any movement qualifies.
        if(gps_regi_timer.isEmpty()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 0, listener);
        }else{
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.parseInt(gps_regi_timer) * 1000, 0, listener);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        scheduler.shutdownNow();
        if (locationManager != null) locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        UNIApp.myCustomLog("APP KILLED");
        super.onTaskRemoved(rootIntent);

    }

    protected void SendLocation() {
        // With no fix from the listener yet, this falls back to the last known location supplied
        // by Utils.
        if(lastLocation == null){
            Utils u = new Utils();
            lastLocation = u.getLastKnownLocation();
            if (lastLocation == null) return;
        }
        // With _gps_status off, only the coordinates in preferences are refreshed and nothing is
        // queued for upload.
        if(!sharedPref.getBoolean("_gps_status", false)){

            sharedPref.edit().putString(KEY_GPS_LONGITUD, "" + lastLocation.getLongitude()).apply();
            sharedPref.edit().putString(KEY_GPS_LATITUD, "" + lastLocation.getLatitude()).apply();

        }else {

            /*
             * 'fechaRecepcion' seria el TimeStamp de AHORA, la fecha de RECEPCION
             * del evento, que no significa que el evento se registro en esta
             * fecha sino que recibimos esta ultima ubicación,
             * que fue obtenida en un evento (fechaEvento) y se registro en otro
             */
            String fechaRecepcion = "" + new java.sql.Timestamp(new java.util.Date().getTime());
            // The event time comes from the fix itself, so it can be much older than
            // fechaRecepcion when a cached location is reused.
            String fechaEvento =  "" + new Timestamp(lastLocation.getTime());

            JSONObject jsonParams = new JSONObject();

            try{

                jsonParams.put("Latitud", "" + lastLocation.getLatitude());
                jsonParams.put("Longitud","" +lastLocation.getLongitude());
                jsonParams.put("FechaHoraEvento", fechaEvento);
                jsonParams.put("FechaHoraRecepcion", fechaRecepcion);
                jsonParams.put("SystemUser", sharedPref.getString("_app_user", ""));
                jsonParams.put("Password", sharedPref.getString("", ""));
                jsonParams.put("Dominio", sharedPref.getString("_app_dominio", ""));
                jsonParams.put("NroSerie", sharedPref.getString("_gps_numero_serie", ""));
                // Code "G" makes createPending skip the accuracy filter, but the 15-second
                // same-source throttle still applies.
                jsonParams.put("Codigo", "G");
                jsonParams.put("Altitud", "" + lastLocation.getAltitude());
                // getSpeed is in metres per second; multiplying by 3.6 gives km/h, e.g. 10 m/s
                // becomes 36.0.
                jsonParams.put("Velocidad", "" + lastLocation.getSpeed() * 3.6); //Convertimos a km/h

                //Registramos el evento en la base de datos local
                boolean ok = mDataSource.createPending("G", lastLocation, jsonParams.toString()); //Guardamos la ubicación con un Request inicial para llevarlo al servidor

                //Solo si se registró la ubicación se actualizan las preferencias
                if(ok) {
                    sharedPref.edit().putString(KEY_GPS_LONGITUD, "" + lastLocation.getLongitude()).apply();
                    sharedPref.edit().putString(KEY_GPS_LATITUD, "" + lastLocation.getLatitude()).apply();
                }
            }catch (Exception e){
                // Catching here keeps the periodic task alive, because an exception escaping run
                // would cancel every later execution of scheduleAtFixedRate.
                e.printStackTrace();
            }

        }
    }
}
