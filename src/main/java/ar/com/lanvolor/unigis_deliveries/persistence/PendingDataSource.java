/*
 * Stores queued state changes in SQLite through MySQLiteHelper. open must run before any other
 * call, since every query uses the database it assigns, and close releases the helper. Each row
 * holds an id, a JSON string and a files string, and get turns a cursor row into a
 * CambioEstadoPendiente by column position. Methods that take a table name let callers target
 * other tables with the same three columns; the overloads without one default to
 * cambios_estado_pendientes.
 */
package ar.com.lanvolor.unigis_deliveries.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PendingDataSource {


    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * This order fixes the indices that get reads: 0 is the id, 1 the JSON data, 2 the files.
     */
    private String[] allColumns = {"_id",
            "json_data",
            "files"};

    public PendingDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * synchronized on this instance serializes inserts, deletes and reads from threads sharing one
     * data source.
     */
    public synchronized CambioEstadoPendiente createPending(String jsonData, String files) {
        return createPending(jsonData, files, "cambios_estado_pendientes");
    }

    public synchronized CambioEstadoPendiente createPending(String jsonData, String files, String table) {
        ContentValues values = new ContentValues();
        values.put("json_data", jsonData);
        values.put("files", files);
        // insert returns the new row id, and the row is read back so the returned object carries
        // the id SQLite assigned.
        long insertId = database.insert(table, null,
                values);
        Cursor cursor = database.query(table,
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        CambioEstadoPendiente newPending = get(cursor);
        cursor.close();
        return newPending;
    }

    public synchronized void deletePending(CambioEstadoPendiente pending) {
        long id = pending.getId();
        System.out.println("Deleted with id: " + id);
        // Only the default table is touched here; rows in other tables need their own delete.
        database.delete("cambios_estado_pendientes", "_id = " + id, null);
    }

    public synchronized List<CambioEstadoPendiente> getAllPending() {
        return getAllPending("cambios_estado_pendientes");
    }

    public synchronized List<CambioEstadoPendiente> getAllPending(String table) {
        List<CambioEstadoPendiente> comments = new ArrayList<>();

        Cursor cursor = database.query(table,
                allColumns, null, null, null, null, null);

        // With no rows, moveToFirst leaves the cursor past the end, so the loop never runs and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CambioEstadoPendiente comment = get(cursor);
            comments.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return comments;
    }

    /**
     * An unknown id leaves the cursor empty and get() throws; the cursor is closed either way.
     */
    public synchronized CambioEstadoPendiente getPending(String table, int id) {
        Cursor cursor = database.query(table,
                allColumns, "_id = " + id, null,
                null, null, null);
        CambioEstadoPendiente newPending;
        try {
            cursor.moveToFirst();
            newPending = get(cursor);
        } finally {
            cursor.close();
        }
        return newPending;
    }

    /**
     * Reads by position, so it relies on the column order in allColumns.
     */
    private CambioEstadoPendiente get(Cursor cursor) {
        final CambioEstadoPendiente pending = new CambioEstadoPendiente();
        pending.setId(cursor.getInt(0));
        pending.setData(cursor.getString(1));
        pending.setFiles(cursor.getString(2));
        return pending;
    }

    public void deleteBackup() {
        // The delete only runs when the backup table has at least one row.
        if (!checkTableNull("files_backup")) {
            database.delete("files_backup", null, null);
        }
    }

    public synchronized void deletePendingBackup(int id) {
        if (!checkTableNull("files_backup")) {
            database.delete("files_backup", "_id = " + id, null);
        }
    }


    /**
     * Clears every queued change but leaves files_backup untouched.
     */
    public void deleteAll() {
        database.delete("cambios_estado_pendientes", null, null);
    }

    /**
     * Returns true when COUNT(*) is zero, and also when the count query yields no row; any other
     * count returns false.
     */
    private boolean checkTableNull(String table) {
        boolean empty = true;
        String count = "SELECT COUNT(*) FROM " + table;
        Cursor cur = database.rawQuery(count, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                if (cur.getInt(0) == 0) {
                    empty = true;
                } else {
                    empty = false;
                }
            }
        }
        cur.close();
        return empty;
    }

}
