/*
 * Covers the barcode module's identify flow from both entry paths. A label is typed into the label
 * field or returned as a fake scanner result, the module starts the identification result screen,
 * and the test builds that screen from the started intent. identificar waits for the lookup reply
 * before the list is read. fila joins a row's four text fields with single spaces, so each row can
 * be checked as one string.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IdentificacionResultadoActivityTest extends StandInTest {

	@Test
	public void aTypedOrScannedLabelListsTheOrdersThatHoldIt() {
		login("chofer1", "1234");
		CodigoBarrasActivity modulo = Robolectric.buildActivity(CodigoBarrasActivity.class).setup().get();
		((EditText) modulo.findViewById(R.id.codigo_barras_etiqueta)).setText("PAL-0001");
		modulo.findViewById(R.id.codigo_barras_identificar).performClick();
		// Taking the started intent here removes it from the queue, so the next call after the
		// scan sees only the second launch.
		ListView lista = identificar(shadowOf(modulo).getNextStartedActivity());
		assertEquals("PD-50021 Supermercado El Sol Av. Maipú 2300 Olivos", fila(lista, 0));
		assertEquals("PD-50022 Despensa Martínez Av. Santa Fe 1650 Martínez", fila(lista, 1));

		modulo.findViewById(R.id.codigo_barras_escanear).performClick();
		// The scanner intent is handed back with RESULT_OK and a SCAN_RESULT extra, the shape a
		// scanner app returns.
		Intent scan = shadowOf(modulo).getNextStartedActivityForResult().intent;
		shadowOf(modulo).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ETQ-50031-1"));
		lista = identificar(shadowOf(modulo).getNextStartedActivity());
		// A single order's label yields one row, unlike the pallet label above, which matched two
		// orders.
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("PD-50031 Distribuidora Los Andes Colectora Panamericana 3100 Munro", fila(lista, 0));
	}

	/** Opens the result screen with the intent the barcode module started and waits for buscarEtiqueta's reply. */
	private static ListView identificar(Intent intent) {
		IdentificacionResultadoActivity resultado = Robolectric.buildActivity(IdentificacionResultadoActivity.class, intent).setup().get();
		ListView lista = resultado.findViewById(R.id.list_identificados_main);
		// Waiting for a non-null adapter is how the reply is detected; idleUntil keeps running
		// queued work until the condition holds.
		idleUntil(() -> lista.getAdapter() != null);
		return lista;
	}

	private static String fila(ListView lista, int posicion) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the fields read
		// belong to that position alone.
		View v = lista.getAdapter().getView(posicion, null, lista);
		return ((TextView) v.findViewById(R.id.item_identificacion_referencia)).getText() + " "
				+ ((TextView) v.findViewById(R.id.item_identificacion_descripcion)).getText() + " "
				+ ((TextView) v.findViewById(R.id.item_identificacion_direccion)).getText() + " "
				+ ((TextView) v.findViewById(R.id.item_identificacion_localidad)).getText();
	}
}
