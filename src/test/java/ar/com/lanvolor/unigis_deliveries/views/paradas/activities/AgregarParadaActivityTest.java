/*
 * Tests the add-stop screen. It is reached from the stop list's options menu, completar fills its
 * form, its fields are checked, and a valid stop is sent as an agregarParada request. One test
 * follows the full round trip from the list's menu item to the new third row after the result is
 * handed back. The others open the screen directly with a trip id and cover the order of the
 * validation messages, a trip the service refuses (9999), and the spinner's stop type in the
 * request body. Every test logs in first.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgregarParadaActivityTest extends StandInTest {

	@Test
	public void theNewStopIsSentFromTheListsMenuAndShowsInTheList() {
		login("chofer1", "1234");
		ListadoParadas lista = abrirLista();
		// The list loads asynchronously; trip 1002 starts with two stops, matching the
		// cantidad_paradas extra.
		idleUntil(() -> referenciasDeParadas(lista).size() == 2);
		// The menu is built by hand through onCreateOptionsMenu to check that the add item is
		// shown before it is clicked.
		RoboMenu menu = new RoboMenu(lista);
		lista.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_agregar_parada).isVisible());

		shadowOf(lista).clickMenuItem(R.id.action_agregar_parada);
		// The add screen is started for a result; the same intent is used later to hand RESULT_OK
		// back to the list.
		Intent agregar = shadowOf(lista).getNextStartedActivityForResult().intent;
		AgregarParadaActivity activity = Robolectric.buildActivity(AgregarParadaActivity.class, agregar).setup().get();
		// The position is set on UNIApp's static fields before sending.
		UNIApp.latitud = -34.5;
		UNIApp.longitud = -58.5;
		completar(activity, "PD-NUEVA", "Panadería Sol", "Av. Libertador 100", "12.5", "3", "0.4", "compras@sol.com.ar");
		activity.action_agregar_parada(null);
		// Sending is asynchronous and the screen finishes only on a successful reply, with the OK
		// toast and RESULT_OK.
		idleUntil(activity::isFinishing);
		assertEquals("Operación OK", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Handing RESULT_OK back makes the list reload, and the new stop is expected last, at
		// index 2 of three.
		shadowOf(lista).receiveResult(agregar, Activity.RESULT_OK, null);
		idleUntil(() -> referenciasDeParadas(lista).size() == 3);
		assertEquals("PD-NUEVA", referenciasDeParadas(lista).get(2));
	}

	@Test
	public void weightPackagesVolumeAndEmailAreCheckedInThatOrderBeforeSending() {
		login("chofer1", "1234");
		AgregarParadaActivity activity = Robolectric.buildActivity(AgregarParadaActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AgregarParadaActivity.class).putExtra("IdViaje", 1003)).setup().get();

		// Each row holds weight, packages, volume, e-mail and the expected toast. The rows break
		// the fields one at a time from the front, so a message matches only if earlier fields are
		// checked first. Row one has every field bad but must name the weight. Row two shows that
		// "2,5", with a comma, is not a valid weight even when the rest is fine.
		String[][] casos = {
				{"", "x", "x", "mal", "El campo peso es incompleto/No válido"},
				{"2,5", "1", "1", "", "El campo peso es incompleto/No válido"},
				{"2.5", "", "x", "mal", "El campo bultos es incompleto/No válido"},
				{"2.5", "1", "", "mal", "El campo volumen es incompleto/No válido"},
				{"2.5", "1", "0.1", "sin-arroba", "E-Mail no válido"}};
		for (String[] c : casos) {
			completar(activity, "PD-X", "X", "Calle 1", c[0], c[1], c[2], c[3]);
			activity.action_agregar_parada(null);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the invalid rows sent anything that closed the screen.
		assertFalse(activity.isFinishing());

		// A blank e-mail is allowed.
		completar(activity, "PD-X", "X", "Calle 1", "2.5", "1", "0.1", "");
		// With every field valid and a blank e-mail, the stop is sent and the screen closes on the
		// reply.
		activity.action_agregar_parada(null);
		idleUntil(activity::isFinishing);
	}

	@Test
	public void aStopTheServiceRefusesKeepsTheScreenOpen() {
		login("chofer1", "1234");
		AgregarParadaActivity activity = Robolectric.buildActivity(AgregarParadaActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AgregarParadaActivity.class).putExtra("IdViaje", 9999)).setup().get();
		completar(activity, "PD-X", "X", "Calle 1", "2.5", "1", "0.1", "");
		activity.action_agregar_parada(null);
		// Waits for either outcome so the test cannot hang, then requires that the screen stayed
		// open.
		idleUntil(() -> activity.isFinishing() || "Operación no concretada".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theChosenStopTypeIsSent() throws Exception {
		login("chofer1", "1234");
		AgregarParadaActivity activity = Robolectric.buildActivity(AgregarParadaActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AgregarParadaActivity.class).putExtra("IdViaje", 1003)).setup().get();
		((Spinner) activity.findViewById(R.id.agregar_parada_tipo_parada)).setSelection(1); // "Retiro"
		// A one-element array lets the listener lambda hand the body back to the test.
		String[] cuerpo = new String[1];
		RequestQueue.RequestFinishedListener<Object> escucha = r -> {
			try {
				// Only the agregarParada request's body is kept; other requests finishing on the
				// same queue are ignored.
				if (r.getUrl().endsWith("agregarParada")) cuerpo[0] = new String(r.getBody(), "UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		// The listener is added before sending so the request cannot finish unseen, and removed
		// afterwards because the queue is reached through getInstance and serves later tests too.
		RequestManager.getInstance().queue().addRequestFinishedListener(escucha);
		completar(activity, "PD-X", "X", "Calle 1", "2.5", "1", "0.1", "");
		activity.action_agregar_parada(null);
		idleUntil(() -> cuerpo[0] != null);
		RequestManager.getInstance().queue().removeRequestFinishedListener(escucha);
		// Spinner position 1 is sent as IdTipoParada 2 inside paradaJson.
		assertEquals(2, new JSONObject(cuerpo[0]).getJSONObject("paradaJson").getInt("IdTipoParada"));
	}

	/**
	 * Fills every field of the form; the locality is always CABA.
	 */
	private static void completar(Activity a, String ref, String descripcion, String direccion, String peso, String bultos, String volumen, String email) {
		((EditText) a.findViewById(R.id.agregar_parada_ref_ext)).setText(ref);
		((EditText) a.findViewById(R.id.agregar_parada_descripcion)).setText(descripcion);
		((EditText) a.findViewById(R.id.agregar_parada_ref_dom_ext)).setText(direccion);
		((EditText) a.findViewById(R.id.agregar_parada_localidad)).setText("CABA");
		((EditText) a.findViewById(R.id.agregar_parada_peso)).setText(peso);
		((EditText) a.findViewById(R.id.agregar_parada_bultos)).setText(bultos);
		((EditText) a.findViewById(R.id.agregar_parada_volumen)).setText(volumen);
		((EditText) a.findViewById(R.id.agregar_parada_email)).setText(email);
	}

	private static ListadoParadas abrirLista() {
		// Opens trip 1002 of journey 501 as a distribution trip with two stops, the state the
		// first test expects before adding one.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoParadas.class).putExtra("IdViaje", 1002).putExtra("IdJornada", 501)
				.putExtra("TipoOperacion", "Distribución").putExtra("cantidad_paradas", 2);
		return Robolectric.buildActivity(ListadoParadas.class, i).setup().get();
	}
}
