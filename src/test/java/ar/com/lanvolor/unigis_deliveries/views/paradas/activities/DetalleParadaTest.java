/*
 * Robolectric tests of the stop detail screen, run against a test server whose data tree
 * server.datos is shared and edited in place, so a test that changes configuration puts it back in
 * a finally block. Each test logs in as chofer1 and opens DetalleParada, either from one of trip
 * 1001's rows or from a hand-built intent. It then reads the screen's views or drives its dialogs,
 * waiting with idleUntil wherever the screen answers only after a request. The helper parada looks
 * up the server's own copy of a stop, so a saved change can be checked on the server side.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DetalleParadaTest extends StandInTest {

	@Test
	public void showsTheStopsConfiguredMeasuresAndTimeWindows() throws Exception {
		// Only weight and packages are configured, so the volume view must be hidden while the
		// weight view stays visible.
		server.datos.getAsJsonObject("configuracion").addProperty("CamposDetalleParada", "peso,bultos");
		try {
			login("chofer1", "1234");
			DetalleParada activity = detalle(1);

			assertEquals("PD-50012", texto(activity, R.id.parada_list_row_referencia));
			assertEquals("Kiosco La Esquina", texto(activity, R.id.parada_list_row_descripcion));
			assertEquals("Av. Belgrano 850, CABA", texto(activity, R.id.parada_list_row_direccion));
			assertEquals("42.5 kg", texto(activity, R.id.detalle_parada_text_peso));
			assertEquals("4", texto(activity, R.id.detalle_parada_text_bultos));
			assertEquals(View.GONE, activity.findViewById(R.id.detalle_parada_text_volumen).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_parada_text_peso).getVisibility());
			// The leading space is part of the rendered text; two time windows are joined by " -
			// ".
			assertEquals(" 09:00 a 13:00 - 16:00 a 20:00", texto(activity, R.id.parada_franja_horaria));
			assertEquals("8250", texto(activity, R.id.detalle_parada_text_importe));
			assertEquals("Tocar timbre del local", texto(activity, R.id.detalle_parada_observaciones_text));
		} finally {
			// Restores the four-field list so later tests reading the shared configuration see the
			// full set.
			server.datos.getAsJsonObject("configuracion").addProperty("CamposDetalleParada", "peso,volumen,pallets,bultos");
		}
	}

	@Test
	public void callDialsTheStopsPhoneOrOffersAChoiceAmongItsPhones() {
		login("chofer1", "1234");
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is marked ready before any call is tried; the assertions below expect a dial
		// intent.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);

		// Row 0's stop has one phone, so actionLlamar dials it directly; row 2's stop has two, so
		// a chooser of two items appears and item 1 dials the second number.
		DetalleParada unTelefono = detalle(0);
		unTelefono.actionLlamar(null);
		Intent llamar = shadowOf(unTelefono).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, llamar.getAction());
		assertEquals("tel:01143215678", llamar.getDataString());

		DetalleParada dosTelefonos = detalle(2);
		dosTelefonos.actionLlamar(null);
		AlertDialog elegir = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, elegir.getListView().getCount());
		shadowOf(elegir).clickOnItem(1);
		assertEquals("tel:1159876543", shadowOf(dosTelefonos).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePaymentFormChangeIsStoredOrRefusedWithTheServicesMessage() throws Exception {
		login("chofer1", "1234");
		DetalleParada activity = detalle(2);
		TextView formaDePago = (TextView) activity.findViewById(R.id.parada_list_row_varchar1);

		// The tap opens a single-choice dialog; item 1 is expected to be "Tarjeta", and the
		// positive button sends the change, whose toast only appears after the request answers.
		formaDePago.performClick();
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialogo).clickOnItem(1);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Forma de pago cambiada exitosamente".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Tarjeta", formaDePago.getText().toString());
		// The server's copy of stop 50013 must hold the new form, not just the label on screen.
		assertEquals("Tarjeta", parada(50013).get("Varchar1").getAsString());

		// The service no longer takes a form the app still lists.
		JsonArray formas = server.datos.getAsJsonObject("configuracion").getAsJsonArray("formas_de_pago");
		// Index 2 is the form the dialog still shows at position 2, "Transferencia" in the
		// expected toast; because the change is refused, the stored value stays "Tarjeta".
		JsonElement quitada = formas.remove(2);
		try {
			formaDePago.performClick();
			dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			shadowOf(dialogo).clickOnItem(2);
			dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> "Forma de pago inválida: Transferencia".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Tarjeta", parada(50013).get("Varchar1").getAsString());
		} finally {
			// Puts the removed form back so the shared configuration lists it again for later
			// tests.
			formas.add(quitada);
		}

		// With the service out of reach the failure is said too.
		servidorInalcanzable();
		formaDePago.performClick();
		dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialogo).clickOnItem(0);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Error - No pudo cambiar la forma de pago.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A stop with no locality still shows its address. */
	@Test
	public void aStopWithoutLocalityShowsItsAddress() throws Exception {
		login("chofer1", "1234");
		Parada p = paradaDelServicio(50012);
		// With an empty locality the ", CABA" suffix must go: "Av. Belgrano 850, CABA" shows as
		// "Av. Belgrano 850".
		p.setLocalidad("");
		// The intent carries the edited Parada directly, because opening it from the list would
		// supply the server's copy with its locality intact.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalleParada.class).putExtra("Parada", p);
		assertEquals("Av. Belgrano 850", texto(Robolectric.buildActivity(DetalleParada.class, i).setup().get(), R.id.parada_list_row_direccion));
	}

	/** Opens the detail of the stop at that row of trip 1001's list, as the list does. */
	private static DetalleParada detalle(int fila) {
		return Robolectric.buildActivity(DetalleParada.class, tocarParadaDelViaje1001(fila)).setup().get();
	}

	private static String texto(DetalleParada a, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Scans every trip's Paradas for the id and returns the live Gson object inside server.datos,
	 * so edits to it change the server's data; returns null when no stop has that id.
	 */
	private static JsonObject parada(int idParada) {
		for (JsonElement v : server.datos.getAsJsonArray("viajes"))
			for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
				if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject();
		return null;
	}
}
