/*
 * Lets the user edit an observation for a status change and returns it to the caller as the
 * "Observacion" extra with RESULT_OK. The text starts from an app-wide default, and the login
 * check runs on every start.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

public class ObservacionCambioEstado extends Activity {

    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observacion_cambio_estado);
        et = (EditText) findViewById(R.id.cambio_estado_text);
        String observacion_default =  UNIApp.get_observacion_cambio_estado();
        // Literal backslash-n sequences in the stored default become real line breaks.
        observacion_default = observacion_default.replace("\\n",System.getProperty("line.separator"));
        et.setText(observacion_default);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this) ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionManager sm = new SessionManager(getApplicationContext());
        // Runs on every start, including a return to this screen, not just on creation.
        sm.check_login();
    }

    public void on_click_borrar(View v){
        et.setText("");
    }

    /**
     * Returns whatever text is in the field, including an empty string after on_click_borrar.
     */
    public void on_click_continuar(View v){
        String observacion = "";
        String t = et.getText().toString();
        if (t!=null){
          observacion = t;
        }
        Intent data = new Intent();
        data.putExtra("Observacion", observacion);
        setResult(RESULT_OK, data);
        finish();
    }

}
