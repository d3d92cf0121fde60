package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

/**
 * Entrada del módulo de código de barras: registrar etiquetas o identificar una etiqueta.
 */
public class CodigoBarrasActivity extends Activity {

	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	static final int REQ_SCAN = 0;

	private EditText etiquetaView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codigo_barras);
		etiquetaView = (EditText) findViewById(R.id.codigo_barras_etiqueta);
	}

	public void registrar(View v) {
		startActivity(new Intent(this, CodigoRegistroActivity.class));
	}

	public void identificar(View v) {
		String etiqueta = etiquetaView.getText().toString().trim();
		if (etiqueta.isEmpty()) {
			Toast.makeText(this, "Ingrese una etiqueta", Toast.LENGTH_SHORT).show();
		} else {
			abrirIdentificacion(etiqueta);
		}
	}

	public void escanear(View v) {
		try {
			startActivityForResult(new Intent(ACTION_SCAN), REQ_SCAN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No se encontró un lector de códigos de barras", Toast.LENGTH_LONG).show();
		}
	}

	private void abrirIdentificacion(String etiqueta) {
		Intent i = new Intent(this, IdentificacionResultadoActivity.class);
		i.putExtra("contents", etiqueta);
		startActivity(i);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
			abrirIdentificacion(intent.getStringExtra("SCAN_RESULT"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		menu.findItem(R.id.action_bar_refresh).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHelper.handleOnItemSelected(item, this);
	}
}
