/*
 * Shows the outcome of a barcode registration batch by taking two string lists from the launching
 * intent, "registros" for every entry and "registrosWrong" for the rejected ones. It writes a
 * count summary above a grid and passes both lists to ResultadoRegistroAdapter, which renders them
 * in the grid. The session is checked on each start, and Back returns to CodigoRegistroActivity
 * instead of just closing.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.GridView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.ResultadoRegistroAdapter;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;

import java.util.ArrayList;
import java.util.List;

public class ListadoResultadosRegistro extends Activity {

    private static final String TITLE = "Items a registrar";
    private static SharedPreferences pref;

    private ResultadoRegistroAdapter adapter;
    private GridView grid;
    /**
     * Static, so every instance of this screen shares it, and each onCreate replaces it.
     */
    private static ArrayList<String> mRegistros;
    private ArrayList<String> mRegistrosWrong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado_registro);

        // With false as the last argument, the defaults from prefs.xml are written only if they
        // were never applied before, so saved user values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        Settings.checkearURLServidor(this);

        mRegistros = new ArrayList<String>();
        mRegistrosWrong = new ArrayList<String>();
        // Missing extras leave the empty lists created above, so the counts show 0 and the adapter
        // never receives null.
        if (getIntent().getStringArrayListExtra("registros") != null)
            mRegistros = getIntent().getStringArrayListExtra("registros");
        if (getIntent().getStringArrayListExtra("registrosWrong") != null)
            mRegistrosWrong = getIntent().getStringArrayListExtra("registrosWrong");

        grid = (GridView) findViewById(R.id.listado_resultados_encontrados);

        adapter = new ResultadoRegistroAdapter(this);

        // Accepted items are derived as total minus rejected: 10 registros with 3 in
        // registrosWrong shows "Ingresados: 7 | Rechazados: 3".
        String cRegistroRights = Integer.toString(mRegistros.size() - mRegistrosWrong.size());
        String cRegistroWrongs = Integer.toString(mRegistrosWrong.size());
        TextView contador = (TextView) findViewById(R.id.textview_resumen_ing_rec);
        contador.setText("Ingresados: " + cRegistroRights + " | Rechazados: " + cRegistroWrongs);
        cargarResultados(mRegistros, mRegistrosWrong);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Comprobacion del estado de sesion
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // Runs on every start, including when the user comes back to this screen from another one.
        sessionManager.check_login();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning true below makes the inflated action bar menu visible.
        inflater.inflate(R.menu.main_action_bar, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }

        return true;
    }

    private void cargarResultados(List<String> resultados, List<String> resultadosWrong) {
        // The casts require ArrayList instances, which onCreate always provides; any other List
        // type would throw ClassCastException.
        mRegistros = (ArrayList<String>) resultados;
        mRegistrosWrong = (ArrayList<String>) resultadosWrong;
        construirVista(mRegistros, mRegistrosWrong);
    }

    private void construirVista(List<String> resultados, List<String> resultadosWrong) {
        // The adapter gets both lists and is notified before it is bound to the grid, so the grid
        // builds its cells from the loaded data.
        adapter.setItems(resultados, resultadosWrong);
        adapter.notifyDataSetChanged();
        grid.invalidateViews();
        grid.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

            // Back does not just finish this screen. It also opens CodigoRegistroActivity and
            // consumes the key by returning true. Every other key gets the default handling.
            case KeyEvent.KEYCODE_BACK:
                Intent registro = new Intent(ListadoResultadosRegistro.this, CodigoRegistroActivity.class);
                startActivity(registro);
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }
}
