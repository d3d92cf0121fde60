/*
 * Lists the pending backed-up files as decoded images and lets the user send them all at once.
 * onCreate creates one BackupRequestService and gives it to both this activity and its list
 * adapter. obtener_archivos reads every file the service reports, decodes each to a bitmap and
 * hands the id/bitmap pairs to construirVista, which replaces the adapter's items. The same reload
 * runs after a confirmed send-all and from the action bar refresh item.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.BackupRequestService;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ParadasArchivosPendientes extends Activity {
    private static final String TITLE = "Archivos Pendientes";
    private ListView list;
    private ParadasArchivosPendientesDetalle adapter;
    private int idParada;
    private View mContentForm;
    private View mLoadingForm;
    /**
     * Passed to the adapter in onCreate, so the adapter and this activity use the same service
     * instance.
     */
    BackupRequestService mDataSource;

    /**
     * Each pair holds the id the service gives a file and that file's decoded image.
     */
    List<Pair<Integer, Bitmap>> pending = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivos_parada);

        mDataSource = new BackupRequestService();

        // The third argument is false, so default preference values are written without
        // overwriting values the user already set, before the server URL is checked.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        Settings.checkearURLServidor(this);

        idParada = getIntent().getIntExtra("idParada", 0);

        this.mLoadingForm   = findViewById(R.id.viajes_grid_loading_form);
        this.mContentForm   = findViewById(R.id.viajes_grid_content_form);

        this.list = (ListView)findViewById(R.id.listado_archivos);

        this.adapter = new ParadasArchivosPendientesDetalle(this, getApplicationContext(), mDataSource);

        this.list.setAdapter(this.adapter);

        obtener_archivos();

        Button    bEnviar = (Button)findViewById(R.id.bEnviarTodos);

        bEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ParadasArchivosPendientes.this);

                confirmDialog.setMessage("¿Desea envíar todos los archivos?")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Enviar archivos
                                mDataSource.enviarTodos();
                                // Reloads right after the send call, so the list shows whatever
                                // getAllFiles reports at that moment.
                                obtener_archivos();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // Only the refresh item is handled here; every other item goes to MenuHelper, and its
        // result is returned.
        if (item.getItemId() == R.id.action_bar_refresh) {
            // Refresh
            obtener_archivos();
            res = true;
        }
        else
            res = MenuHelper.handleOnItemSelected(item, this);

        return res;
    }

    public void obtener_archivos () {
        try {
            // Starts from a new empty list on each call, so repeated reloads do not accumulate
            // duplicates.
            pending = new ArrayList<>();

            for (Pair<Integer, File> file : mDataSource.getAllFiles(getApplicationContext())) {
                // try-with-resources closes each stream after decoding; a file that cannot be
                // opened is logged and skipped while the loop continues with the rest.
                try (FileInputStream in = new FileInputStream(file.second)) {
                    Bitmap bitmap;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Requests 32-bit ARGB pixels; decodeStream returns null for data it cannot
                    // decode, and that null is still added with the file's id.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(in, null, options);

                    pending.add(new Pair<>(file.first, bitmap));
                }
                catch (FileNotFoundException e) {
                    Log.e("Error", e.getMessage());
                }
            }

            // Reached only when the loop completes; any other exception goes to the outer catch
            // and leaves the adapter showing its previous items.
            construirVista(pending);
        }
        catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        new SessionManager(getApplicationContext()).check_login();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_action_bar, menu);

        // getActionBar exists only from Honeycomb (API 11), so older devices keep the default
        // title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setTitle(TITLE);

        return true;
    }

    private void construirVista(List<Pair<Integer, Bitmap>> archivos) {
        // The adapter's list is replaced in place, and notifyDataSetChanged makes the ListView
        // redraw; without it the rows shown would not change.
        this.adapter.mItems.clear();
        this.adapter.mItems.addAll(archivos);
        this.adapter.notifyDataSetChanged();
    }
}
