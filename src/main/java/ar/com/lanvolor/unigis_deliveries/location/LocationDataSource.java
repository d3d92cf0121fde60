package ar.com.lanvolor.unigis_deliveries.location;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import ar.com.lanvolor.unigis_deliveries.persistence.MySQLiteHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single shared store of pending location uploads used by all location services. Each database
 * operation is synchronized on this one instance.
 */
class LocationDataSource {

    private SQLiteDatabase database = null;
    private MySQLiteHelper dbHelper;
    private SharedPreferences sharedPref;
    private Location lastLocation = null;
    private Date fechaUltimoEvento = null;
    private String lastSource = "";

    private static LocationDataSource instance = null; // Garantizar tener solo una instancia de esta clase.

    private String[] allColumns = { "_id", "json_data" };

    private LocationDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
        sharedPref = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    /**
     * Regresa una instancia de LocationDataSource,
     * <b>garantizando la instancia unica</b> haciendo
     * un lazy loading.
     *
     * @param context
     *  El contexto
     *
     * @return LocationDataSource
     */
    public synchronized static LocationDataSource getInstance(Context context) {

        if(instance == null){
            // The first caller's context builds the helper and preferences; contexts from later
            // callers are ignored.
            instance = new LocationDataSource(context);
        }

        return instance;
    }

    /**
     * Se encarga de inicializar la Database en caso de ser necesario.
     *
     * @throws SQLException : SQLiteException
     */
    synchronized void open() throws SQLException {

        // Reopens only when the database was never opened or has been closed, so each service can
        // call open from onCreate.
        if(database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

    }

    /**
     * Queues data and returns true, or returns false without writing. The checks run in this
     * order. Accuracy above the Accuracy preference (default 200) is rejected unless the source is
     * "G", there is no earlier fix, or the fix time is over an hour (3600000 ms) after the last
     * insert. Fixes older than the last stored fix are rejected. A "P" fix within 60 s of the last
     * insert is rejected. The same source as the previous insert within 15 s is also rejected.
     */
    synchronized boolean createPending(String source, Location location, String data) {

        boolean ignorarAccuracy = false;

        // Si tardó mas de 1 hora en enviar una nueva ubicación se ignora el accuracy() y se registra la ubicación.
        if(lastLocation == null || source.equals("G") || (location.getTime() - fechaUltimoEvento.getTime()) > 3600000)
            ignorarAccuracy = true;

        /*
        * No compararemos el accuracy() si 'lastLocation == null' debido a que :
        *
        * 1- Accuracy será muy grande
        * 2- Se perdió informacion, por lo tanto es mejor tener una ubicación
        *    cualquiera a no tener ninguna.
        * 3- Nos aseguramos que la primer ubicación guardada será la primera en
        *    enviarse al servidor cuando haya internet.
        * */

        if(!ignorarAccuracy && location.getAccuracy() > sharedPref.getLong("Accuracy", 200)){
            return false;
        }

        // Equal timestamps pass, so a repeated fix is stopped only by the time throttles below.
        if(lastLocation == null || location.getTime() >= lastLocation.getTime()) {

            if (lastLocation != null && source.equals("P")) {
                Date date = new Date();

                if (date.getTime() - fechaUltimoEvento.getTime() < 60000) {
                    return false;
                }

            }

            if(lastLocation != null && source.equals(lastSource)) {
                Date date = new Date();

                if (date.getTime() - fechaUltimoEvento.getTime() < 15000) {
                    return false;
                }

            }

            // fechaUltimoEvento records the insert's wall-clock time, not the fix time; both
            // throttles and the one-hour rule measure from it.
            fechaUltimoEvento = new Date();
            lastLocation = location;
            lastSource = source;
            ContentValues values = new ContentValues();
            values.put("json_data", data);
            database.insert("ubicaciones_pendientes", null, values);

        }else{
            return false;
        }

        return true;
    }

    synchronized void deletePending(LocationObject cep) {
        long id = cep.getId();
        System.out.println("Deleted with id: " + id);
        // Removes only the row the request was built from, matched by its _id.
        database.delete("ubicaciones_pendientes", "_id = " + id, null);
    }

    synchronized List<LocationObject> getAllPending() {

        List<LocationObject> cambios = new ArrayList<>();

        // Returns the oldest rows first by _id, at most 30 per call, so a large backlog drains
        // over several cycles.
        Cursor cursor = database.query("ubicaciones_pendientes",
                allColumns, null, null, null, null, "_id ASC", "30");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            LocationObject cep = get(cursor);
            cambios.add(cep);
            cursor.moveToNext();
        }

        List<LocationObject> r = new ArrayList<>();

        for(LocationObject p: cambios){
            r.add(p);
        }

        // Make sure to close the cursor
        cursor.close();
        return r;
    }

    /**
     * Column indexes follow allColumns: 0 is _id and 1 is json_data.
     */
    private LocationObject get(Cursor cursor) {
        LocationObject cep = new LocationObject();
        cep.setId(cursor.getInt(0));
        cep.setData(cursor.getString(1));
        return cep;
    }

}
