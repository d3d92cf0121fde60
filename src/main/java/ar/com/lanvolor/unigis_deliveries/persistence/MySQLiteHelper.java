package ar.com.lanvolor.unigis_deliveries.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: pending state changes, file backups and pending locations. _id is
 * the rowid, so insert() returns it.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "unigis.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLAS = {"cambios_estado_pendientes", "files_backup", "ubicaciones_pendientes"};

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cambios_estado_pendientes (_id INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT, files TEXT)");
        db.execSQL("CREATE TABLE files_backup (_id INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT, files TEXT)");
        db.execSQL("CREATE TABLE ubicaciones_pendientes (_id INTEGER PRIMARY KEY AUTOINCREMENT, json_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String tabla : TABLAS) db.execSQL("DROP TABLE IF EXISTS " + tabla);
        onCreate(db);
    }
}
