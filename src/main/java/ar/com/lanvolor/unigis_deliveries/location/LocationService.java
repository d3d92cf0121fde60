package ar.com.lanvolor.unigis_deliveries.location;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.UNIApp;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONObject;

/**<p> Servicio que constantemente se ejecuta por debajo, Google Play Services, utiliza
 * el método fusionado que combina el GPS, Triangulación y Torres de celular.</p>
 *
 *<p>Una de sus tareas es mantener actualizada las preferencias compartidas (SharedPreferences)
 * para que el resto de la aplicación pueda usar esta informacion.</p>
 *
 *<p>Aparte de mantener actualizadas las preferencias tambien registra la ubicación cada un
 * intervalo específico en segundos y la guarda para enviarla al backend.</p>
 */
public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener {

    private static final String TAG = "LocationService";
    public static final String KEY_GPS_LATITUD = "_gps_latitud";
    public static final String KEY_GPS_LONGITUD = "_gps_longitud";


    private LocationRequest locationRequest;

    private String gps_send_timer;

    private GoogleApiClient googleApiClient ;

    private boolean currentlyProcessingLocation = false;

    LocationDataSource mDataSource;

    SharedPreferences sharedPref;


    @Override
    public void onCreate() {

        super.onCreate();

        mDataSource = LocationDataSource.getInstance(getApplicationContext());
        mDataSource.open();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Read once at creation, so a later change applies only after the service is recreated.
        gps_send_timer = sharedPref.getString("_gps_register_timer", "");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Prevents building a second GoogleApiClient when start commands repeat. The flag is never
        // cleared, so tracking starts once per service instance.
        if (!currentlyProcessingLocation) {

            currentlyProcessingLocation = true;

            startTracking();

        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;

    }

    private void startTracking() {

        // Without Play Services nothing is tracked and only an error is logged; the service keeps
        // running.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)== ConnectionResult.SUCCESS){

            googleApiClient = new GoogleApiClient.Builder(LocationService.this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(LocationService.this)
                    .addOnConnectionFailedListener(LocationService.this)
                    .build();

            // A freshly built client is neither connected nor connecting, so connect is always
            // called here.
            if(!googleApiClient.isConnected() || !googleApiClient.isConnecting() ){
                googleApiClient.connect();
            }

        }else {
            Log.e(TAG, "unable to connect to google play services.");
        }

    }


    protected void sendLocationData(Location location) {

        // Si no hay un usuario loggeado no queremos que se esté queriendo
        // registrar ubicaciones ni nada.
        if(!UNIApp.isLogged()) return;

        // For a logged-in user, the preference coordinates update on every fix, even when
        // _gps_status is off and nothing is queued.
        sharedPref.edit().putString(KEY_GPS_LONGITUD, "" + location.getLongitude()).apply();
        sharedPref.edit().putString(KEY_GPS_LATITUD, "" + location.getLatitude()).apply();

        if(sharedPref.getBoolean("_gps_status", false)){

            /*
             * 'fechaRecepcion' seria el TimeStamp de AHORA, la fecha de RECEPCION
             * del evento, que no significa que el evento se registro en esta
             * fecha sino que recibimos esta ultima ubicación,
             * que fue obtenida en un evento (fechaEvento) y se registro en otro
             */
            String fechaRecepcion = "" + new java.sql.Timestamp(new java.util.Date().getTime());
            String fechaEvento =  "" + new Timestamp(location.getTime());

            JSONObject jsonParams = new JSONObject();
            //Agregamos los atributos
            try{

                jsonParams.put("Latitud", "" + location.getLatitude());
                jsonParams.put("Longitud", "" + location.getLongitude());
                jsonParams.put("FechaHoraEvento", fechaEvento);
                jsonParams.put("FechaHoraRecepcion", fechaRecepcion);
                jsonParams.put("SystemUser", sharedPref.getString("_app_user", ""));
                jsonParams.put("Password", sharedPref.getString("", ""));
                jsonParams.put("Dominio", sharedPref.getString("_app_dominio", ""));
                jsonParams.put("NroSerie", sharedPref.getString("_gps_numero_serie", ""));
                // Code "P" makes createPending apply the accuracy filter and the 60-second
                // throttle.
                jsonParams.put("Codigo", "P");
                jsonParams.put("Altitud", "" + location.getAltitude());
                jsonParams.put("Velocidad", "" + location.getSpeed() * 3.6); //Convertimos a km/h

                // The UNIApp coordinates update before queuing, whether or not createPending
                // accepts the fix.
                UNIApp.latitud = location.getLatitude();
                UNIApp.longitud = location.getLongitude();

                //Registramos el evento en la base de datos local
                mDataSource.createPending("P", location, jsonParams.toString()); //Guardamos la ubicación con un Request inicial para llevarlo al servidor


            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {

        if(location != null){

            sendLocationData(location);

        }

    }

    private void stopLocationUpdates(){
        if(googleApiClient != null && googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        locationRequest = LocationRequest.create();

        // An empty setting means two minutes (120000 ms); otherwise the value is seconds, e.g.
        // "30" gives 30000 ms.
        if(gps_send_timer.isEmpty())
            locationRequest.setInterval(2 * 60 * 1000);
        else
            locationRequest.setInterval(Integer.parseInt(gps_send_timer) * 1000);

        //Solo se actualiza si hubo un desplazamiento de al menos 10 metros
        locationRequest.setSmallestDisplacement(10);

        // Setting the fastest interval equal to the interval keeps fixes requested by other apps
        // from arriving more often than this.
        locationRequest.setFastestInterval(locationRequest.getInterval());

        // Values 0 to 3 run from least to most power use; any other value leaves LocationRequest's
        // default priority.
        int PriorityAccuracy = getSharedPreferences("user_session", MODE_PRIVATE).getInt("PriorityAccuracy", 2);

        switch (PriorityAccuracy){
            case 0: locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);break;
            case 1: locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER); break;
            case 2: locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); break;
            case 3: locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                locationRequest,
                this);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.e(TAG, "onConnectionFailed");
        // Disconnects before stopSelf, so a connection failure ends the service.
        stopLocationUpdates();
        stopSelf();

    }

    @Override
    public void onConnectionSuspended(int cause) {

        // Suspension is only logged; this callback makes no reconnect attempt.
        Log.e(TAG, "GoogleApiClient connection has been suspend");

    }

}
