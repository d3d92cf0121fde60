/*
 * Drives BinActivity through its steps: pick a depot, enter or scan a bin, add orders by typing or
 * scanning, then create a higher-level order (OT) on the server. hastaElBin covers the depot step,
 * teclear answers the label dialog by typing, escanear answers the scanner request, and sButton
 * moves between steps. Assertions read toasts, views, and the server's ordenes and recursos lists.
 * Other cases swap server handlers so they return null payloads or hold a reply until the activity
 * is gone, then restore them with servidorNuevo.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BinActivityTest extends StandInTest {

	/** The device plays its notification sound (Robolectric has no media to play). */
	@Before
	public void sonidoDeNotificacion() {
		// Any data source gets an empty MediaInfo, so preparing the player does not fail.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void aNewBinGetsAHigherLevelOrderWithTheTypedOrders() throws Exception {
		login("chofer1", "1234");
		BinActivity activity = hastaElBin();
		Spinner tipos = (Spinner) activity.findViewById(R.id.spinner_tipo_orden);
		// Two order types are offered with Pallet first, which is the type the OT gets below.
		assertEquals(2, tipos.getCount());
		assertEquals("Pallet", tipos.getItemAtPosition(0).toString());
		((EditText) activity.findViewById(R.id.input_text_bin)).setText("BIN-A1");
		siguiente(activity);
		// The bin step is over once the label list is on screen.
		idleUntil(() -> activity.findViewById(R.id.list_etiquetas) != null);
		assertEquals("Bin BIN-A1 creado", ShadowToast.getTextOfLatestToast());

		// Looking up PED-4004 fills in the destination shown with the list.
		teclear("PED-4004");
		assertEquals("Belgrano 820, San Isidro", ((TextView) activity.findViewById(R.id.textDestino)).getText().toString());
		siguiente(activity);
		idleUntil(() -> activity.findViewById(R.id.textview_ot) != null);

		// Creating the OT reports its type and id 701; the rest of the text is not checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("OT Pallet 701 creada"));
		assertEquals("OT-701", ((TextView) activity.findViewById(R.id.textview_ot)).getText().toString());
		assertEquals("BIN-A1", ((TextView) activity.findViewById(R.id.textview_bin)).getText().toString());
		assertEquals("Belgrano 820, San Isidro", ((TextView) activity.findViewById(R.id.textview_destino)).getText().toString());
		ListView resultado = (ListView) activity.findViewById(R.id.listado_resultado_bin);
		assertEquals(1, resultado.getCount());
		assertEquals("PED-4004", resultado.getItemAtPosition(0));
		// On the server, OT 701 lists order 4004, and the bin's resource now points at OT 701.
		JsonObject orden = elemento("ordenes", "IdOrden", 701);
		assertEquals("[4004]", orden.get("Pedidos").toString());
		assertEquals(701, elemento("recursos", "IdRecurso", orden.get("IdRecurso").getAsLong()).get("IdOrden").getAsLong());

		Button boton = (Button) activity.findViewById(R.id.sButton);
		// After the OT the button offers a new bin; pressing it goes back to the bin input and to
		// Siguiente.
		assertEquals("Nuevo", boton.getText().toString());
		siguiente(activity);
		idleUntil(() -> activity.findViewById(R.id.input_text_bin) != null);
		assertEquals("Siguiente", boton.getText().toString());
	}

	@Test
	public void scannedBinAndOrderTakeTheTypedPath() {
		login("chofer1", "1234");
		BinActivity activity = hastaElBin();
		// Scanning path: the add button asks for a scan, which is answered with BIN-B2.
		activity.findViewById(R.id.button_agregar_bin).performClick();
		escanear(activity, "BIN-B2");
		idleUntil(() -> activity.findViewById(R.id.list_etiquetas) != null);
		assertEquals("Bin BIN-B2 creado", ShadowToast.getTextOfLatestToast());

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// The typing dialog that opens with the labels is cancelled so that the scan button can be
		// used instead.
		dialogo.cancel();
		activity.findViewById(R.id.button_scan_nueva_etiqueta).performClick();
		escanear(activity, "PED-4005");
		// The lookup has finished once a new dialog replaces the old one.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialogo);
		ListView etiquetas = (ListView) activity.findViewById(R.id.list_etiquetas);
		assertEquals(1, etiquetas.getCount());
		assertEquals("PED-4005", etiquetas.getAdapter().getItem(0));

		activity.findViewById(R.id.button_scan_nueva_etiqueta).performClick();
		// Scanning the same order again is refused, and the list stays at one row.
		escanear(activity, "PED-4005");
		assertEquals("El pedido ya fue escaneado", ShadowToast.getTextOfLatestToast());
		assertEquals(1, etiquetas.getCount());

		// Its row deleted, the order is no longer sent.
		etiquetas.measure(0, 0);
		// Without measure and layout the ListView has no child rows, and getChildAt(0) would be
		// null.
		etiquetas.layout(0, 0, 1000, 1000);
		etiquetas.getChildAt(0).findViewById(R.id.btn_eliminar_codigo_row).performClick();
		// Deleting asks for confirmation, given with the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> etiquetas.getCount() == 0);
		siguiente(activity);
		// With no orders left, Siguiente only shows a toast; just its ending is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("n Pedido"));
	}

	@Test
	public void anExistingBinKeepsItsOrdersAndOnlyTakesFreeOrdersForItsDestination() throws Exception {
		login("chofer1", "1234");
		BinActivity activity = hastaElBin();
		siguiente(activity);
		// Siguiente with the bin field still empty.
		assertEquals("Debe ingresar un Bin", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.input_text_bin)).setText("BIN-900");
		siguiente(activity);
		idleUntil(() -> activity.findViewById(R.id.list_etiquetas) != null);
		assertEquals("Bin BIN-900 encontrado", ShadowToast.getTextOfLatestToast());
		ListView etiquetas = (ListView) activity.findViewById(R.id.list_etiquetas);
		// BIN-900 already holds one order, and its destination comes from the server.
		assertEquals(1, etiquetas.getCount());
		assertEquals("Av. San Martín 1450, Florida", ((TextView) activity.findViewById(R.id.textDestino)).getText().toString());

		siguiente(activity);
		// Siguiente without a newly added order is refused.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("n Pedido nuevo"));
		// Three lookups: an unknown reference, an order with another destination, and PED-4003,
		// the only one added, which makes two rows.
		teclear("PED-9999");
		assertEquals("No se encontró un Pedido con esa Referencia", ShadowToast.getTextOfLatestToast());
		teclear("PED-4006");
		assertEquals("El pedido tiene otro destino", ShadowToast.getTextOfLatestToast());
		teclear("PED-4003");
		assertEquals(2, etiquetas.getCount());
		siguiente(activity);
		idleUntil(() -> activity.findViewById(R.id.textview_ot) != null);

		assertEquals("OT-700", ((TextView) activity.findViewById(R.id.textview_ot)).getText().toString());
		ListView resultado = (ListView) activity.findViewById(R.id.listado_resultado_bin);
		// The existing OT 700 keeps order 4001 and gains 4003, in that order both on screen and on
		// the server.
		assertEquals("PED-4001", resultado.getItemAtPosition(0));
		assertEquals("PED-4003", resultado.getItemAtPosition(1));
		assertEquals("[4001,4003]", elemento("ordenes", "IdOrden", 700).get("Pedidos").toString());
	}

	@Test
	public void aLookupWithoutConnectionSaysSoAndAsksAgain() throws Exception {
		login("chofer1", "1234");
		BinActivity activity = hastaElBin();
		((EditText) activity.findViewById(R.id.input_text_bin)).setText("BIN-D4");
		siguiente(activity);
		idleUntil(() -> activity.findViewById(R.id.list_etiquetas) != null);
		// The server becomes unreachable only after the bin is open, so it is the order lookup
		// that fails.
		servidorInalcanzable();
		teclear("PED-4004");
		assertEquals("No se pudo conectar con el servidor - Intente más tarde.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repliesWithoutTheirPayloadShowAnError() throws Exception {
		login("chofer1", "1234");
		BinActivity activity = hastaElBin();
		try {
			// reemplazar returns the handler it replaced, which is kept to restore below; JsonNull
			// makes a reply without its payload.
			StandInServer.Metodo recurso = server.reemplazar("obtenerRecurso", (cuerpo, usuario) -> JsonNull.INSTANCE);
			((EditText) activity.findViewById(R.id.input_text_bin)).setText("BIN-C3");
			siguiente(activity);
			// The button being enabled again marks the failed request as done.
			idleUntil(() -> activity.findViewById(R.id.sButton).isEnabled());
			assertEquals("Error en el Servidor al obtener/crear el BIN", ShadowToast.getTextOfLatestToast());

			// With the original handler back, the same Siguiente now opens the bin.
			server.reemplazar("obtenerRecurso", recurso);
			siguiente(activity);
			idleUntil(() -> activity.findViewById(R.id.list_etiquetas) != null);
			teclear("PED-4004");
			server.reemplazar("CrearOrdenNivelSuperior", (cuerpo, usuario) -> JsonNull.INSTANCE);
			siguiente(activity);
			idleUntil(() -> activity.findViewById(R.id.sButton).isEnabled());
			assertEquals("Error en el Servidor al crear la OT", ShadowToast.getTextOfLatestToast());
		} finally {
			// Placed in finally so the server is reset even when an assertion fails.
			servidorNuevo();
		}
	}

	@Test
	public void leavingBeforeTheDepotsArriveIsNoCrash() throws Exception {
		login("chofer1", "1234");
		CountDownLatch salida = new CountDownLatch(1);
		StandInServer.Metodo[] depositos = new StandInServer.Metodo[1];
		// The new handler blocks on the latch and then delegates to the original that reemplazar
		// returned into depositos[0]. The array lets the lambda read a value assigned after the
		// lambda is built.
		depositos[0] = server.reemplazar("obtenerDepositos", (cuerpo, usuario) -> {
			try { salida.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
			return depositos[0].atender(cuerpo, usuario);
		});
		try {
			ActivityController<BinActivity> bin = Robolectric.buildActivity(BinActivity.class).setup();
			Spinner lista = (Spinner) bin.get().findViewById(R.id.spinner_selection_deposito);
			// The activity is destroyed while the depot request is still being held.
			bin.pause().stop().destroy();
			salida.countDown();
			// The reply is then released, and waiting for the spinner's two entries shows it was
			// delivered without a crash.
			idleUntil(() -> lista.getCount() == 2);
		} finally {
			// Released again in case an assertion failed before the first countDown, so the
			// handler does not stay blocked.
			salida.countDown();
			servidorNuevo();
		}
	}

	/** Opens the bin scanner as the main menu does and passes the depot step with the first depot. */
	private static BinActivity hastaElBin() {
		BinActivity activity = Robolectric.buildActivity(BinActivity.class).setup().get();
		Spinner depositos = (Spinner) activity.findViewById(R.id.spinner_selection_deposito);
		// Depots load asynchronously; two are expected, with Depósito Central selected.
		idleUntil(() -> depositos.getCount() == 2);
		assertEquals("Depósito Central", depositos.getSelectedItem().toString());
		siguiente(activity);
		// The depot step is over when the order-type spinner exists and has entries.
		idleUntil(() -> activity.findViewById(R.id.spinner_tipo_orden) != null
				&& ((Spinner) activity.findViewById(R.id.spinner_tipo_orden)).getCount() > 0);
		return activity;
	}

	private static void siguiente(BinActivity activity) {
		activity.findViewById(R.id.sButton).performClick();
	}

	/** Types the code in the open label dialog a character at a time, taps "Agregar" and waits until the lookup has reopened it. */
	private static void teclear(String codigo) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText the code is typed into.
		EditText campo = (EditText) shadowOf(dialogo).getView();
		// Appended one character at a time, as keystrokes would arrive.
		for (char c : codigo.toCharArray()) campo.append(String.valueOf(c));
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialogo);
	}

	/** Plays the scanner app: answers the scan the screen asked for with that code. */
	private static void escanear(BinActivity activity, String codigo) {
		// Takes the activity's pending startActivityForResult request, which must use the ZXing
		// scan action.
		Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", pedido.getAction());
		// Answers that request with RESULT_OK and the code in SCAN_RESULT.
		shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
	}

	private static JsonObject elemento(String lista, String clave, long id) {
		// Linear search over one of the server's lists; returns null when no element has that id.
		for (JsonElement e : server.datos.getAsJsonArray(lista))
			if (e.getAsJsonObject().get(clave).getAsLong() == id) return e.getAsJsonObject();
		return null;
	}
}
