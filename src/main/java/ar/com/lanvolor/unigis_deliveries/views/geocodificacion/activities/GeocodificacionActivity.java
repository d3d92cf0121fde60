/*
 * Shows the device's current position on every resume and opens GeoFormularioActivity with it.
 * mostrarPosicion calls obtenerPosicion, which clears latitud and longitud and then fills them
 * from the first source that has a value; a null latitud is how the rest of the class knows no
 * source had one. abrirFormulario runs the same lookup again before launching, so the extras carry
 * the position as of the tap, not as of the last resume.
 */
package ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

/**
 * Entrada del módulo de geocodificación: muestra la posición actual y abre el formulario con ella.
 */
public class GeocodificacionActivity extends Activity {
    private TextView posicionView;
    /**
     * Null means no source produced a position. Every branch that sets it also sets longitud, so
     * longitud is null exactly when this is.
     */
    private Double latitud;
    private Double longitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geocodificacion);
        posicionView = (TextView) findViewById(R.id.geocodificacion_posicion);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the text is refreshed when the user comes
        // back to this screen.
        mostrarPosicion();
    }

    private void mostrarPosicion() {
        obtenerPosicion();
        if (latitud == null) {
            posicionView.setText("Ubicación no disponible");
        } else {
            posicionView.setText("Latitud: " + latitud + "\nLongitud: " + longitud);
        }
    }

    /**
     * Orden: última posición del servicio, última conocida del dispositivo, la guardada en preferencias.
     */
    private void obtenerPosicion() {
        // Cleared first so that a position from an earlier call does not survive when every source
        // fails this time.
        latitud = null;
        longitud = null;
        // Only the exact pair (0, 0) counts as empty, because the test uses OR. For example,
        // latitude 0 with longitude -58.4 is still taken from the service.
        if (UNIApp.latitud != 0 || UNIApp.longitud != 0) {
            latitud = UNIApp.latitud;
            longitud = UNIApp.longitud;
            return;
        }
        Location lugar = new Utils().getLastKnownLocation();
        if (lugar != null) {
            latitud = lugar.getLatitude();
            longitud = lugar.getLongitude();
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
        try {
            // Both values are parsed before either field is assigned. If the latitude parses but
            // the longitude does not, both fields stay null.
            double lat = Double.parseDouble(sharedPref.getString(Constants.KEY_GPS_LATITUD, ""));
            double lon = Double.parseDouble(sharedPref.getString(Constants.KEY_GPS_LONGITUD, ""));
            latitud = lat;
            longitud = lon;
        } catch (NumberFormatException e) {
            // Sin posición guardada.
        }
    }

    public void abrirFormulario(View v) {
        mostrarPosicion();
        if (latitud == null) {
            Toast.makeText(this, "Ubicación no disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, GeoFormularioActivity.class);
        // The values are unboxed, so the form receives primitive doubles under "latitud" and
        // "longitud".
        i.putExtra("latitud", latitud.doubleValue());
        i.putExtra("longitud", longitud.doubleValue());
        startActivity(i);
    }
}
