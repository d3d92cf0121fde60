/*
 * Tests trip creation from scanned labels. CreacionViajesActivity takes a plate, depot and
 * operation type, then starts the registration summary, and registering calls crearViajeMobile
 * followed by agregarEtiquetasViaje. The depot and operation type lists are read from default
 * preferences that are filled after login, so the tests wait for both keys before building the
 * screen. enviados records, in order, each queued request and whether a progress dialog covered
 * the screen at that moment, which shows that labels are sent only after a trip is created. The
 * test that replaces a server handler restores the server in finally.
 */
package ar.com.lanvolor.unigis_deliveries.views.creacionviajes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.ResumenRegistroActivity;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CreacionViajesActivityTest extends StandInTest {

	@Before
	public void sonidosDeLectura() {
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void aTripCreatedFromLabelsJoinsTheUsersTrips() throws Exception {
		login("chofer1", "1234");
		// The screen builds its spinners from these two preference keys, so both must be present
		// before it is created.
		idleUntil(() -> defaultPrefs().contains("Depositos") && defaultPrefs().contains("TiposOperacion"));
		CreacionViajesActivity creacion = Robolectric.buildActivity(CreacionViajesActivity.class).setup().get();
		Spinner depositos = creacion.findViewById(R.id.creacion_viajes_spinner_deposito);
		Spinner tipos = creacion.findViewById(R.id.creacion_viajes__spinner_tipooperacion);
		assertEquals("Depósito Norte", depositos.getAdapter().getItem(1));
		assertEquals("Retiro(RET)", tipos.getAdapter().getItem(1));
		((EditText) creacion.findViewById(R.id.creacion_viajes_dominio_edittxt)).setText("AC456BD");
		depositos.setSelection(1);
		tipos.setSelection(1);
		creacion.iniciarScanner(null);

		ResumenRegistroActivity resumen = Robolectric.buildActivity(ResumenRegistroActivity.class,
				shadowOf(creacion).getNextStartedActivity()).setup().get();
		teclearEtiqueta(resumen, "NV-0001");
		teclearEtiqueta(resumen, "NV-0002");
		// The listener is installed just before registering, so it records only the registration's
		// requests.
		List<String> enviados = enviados();
		resumen.registrar(null);
		responderEncuesta(resumen);
		idleUntil(() -> "Viaje Creado".equals(ShadowToast.getTextOfLatestToast()));
		// Both calls went out under a progress dialog, and the labels were sent only after the
		// trip was created.
		assertEquals("[crearViajeMobile (cubierta), agregarEtiquetasViaje (cubierta)]", enviados.toString());
		assertEquals(MenuPrincipal.class.getName(), shadowOf(resumen).getNextStartedActivity().getComponent().getClassName());

		JsonObject viaje = null;
		for (JsonObject v : viajesDe("chofer1"))
			if (v.get("VehiculoRefExt").getAsString().equals("AC456BD")) viaje = v;
		assertNotNull(viaje);
		assertEquals("Depósito Norte", viaje.get("DepositoSalidaDescripcion").getAsString());
		// The spinner entry "Retiro(RET)" is stored on the trip as the operation type "Retiro".
		assertEquals("Retiro", viaje.get("_TipoOperacion").getAsString());
		assertEquals("Planificado", viaje.get("Estado").getAsString());
		List<String> etiquetas = new ArrayList<>();
		// The labels belonging to the new trip are found by matching IdViaje.
		for (JsonElement e : server.datos.getAsJsonArray("etiquetas"))
			if (e.getAsJsonObject().get("IdViaje").equals(viaje.get("IdViaje"))) etiquetas.add(e.getAsJsonObject().get("Etiqueta").getAsString());
		assertEquals(2, etiquetas.size());
		assertEquals(true, etiquetas.contains("NV-0001") && etiquetas.contains("NV-0002"));
	}

	@Test
	public void aRefusedTripSendsNoLabels() {
		ResumenRegistroActivity resumen = resumenConOperacionInexistente();
		List<String> enviados = enviados();
		resumen.registrar(null);
		responderEncuesta(resumen);
		idleUntil(() -> "Ha ocurrido un error. Tipo de operación inexistente".equals(ShadowToast.getTextOfLatestToast()));
		// A refused trip stops the chain after crearViajeMobile, so no labels are sent and the
		// progress dialog is closed.
		assertEquals("[crearViajeMobile (cubierta)]", enviados.toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A trip reply without data (an expired session) closes the progress dialog and sends no labels. */
	@Test
	public void aTripReplyWithoutDataSendsNoLabels() throws Exception {
		ResumenRegistroActivity resumen = resumenConOperacionInexistente();
		List<String> enviados = enviados();
		// The crearViajeMobile handler is swapped for one that returns a JSON null body.
		server.reemplazar("crearViajeMobile", (cuerpo, usuario) -> JsonNull.INSTANCE);
		try {
			resumen.registrar(null);
			responderEncuesta(resumen);
			idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("[crearViajeMobile (cubierta)]", enviados.toString());
		} finally {
			servidorNuevo();
		}
	}

	/** The summary opened from trip creation with an operation type the service does not know, after one typed label. */
	private ResumenRegistroActivity resumenConOperacionInexistente() {
		login("chofer1", "1234");
		idleUntil(() -> defaultPrefs().contains("Depositos") && defaultPrefs().contains("TiposOperacion"));
		// The only operation type left is one the service does not know, so the spinner's
		// selection makes trip creation fail.
		defaultPrefs().edit().putString("TiposOperacion", "{\"d\":[{\"Descripcion\":\"Traslado\",\"ReferenciaExterna\":\"TRA\"}]}").commit();
		CreacionViajesActivity creacion = Robolectric.buildActivity(CreacionViajesActivity.class).setup().get();
		((EditText) creacion.findViewById(R.id.creacion_viajes_dominio_edittxt)).setText("AC456BD");
		creacion.iniciarScanner(null);
		ResumenRegistroActivity resumen = Robolectric.buildActivity(ResumenRegistroActivity.class,
				shadowOf(creacion).getNextStartedActivity()).setup().get();
		teclearEtiqueta(resumen, "NV-0003");
		return resumen;
	}

	@Test
	public void withoutSavedDepotsOrOperationTypesNoTripIsStarted() {
		// There is no login here, so the depot and operation type preferences are absent.
		CreacionViajesActivity creacion = Robolectric.buildActivity(CreacionViajesActivity.class).setup().get();
		((EditText) creacion.findViewById(R.id.creacion_viajes_dominio_edittxt)).setText("AC456BD");
		creacion.iniciarScanner(null);
		assertEquals("No hay Depósitos o Tipos de Operación cargados", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(creacion).getNextStartedActivity());

		// The same after scanning: "Finalizar" in the end dialog.
		creacion.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NV-0004"));
		creacion.onActivityResult(0, Activity.RESULT_CANCELED, null);
		// Clearing the toasts means the check below sees only the toast raised by "Finalizar".
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(creacion.getMainLooper()).idle();
		assertEquals("No hay Depósitos o Tipos de Operación cargados", ShadowToast.getTextOfLatestToast());
		// The only started intent is the scanner reopened after the first result; no summary
		// screen follows.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(creacion).getNextStartedActivity().getAction());
		assertNull(shadowOf(creacion).getNextStartedActivity());
	}

	/** The methods the app calls from now on, each marked when a progress dialog covers the screen as it is sent. */
	private static List<String> enviados() {
		List<String> enviados = new ArrayList<>();
		RequestManager.getInstance().queue().addRequestEventListener((pedido, evento) -> {
			// Only REQUEST_QUEUED events are counted, so each request is recorded once even though
			// the queue reports several events per request.
			if (evento != RequestQueue.RequestEvent.REQUEST_QUEUED) return;
			boolean cubierta = ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
			// Removing everything up to the last slash leaves the method name, for example
			// "crearViajeMobile".
			enviados.add(pedido.getUrl().replaceAll(".*/", "") + (cubierta ? " (cubierta)" : ""));
		});
		return enviados;
	}

	/** Answers the configured survey (encuestaCB), which the summary asks before sending. */
	private static void responderEncuesta(ResumenRegistroActivity resumen) {
		// Here the first intent started for a result is the survey, since no scanner reopen comes
		// before it.
		Intent encuesta = shadowOf(resumen).getNextStartedActivityForResult().intent;
		responderEncuestaCB(resumen, encuesta);
	}

	/** The user's trips as obtenerViajes lists them (StandInServer.viajesDe). */
	private static List<JsonObject> viajesDe(String usuario) {
		// The query object carries the user name under "usuario", the form server.viajesDe reads.
		JsonObject u = new JsonObject();
		u.addProperty("usuario", usuario);
		return server.viajesDe(u);
	}
}
