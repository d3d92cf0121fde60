/*
 * Exercises the label registration summary in its standard, load-control (trip or route) and
 * order-state modes. Each test opens the screen through the same chain a user follows: barcode
 * module, registration form, then start. Labels are entered by typing or through a faked scanner
 * result, and the test checks toasts, the counter text, the last sound played and the records the
 * server stored. registrarSonidos must install its MediaPlayer hooks before any screen plays a
 * sound, because ultimoSonido reads the list they fill. Tests that alter server data call
 * servidorNuevo in finally so that later tests start from the original data.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.EncuestaCambioEstado;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.Firma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResumenRegistroActivityTest extends StandInTest {

	/**
	 * Holds every MediaPlayer shadow created during the test, in creation order. It is a fresh
	 * instance field per test, so sounds from earlier tests never leak in.
	 */
	private final List<ShadowMediaPlayer> sonidos = new ArrayList<>();

	@Before
	public void registrarSonidos() {
		// Gives every source a 100 ms duration and no preparation delay, so the players the screen
		// creates can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
	}

	@Test
	public void standardRegistrationSendsTypedAndScannedLabelsWithTheSurvey() throws Exception {
		login("chofer1", "1234");
		// Standard mode with an empty trip/route field and the first order state in the spinner.
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
		teclearEtiqueta(resumen, "ETQ-50021-1");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		escanear(resumen, "ETQ-9999-1");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		// The counter shows two because typed and scanned labels are kept alike.
		assertEquals("Lecturas: 2", contador(resumen));

		// registrar(null) calls the button handler directly; the survey opens first, and the batch
		// is sent only after it is answered.
		resumen.registrar(null);
		responderEncuesta(resumen);
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se han enviado 2"));

		JsonObject registro = ultimo("registrosEtiquetas");
		assertEquals("registrarLoteEtiquetas", registro.get("metodo").getAsString());
		assertTrue(registro.get("etiquetas").toString().contains("\"ETQ-50021-1\""));
		assertTrue(registro.get("etiquetas").toString().contains("\"ETQ-9999-1\""));
		assertEquals("Pendiente", registro.get("estado").getAsString());
		assertEquals("Pendiente", etiqueta("ETQ-50021-1").get("EstadoOrden").getAsString());
		assertEquals(20, registro.get("idEncuesta").getAsInt());
		assertEquals(201, registro.getAsJsonArray("respuestas").get(0).getAsJsonObject().get("IdEncuestaPregunta").getAsInt());
		// A successful send empties both the on-screen list and the saved "etiquetas" session
		// entry.
		assertEquals("Lecturas: 0", contador(resumen));
		assertEquals("", session().getString("etiquetas", ""));
	}

	@Test
	public void aRefusedBatchHidesTheLoadingView() throws Exception {
		login("chofer1", "1234");
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
		teclearEtiqueta(resumen, "ETQ-50021-1");
		try {
			// The lock keeps this edit from interleaving with a request the server is handling.
			synchronized (server) { // the state "Pendiente" no longer takes barcodes
				server.datos.getAsJsonObject("configuracion").getAsJsonArray("estadosOrden").get(0).getAsJsonObject().addProperty("Barcode", false);
			}
			resumen.registrar(null);
			responderEncuesta(resumen);
			idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ha ocurrido un error"));
			// After the refusal the loading view is hidden again and the label stays in the list,
			// so the count remains 1.
			assertEquals(View.GONE, resumen.findViewById(R.id.resumen_registro_loading_form).getVisibility());
			assertEquals("Lecturas: 1", contador(resumen));
		} finally {
			// Restores the original data even if an assertion fails, since the edit above would
			// break later tests.
			servidorNuevo();
		}
	}

	@Test
	public void repeatedAndOffPatternLabelsAreRefusedWithTheirSoundsUnlessRepeatsAreAllowed() {
		login("chofer1", "1234");
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
		teclearEtiqueta(resumen, "ETQ-50022-1");
		// Repeating the same label is refused with a toast and the duplicate sound, whether it is
		// typed or scanned.
		teclearEtiqueta(resumen, "ETQ-50022-1");
		assertEquals("La etiqueta ya fue escaneada", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.lectura_duplicada, ultimoSonido());
		escanear(resumen, "ETQ-50022-1");
		assertEquals(R.raw.lectura_duplicada, ultimoSonido());
		// "etq 1" fails the label pattern, so it gets the validation toast and the error sound.
		teclearEtiqueta(resumen, "etq 1");
		assertEquals("Validacion incorrecta", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.lectura_error, ultimoSonido());
		escanear(resumen, "etq 1");
		assertEquals(R.raw.lectura_error, ultimoSonido());
		assertEquals("Lecturas: 1", contador(resumen));

		// With PermiteRepetidosCB set, a reopened screen restores the one stored reading and then
		// accepts the repeat, bringing the count to 2.
		session().edit().putBoolean("PermiteRepetidosCB", true).commit();
		resumen = abrirResumen(R.id.tb_standard, "", 0);
		assertEquals("Lecturas: 1", contador(resumen));
		teclearEtiqueta(resumen, "ETQ-50022-1");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		assertEquals("Lecturas: 2", contador(resumen));
	}

	@Test
	public void olderServerGetsRegistrarEtiquetasAndOnlineReadingAsksExisteEtiqueta() throws Exception {
		login("chofer1", "1234");
		// Version 5.170 selects the older registrarEtiquetas method, requiere_lectura_online makes
		// each label be checked with the service, and RequiereFirmaCB asks for a signature after
		// the survey.
		session().edit().putString("version_server", "5.170").putBoolean("requiere_lectura_online", true)
				.putBoolean("RequiereFirmaCB", true).commit();
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
		teclearEtiqueta(resumen, "ETQ-8888-1");
		idleUntil(() -> "Etiqueta inexistente.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.raw.lectura_error, ultimoSonido());
		// The sound for an accepted label arrives only after the online reply, so the test waits
		// for the player count to grow before reading it.
		int antes = sonidos.size();
		teclearEtiqueta(resumen, "ETQ-50031-1");
		idleUntil(() -> sonidos.size() > antes);
		assertEquals(R.raw.lectura_correcta, ultimoSonido());

		resumen.registrar(null);
		responderEncuesta(resumen);
		Intent firma = siguiente(resumen, Firma.class);
		// A small JPEG in the cache directory is returned as PATH_FIRMA with result code 100, as
		// the signature screen would return it.
		File imagen = new File(resumen.getCacheDir(), "firma.jpg");
		try (FileOutputStream out = new FileOutputStream(imagen)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(resumen).receiveResult(firma, 100, new Intent().putExtra("PATH_FIRMA", imagen.getPath()));
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se han enviado 2"));
		JsonObject registro = ultimo("registrosEtiquetas");
		assertEquals("registrarEtiquetas", registro.get("metodo").getAsString());
		// The signature image is sent inside the batch as a base64 string.
		assertFalse(registro.get("base64String").getAsString().isEmpty());
	}

	@Test
	public void theListCanBeClearedAndShared() {
		login("chofer1", "1234");
		session().edit().putString("bar_code_email", "control@ejemplo.com").commit();
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
		teclearEtiqueta(resumen, "ETQ-50011-1");
		teclearEtiqueta(resumen, "ETQ-50012-1");

		shadowOf(resumen).clickMenuItem(R.id.share_items);
		// The share item starts a chooser, and EXTRA_INTENT holds the inner ACTION_SEND intent.
		Intent compartir = shadowOf(resumen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		assertEquals("control@ejemplo.com", compartir.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String texto = compartir.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text puts a newline after each label.
		assertTrue(texto.contains("ETQ-50011-1\n") && texto.contains("ETQ-50012-1\n"));

		shadowOf(resumen).clickMenuItem(R.id.eliminar_todos_items);
		assertEquals("Lecturas: 0", contador(resumen));
		assertEquals("", session().getString("etiquetas", ""));
	}

	@Test
	public void loadControlAcceptsOnlyTheTripsLabelsShowsTheMissingAndSendsTheCount() throws Exception {
		login("chofer1", "1234");
		// Load-control mode for trip 1002, using the first order state.
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_control_cargas, "1002", 0);
		TextView titulo = resumen.findViewById(R.id.textview_control_number);
		// The trip title arrives asynchronously, and the trip's labels are not known until it
		// does, so no label is typed earlier.
		idleUntil(() -> "Viaje 1002".contentEquals(titulo.getText()));
		assertEquals("Lecturas: 0 | Total: 4", contador(resumen));
		teclearEtiqueta(resumen, "ETQ-50031-1");
		// A label from another trip is refused with the error sound and is not counted.
		assertEquals("La etiqueta ingresada no coincide con el viaje / ruta", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.lectura_error, ultimoSonido());
		teclearEtiqueta(resumen, "ETQ-50021-1");
		// The pallet label counts as a single reading, so the counter reaches 2 of the trip's 4
		// labels.
		teclearEtiqueta(resumen, "PAL-0001");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		assertEquals("Lecturas: 2 | Total: 4", contador(resumen));

		shadowOf(resumen).clickMenuItem(R.id.cambios_pendientes);
		ListadoResultadosRegistro faltantes = Robolectric.buildActivity(ListadoResultadosRegistro.class,
				shadowOf(resumen).getNextStartedActivity()).setup().get();
		// The two trip labels not yet read are reported as rejected: 2 entered plus 2 rejected
		// equals the total of 4.
		assertEquals("Ingresados: 2 | Rechazados: 2", ((TextView) faltantes.findViewById(R.id.textview_resumen_ing_rec)).getText().toString());
		assertEquals("[ETQ-50021-2, ETQ-50022-1]", faltantes.getIntent().getStringArrayListExtra("registrosWrong").toString());

		resumen.registrar(null);
		// Load control sends without a survey, and the screen finishes once the service accepts.
		idleUntil(resumen::isFinishing);
		assertEquals("Cambio de estado OK", ShadowToast.getTextOfLatestToast());
		JsonObject control = ultimo("controlesCarga");
		assertEquals("1002", control.get("referencia").getAsString());
		assertEquals(2, control.get("cantidadOk").getAsInt());
		assertEquals(4, control.get("cantidadTotal").getAsInt());
	}

	@Test
	public void loadControlNeedsAPlannedTripOrRouteOfTheUser() {
		login("chofer1", "1234");
		// Trip 1001's state does not allow load control, so the register button stays disabled.
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_control_cargas, "1001", 0);
		idleUntil(() -> "El estado del Viaje no permite control de carga".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(resumen.findViewById(R.id.codigo_registro_btn).isEnabled());

		abrirResumen(R.id.tb_control_cargas, "9999", 0);
		idleUntil(() -> "Viaje 9999 inexistente".equals(ShadowToast.getTextOfLatestToast()));

		// Route mode for route 301, whose total of 5 labels is loaded the same way.
		resumen = abrirResumen(R.id.radioButtonRuta, "301", 0); // the registration screen keeps the mode chosen last
		TextView titulo = resumen.findViewById(R.id.textview_control_number);
		idleUntil(() -> "Ruta 301".contentEquals(titulo.getText()));
		assertEquals("Lecturas: 0 | Total: 5", contador(resumen));
		teclearEtiqueta(resumen, "ETQ-50031-1");
		assertEquals("Lecturas: 1 | Total: 5", contador(resumen));
	}

	@Test
	public void orderStateModeKeepsALabelOnlyWhenTheServiceAcceptsIt() throws Exception {
		login("chofer1", "1234");
		// Order-state mode with the second entry of the order-state spinner.
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_estado_pedido, "", 1);
		teclearEtiqueta(resumen, "ETQ-50021-2");
		// A label is kept only after the service accepts it, and the server then holds the new
		// order state.
		idleUntil(() -> "Etiqueta ETQ-50021-2: pedido Despachado".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Lecturas: 1", contador(resumen));
		assertEquals("Despachado", etiqueta("ETQ-50021-2").get("EstadoPedido").getAsString());

		teclearEtiqueta(resumen, "ETQ-50011-1");
		// Labels already in that state, or unknown to the service, are only reported in a toast,
		// so the count stays 1.
		idleUntil(() -> "La etiqueta ETQ-50011-1 ya está en estado Despachado".equals(ShadowToast.getTextOfLatestToast()));
		teclearEtiqueta(resumen, "ETQ-7777-1");
		idleUntil(() -> "Etiqueta ETQ-7777-1 inexistente".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Lecturas: 1", contador(resumen));
	}

	@Test
	public void theMailedSummaryHoldsTheRegisteredLabels() throws Exception {
		// Port 0 makes the SMTP server pick a free port, which is then read back through
		// getSmtp().getPort() for the app settings.
		GreenMail correo = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		correo.start();
		try {
			// The account matches the user and password saved below, so the app's SMTP login
			// succeeds.
			correo.setUser("chofer1@ejemplo.com", "chofer1@ejemplo.com", "clave");
			login("chofer1", "1234");
			session().edit().putString("bar_code_email", "control@ejemplo.com").putString("bar_code_email_user", "chofer1@ejemplo.com")
					.putString("bar_code_email_pass", "clave").putString("bar_code_email_host", "127.0.0.1")
					.putString("bar_code_email_smtp", String.valueOf(correo.getSmtp().getPort())).commit();
			ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "", 0);
			teclearEtiqueta(resumen, "ETQ-50013-1");
			teclearEtiqueta(resumen, "ETQ-50022-1");
			resumen.registrar(null);
			responderEncuesta(resumen);

			// The mail is sent in the background after the batch, so the test waits until it is
			// received.
			idleUntil(() -> correo.getReceivedMessages().length == 1);
			MimeMessage mail = correo.getReceivedMessages()[0];
			assertEquals("control@ejemplo.com", mail.getAllRecipients()[0].toString());
			assertEquals("Registro items Unigis", mail.getSubject());
			String cuerpo = mail.getContent().toString();
			// The body lists each label followed by an HTML break.
			assertTrue(cuerpo.contains("ETQ-50013-1</br>") && cuerpo.contains("ETQ-50022-1</br>"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			correo.stop();
		}
	}

	/** Plays the scanner app: the scan intent comes back with SCAN_RESULT. */
	private static void escanear(ResumenRegistroActivity resumen, String etiqueta) {
		// escanearYAgregar(null) calls the scan button's handler directly.
		resumen.escanearYAgregar(null);
		Intent scan = shadowOf(resumen).getNextStartedActivityForResult().intent;
		shadowOf(resumen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", etiqueta));
	}

	/** The next screen started for a result of that class (skipping the scanner the app reopens). */
	private static Intent siguiente(ResumenRegistroActivity resumen, Class<?> clase) {
		Intent i;
		// Intents with no component, such as the scanner started by action, and screens of other
		// classes are skipped; a matching intent must already have been started.
		do {
			i = shadowOf(resumen).getNextStartedActivityForResult().intent;
		} while (i.getComponent() == null || !i.getComponent().getClassName().equals(clase.getName()));
		return i;
	}

	/** Answers the configured survey (encuestaCB) as EncuestaCambioEstado returns it. */
	private static void responderEncuesta(ResumenRegistroActivity resumen) {
		Intent encuesta = siguiente(resumen, EncuestaCambioEstado.class);
		responderEncuestaCB(resumen, encuesta);
	}

	/** Barcode module → "Registrar" → mode, trip/route, order state → "Iniciar", as the app opens the summary. */
	private static ResumenRegistroActivity abrirResumen(int modo, String viajeRuta, int estadoPedido) {
		// A dialog still showing from an earlier opening in the same test is closed before the new
		// chain starts.
		AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
		if (anterior != null) anterior.dismiss();
		CodigoBarrasActivity modulo = Robolectric.buildActivity(CodigoBarrasActivity.class).setup().get();
		modulo.findViewById(R.id.codigo_barras_registrar).performClick();
		CodigoRegistroActivity registro = Robolectric.buildActivity(CodigoRegistroActivity.class,
				shadowOf(modulo).getNextStartedActivity()).setup().get();
		// modo is the view id of the mode control to click, and estadoPedido is the spinner
		// position.
		registro.findViewById(modo).performClick();
		((EditText) registro.findViewById(R.id.viaje_ruta_id)).setText(viajeRuta);
		((Spinner) registro.findViewById(R.id.estadosPedidoRegistro_list)).setSelection(estadoPedido);
		// iniciarScanner(null) starts the summary with an intent that carries the choices made
		// above.
		registro.iniciarScanner(null);
		return Robolectric.buildActivity(ResumenRegistroActivity.class, shadowOf(registro).getNextStartedActivity()).setup().get();
	}

	/** The raw sound of the last player started. */
	private int ultimoSonido() {
		ShadowMediaPlayer ultimo = sonidos.get(sonidos.size() - 1);
		// Checking STARTED makes a sound that was created but never played fail the test.
		assertEquals(ShadowMediaPlayer.State.STARTED, ultimo.getState());
		return ultimo.getSourceResId();
	}

	private static String contador(ResumenRegistroActivity resumen) {
		return ((TextView) resumen.findViewById(R.id.textview_resumen_contador)).getText().toString();
	}

	/** The last entry of that list in the stand-in service's data. */
	private static JsonObject ultimo(String lista) {
		JsonArray a = server.datos.getAsJsonArray(lista);
		// Taking the last element assumes the server adds new records at the end of the list.
		return a.get(a.size() - 1).getAsJsonObject();
	}

	/**
	 * Linear search by the Etiqueta field, returning null when no record matches.
	 */
	private static JsonObject etiqueta(String etiqueta) {
		for (JsonElement e : server.datos.getAsJsonArray("etiquetas"))
			if (e.getAsJsonObject().get("Etiqueta").getAsString().equals(etiqueta)) return e.getAsJsonObject();
		return null;
	}
}
