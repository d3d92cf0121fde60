/*
 * Collects a home reference and a client reference and forwards them, with the coordinates this
 * screen was started with, to ListadoDomicilios.
 */
package ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;

public class GeoFormularioActivity extends Activity {
    private EditText refDomicilioView;
    private EditText refClienteView;
    /**
     * Set from the launching intent's extras; they stay 0.0 when there are no extras or a key is
     * missing.
     */
    private double longitud;
    private double latitud;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_formulario);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            longitud = extras.getDouble("longitud");
            latitud = extras.getDouble("latitud");
        }

        refDomicilioView = (EditText) findViewById(R.id.refDomicilioExternoTxt);
        refClienteView = (EditText) findViewById(R.id.refClienteExternaTxt);



    }

    /***
     * Lanza un 'Intent' para el activity 'ListadoDomicilios' con
     * los campos editable del formulario.
     */
    public void registrarUbicacion(View v){

        // Stops only when both fields are empty; one filled field is enough, and the empty one is
        // sent as an empty string.
        if(TextUtils.isEmpty(refDomicilioView.getText()) && TextUtils.isEmpty(refClienteView.getText())) {
            Toast.makeText(getApplicationContext(),"Los campos estan vacíos", Toast.LENGTH_SHORT).show();
        } else{
            Intent i = new Intent(this, ListadoDomicilios.class);
            i.putExtra("refDomicilio", refDomicilioView.getText().toString());
            i.putExtra("refCliente", refClienteView.getText().toString());
            // The coordinates pass through unchanged so the list screen can save them on the
            // chosen address.
            i.putExtra("longitud", longitud);
            i.putExtra("latitud", latitud);
            startActivity(i);
        }
    }
}
