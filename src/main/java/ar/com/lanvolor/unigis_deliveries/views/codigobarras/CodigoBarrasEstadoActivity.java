/*
 * Shows the activity_codigo_barras_estado layout when created, after taking the extras Bundle from
 * the launching Intent.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ar.com.lanvolor.unigis_deliveries.R;

public class CodigoBarrasEstadoActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_codigo_barras_estado);
        Intent intent = getIntent();
        // getExtras returns null when the Intent carries no extras.
        Bundle extras = intent.getExtras();



    }


}
