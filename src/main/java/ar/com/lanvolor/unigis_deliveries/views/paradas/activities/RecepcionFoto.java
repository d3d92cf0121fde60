package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import ar.com.lanvolor.unigis_deliveries.R;

/**
 * Muestra la foto recién tomada (extra "PhotoPath"). Devuelve 100 para aceptarla y 200 para volver a la cámara.
 * Con el extra "AgregarOtra" ofrece además tomar una foto más.
 */
public class RecepcionFoto extends Activity {
    static final int CODE_CONTINUE = 100;
    static final int CODE_REPEAT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recepcion_foto);

        String path = getIntent().getStringExtra("PhotoPath");
        ImageView foto = (ImageView) findViewById(R.id.recepcion_foto_imagen);
        if (path != null) {
            foto.setImageBitmap(BitmapFactory.decodeFile(path, opcionesEscaladas(path)));
        }

        if (getIntent().getBooleanExtra("AgregarOtra", false)) {
            findViewById(R.id.recepcion_foto_agregar_otra).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reduce la imagen en potencias de 2 hasta que entre en la pantalla.
     */
    private BitmapFactory.Options opcionesEscaladas(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int escala = 1;
        while (max > 0 && Math.max(options.outWidth, options.outHeight) / (escala * 2) >= max) {
            escala *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = escala;
        return options;
    }

    public void aceptar(View v) {
        setResult(CODE_CONTINUE);
        finish();
    }

    public void repetir(View v) {
        setResult(CODE_REPEAT);
        finish();
    }

    /** La foto ya quedó guardada por quien llama; 200 abre la cámara sin contarla. */
    public void agregarOtra(View v) {
        setResult(CODE_REPEAT);
        finish();
    }
}
