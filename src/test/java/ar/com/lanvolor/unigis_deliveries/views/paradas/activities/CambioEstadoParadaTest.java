/*
 * Drives the stop state-change chain screen by screen under Robolectric. DetalleParada's delivery
 * action opens CambioEstadoParada, and each chosen transition starts follow-up screens such as the
 * survey, labels, quantities, photos, observation, signature, map or control value, ending in
 * CambiarEstado. The helpers play the system: abrir builds the next started screen of a class from
 * its intent, and volver hands a finished screen's result to its parent. camara, escaner and mapa
 * answer the external apps' intents. Each screen must be opened from its parent's started intents
 * and finished before volver. Results are read from the server's recorded changes, stops and
 * files.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import java.lang.reflect.Field;
import java.util.Arrays;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CambioEstadoParadaTest extends StandInTest {

	private DetalleParada detalle;

	@Before
	public void entrar() throws Exception {
		servidorNuevo();
		login("chofer1", "1234");
		// A device's shared storage, mounted, with its Pictures folder inside.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage root is the parent of the public Pictures folder, so the camera helper can
		// map content URIs into it.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// FileProvider keeps its roots from the first use; each test has its own storage folder.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// Clearing the static cache makes FileProvider read its roots again against this test's
		// storage folder.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// A camera app on the device.
		ResolveInfo camara = new ResolveInfo();
		// A resolvable camera activity lets the app find a handler for ACTION_IMAGE_CAPTURE.
		camara.activityInfo = new ActivityInfo();
		camara.activityInfo.packageName = "camara";
		camara.activityInfo.name = "camara.Foto";
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// Without this entry, the capture intent would resolve to no activity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
	}

	@Test
	public void entregadaConEncuestaDeTodosLosTiposYFirmaConNombre() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50021);
		ListView lista = (ListView) cep.findViewById(R.id.list_estados_posibles);
		// Stop 50021 offers three transitions; row 0 leads through a survey and a signature.
		assertEquals(3, lista.getAdapter().getCount());
		elegirTransicion(cep, 0);

		EncuestaCambioEstado enc = abrir(cep, EncuestaCambioEstado.class);
		LinearLayout ll = (LinearLayout) enc.findViewById(R.id.encuesta_placeholder_ll);
		enc.findViewById(100).performClick();
		// The five questions are answered one per Siguiente: a yes or no choice, a checkbox (the
		// second box), a number, free text followed by a photo, and a date with a time range.
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		((CheckBox) ll.getChildAt(1)).setChecked(true);
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		((EditText) ll.getChildAt(0)).setText("30123456");
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		((EditText) ll.getChildAt(0)).setText("Todo conforme");
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		// Leaving the fourth question opens the camera, and its picture passes through
		// RecepcionFoto before question 5 shows.
		camara(enc);
		RecepcionFoto foto = abrir(enc, RecepcionFoto.class);
		foto.aceptar(null);
		volver(enc, foto);
		assertEquals("Pregunta 5 de 5", ((TextView) enc.findViewById(R.id.preguntas_contador)).getText().toString());
		ll.getChildAt(1).performClick();
		// Month 11 is December because DatePicker months count from 0; the answer reads
		// 2026/12/17.
		DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
		fecha.updateDate(2026, 11, 17);
		pulsar(fecha);
		// Children 3 and 5 open the start and end time pickers; the answer 9:5-13:30 shows that
		// minutes are not zero-padded.
		ll.getChildAt(3).performClick();
		elegirHora(9, 5);
		ll.getChildAt(5).performClick();
		elegirHora(13, 30);
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		volver(cep, enc);

		Firma firma = abrir(cep, Firma.class);
		firma.actionContinuar(null);
		// The name typed as " juan perez " reaches the signature file's description trimmed and
		// upper-cased.
		AlertDialog nombre = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nombre).getView()).setText(" juan perez ");
		pulsar(nombre);
		volver(cep, firma);
		enviar(cep);
		volver(detalle, cep);
		assertEquals("Estado cambiado", ShadowToast.getTextOfLatestToast());
		// With the chain returning OK, the detail screen closes with the "Estado cambiado" toast.
		assertTrue(detalle.isFinishing());

		JsonObject cambio = ultimoCambioDelServicio(50021);
		assertEquals("cambiarEstadoEtiquetasFotosEncuesta", cambio.get("Metodo").getAsString());
		assertEquals(10, cambio.get("id_encuesta").getAsInt());
		JsonArray r = cambio.getAsJsonArray("respuestas");
		assertEquals(5, r.size());
		assertEquals("Sí", r.get(0).getAsJsonObject().get("Respuesta").getAsString());
		assertEquals("Factura", r.get(1).getAsJsonObject().get("Respuesta").getAsString());
		assertEquals(1, r.get(3).getAsJsonObject().getAsJsonArray("FotosEncuesta").size());
		assertEquals("2026/12/17 9:5-13:30", r.get(4).getAsJsonObject().get("Respuesta").getAsString());
		assertEquals(2, paradaJsonDelServicio(50021).get("IdEstadoParada").getAsInt());
		// The signature file is uploaded after the change is recorded, so the test waits for it.
		idleUntil(() -> archivosDelServicio(50021).size() == 1);
		assertEquals("FIRMA", archivosDelServicio(50021).get(0).getAsJsonObject().get("Clasificacion").getAsString());
		assertEquals("Firma: JUAN PEREZ", archivosDelServicio(50021).get(0).getAsJsonObject().get("Descripcion").getAsString());
	}

	/** Labels go on to the quantities, and a "-" motive keeps the item among those sent. */
	@Test
	public void entregaParcialConEtiquetasYCantidades() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50022);
		// Row 2 leads through labels, quantities and a signature, and is recorded as state 4.
		elegirTransicion(cep, 2);

		ListadoEtiquetas et = abrir(cep, ListadoEtiquetas.class);
		// laserEtiqueta opens manual entry, where ETQ-001 is added before the dialog is cancelled.
		// agregarEtiqueta starts the scanner, which returns ETQ-002 and is then cancelled with
		// null.
		et.findViewById(R.id.laserEtiqueta).performClick();
		etiquetaManual("ETQ-001");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		et.findViewById(R.id.agregarEtiqueta).performClick();
		escaner(et, "ETQ-002");
		escaner(et, null);
		((EditText) et.findViewById(R.id.bultos)).setText("3");
		// The package count of 3 typed here is sent as bultos.
		et.findViewById(R.id.etiqueta_continuar).performClick();
		volver(cep, et);

		ValidacionCantidades vc = abrir(cep, ValidacionCantidades.class);
		View fila = fila(vc);
		assertEquals("ART-700", ((TextView) fila.findViewById(R.id.parada_item_cantidad_referencia)).getText().toString());
		// Item ART-700 gets 2 delivered, and motive row 0 is chosen; assertCantidad then expects
		// no IdMotivo for it.
		vc.cantidad_entregada_action(fila);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
		pulsar(ShadowAlertDialog.getLatestAlertDialog());
		vc.cantidad_motivo_action(fila);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		vc.on_click_continuar(null);
		volver(cep, vc);

		Firma firma = abrir(cep, Firma.class);
		firma.actContinuar("ANA");
		volver(cep, firma);
		enviar(cep);

		JsonObject cambio = ultimoCambioDelServicio(50022);
		assertEquals(4, cambio.get("IdEstado").getAsInt());
		assertEquals(2, cambio.getAsJsonArray("etiquetas").size());
		assertTrue(cambio.get("etiquetas").toString().contains("\"ETQ-001\""));
		assertTrue(cambio.get("etiquetas").toString().contains("\"ETQ-002\""));
		assertEquals(3, cambio.get("bultos").getAsInt());
		assertCantidad(cambio, 600221, 2, null);
	}

	/** The alternative transition's screen, then code reading: a partial delivery takes the alternative transition. */
	@Test
	public void entregaIncompletaSigueLaTransicionAlternativa() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50031);
		// Four reads of ART-800 count 4 delivered, and motive row 1 is recorded as IdMotivo 1.
		ValidacionCantidades vc = alternativaHastaCantidades(cep);
		leerCodigo(vc, "ART-800", 4);
		vc.cantidad_motivo_action(fila(vc));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		vc.on_click_continuar(null);
		volver(cep, vc);

		ObservacionCambioEstado obs = abrir(cep, ObservacionCambioEstado.class);
		// The observation screen opens with "Sin observaciones" already typed.
		assertEquals("Sin observaciones", ((EditText) obs.findViewById(R.id.cambio_estado_text)).getText().toString());
		obs.on_click_continuar(null);
		volver(cep, obs);
		enviar(cep);

		JsonObject cambio = ultimoCambioDelServicio(50031);
		assertEquals(4, cambio.get("IdEstado").getAsInt());
		assertCantidad(cambio, 600311, 4, 1);
		assertEquals(4, paradaJsonDelServicio(50031).get("IdEstadoParada").getAsInt());
	}

	/** A complete delivery goes on from the quantities to the location step. */
	@Test
	public void entregaCompletaPasaPorLaUbicacion() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50031);
		ValidacionCantidades vc = alternativaHastaCantidades(cep);
		// Ten reads make the delivery complete. Continuing without a motive leads to the map, and
		// the change is recorded as state 2 at the map's position.
		leerCodigo(vc, "ART-800", 10);
		vc.on_click_continuar(null);
		volver(cep, vc);
		mapa(cep, "-34.5281", "-58.5230");
		enviar(cep);

		JsonObject cambio = ultimoCambioDelServicio(50031);
		assertEquals(2, cambio.get("IdEstado").getAsInt());
		assertEquals(-34.5281, cambio.get("latitud").getAsDouble(), 1e-9);
		assertEquals(-58.5230, cambio.get("longitud").getAsDouble(), 1e-9);
	}

	@Test
	public void valorDeControlYUbicacion() throws Exception {
		// The stop is changed while holding the server's lock, as paradaDeDatos requires.
		synchronized (server) {
			paradaDeDatos(50013).addProperty("IdEstadoParada", 3);
		}
		CambioEstadoParada cep = abrirCambioEstado(50013);
		elegirTransicion(cep, 0);
		// A wrong control value gives an error toast and starts nothing. The transition is then
		// picked again and 4521 is accepted.
		controlar("4522");
		assertEquals("ERROR - NO VALIDA CONTROL", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cep).getNextStartedActivity());
		elegirTransicion(cep, 0);
		controlar("4521");
		mapa(cep, "-34.6020", "-58.3750");
		enviar(cep);

		JsonObject cambio = ultimoCambioDelServicio(50013);
		assertEquals("4521", cambio.get("valor_control").getAsString());
		assertEquals(-34.6020, cambio.get("latitud").getAsDouble(), 1e-9);
		assertEquals(2, paradaJsonDelServicio(50013).get("IdEstadoParada").getAsInt());
	}

	/** The stand-in refuses a change its state machine does not allow; the detail tells the stop's present state. */
	@Test
	public void cambioRechazadoInformaElEstadoActual() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50012);
		// The server's state is changed after CambioEstadoParada has opened, so the screen offers
		// transitions from the old state while the server holds state 2.
		synchronized (server) {
			paradaDeDatos(50012).addProperty("IdEstadoParada", 2);
		}
		elegirTransicion(cep, 1);
		// Motive row 0 is chosen, then two photos are taken before the observation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		for (int n = 0; n < 2; n++) {
			camara(cep);
			RecepcionFoto foto = abrir(cep, RecepcionFoto.class);
			foto.aceptar(null);
			volver(cep, foto);
		}
		ObservacionCambioEstado obs = abrir(cep, ObservacionCambioEstado.class);
		obs.on_click_continuar(null);
		volver(cep, obs);
		CambiarEstado ce = abrir(cep, CambiarEstado.class);
		idleUntil(ce::isFinishing);
		// The server's refusal comes back as ErrMsg, naming the present state and the state asked
		// for.
		assertEquals("La parada está Entregada: no puede pasar a No entregada", shadowOf(ce).getResultIntent().getStringExtra("ErrMsg"));
		volver(cep, ce);
		volver(detalle, cep);

		// The detail screen tells the stop's new state, closes with RESULT_OK, and no change is
		// recorded.
		assertEquals("La Parada tiene un nuevo Estado: Entregada", ShadowToast.getTextOfLatestToast());
		assertTrue(detalle.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detalle).getResultCode());
		assertFalse(server.datos.has("cambiosEstado"));
	}

	@Test
	public void noEntregadaConMotivoDosFotosYObservacion() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50012);
		elegirTransicion(cep, "No entregada");
		// Motive row 1 is recorded as IdMotivo 22.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		camara(cep);
		RecepcionFoto foto = abrir(cep, RecepcionFoto.class);
		// The camera helper wrote a non-empty picture at PhotoPath.
		assertTrue(new File(foto.getIntent().getStringExtra("PhotoPath")).length() > 0);
		foto.findViewById(R.id.recepcion_foto_aceptar).performClick();
		volver(cep, foto);
		camara(cep);
		foto = abrir(cep, RecepcionFoto.class);
		// The second photo screen is opened with AgregarOtra set.
		assertTrue(foto.getIntent().getBooleanExtra("AgregarOtra", false));
		foto.findViewById(R.id.recepcion_foto_aceptar).performClick();
		volver(cep, foto);

		ObservacionCambioEstado obs = abrir(cep, ObservacionCambioEstado.class);
		((EditText) obs.findViewById(R.id.cambio_estado_text)).setText("Portón cerrado");
		obs.on_click_continuar(null);
		volver(cep, obs);

		enviar(cep);

		JsonObject cambio = ultimoCambioDelServicio(50012);
		assertEquals(3, cambio.get("IdEstado").getAsInt());
		assertEquals(22, cambio.get("IdMotivo").getAsInt());
		assertEquals("Portón cerrado", cambio.get("observaciones").getAsString());
		assertEquals(3, paradaJsonDelServicio(50012).get("IdEstadoParada").getAsInt());
		// Both photos are uploaded after the change, so the test waits for two files.
		idleUntil(() -> archivosDelServicio(50012).size() == 2);
		assertEquals("FOTO", archivosDelServicio(50012).get(0).getAsJsonObject().get("Clasificacion").getAsString());
	}

	/** Quantities: a total of 0, more than agreed, and a difference without motive are refused. */
	@Test
	public void reglasDeLasCantidades() {
		// The intent is built by hand for state 4 without code reading.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ValidacionCantidades.class);
		i.putExtra("IdParada", 50012);
		i.putExtra("IdEstadoParada", 4);
		i.putExtra("leerCodigo", false);
		ValidacionCantidades vc = Robolectric.buildActivity(ValidacionCantidades.class, i).setup().get();
		View fila = fila(vc);
		// Continuing with every quantity at 0 is refused.
		vc.on_click_continuar(null);
		assertEquals("La cantidad entregada total es 0. Revise la información ingresada.", mensaje());
		vc.cantidad_entregada_action(fila);
		// 5 is refused as more than the agreed quantity, and 2 is then accepted.
		controlar("5");
		assertEquals("El valor ingresado no puede superar a la cantidad establecida", mensaje());
		vc.cantidad_entregada_action(fila);
		controlar("2");
		vc.on_click_continuar(null);
		// 2 differs from the agreed quantity, so continuing is refused until a motive is set; row
		// 2 is then chosen.
		assertTrue(mensaje().startsWith("Los ítems que tienen diferencia"));
		assertFalse(vc.isFinishing());
		vc.cantidad_motivo_action(fila);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		vc.on_click_continuar(null);

		assertTrue(vc.isFinishing());
		// Each entry joins the item id, the quantity and a third number with underscores. The
		// edited item reads 2.0 with 2 after motive row 2, and the untouched item reads 0.0 with
		// 0.
		assertEquals(Arrays.asList("600121_2.0_2", "600122_0.0_0"),
				shadowOf(vc).getResultIntent().getStringArrayListExtra("ar.com.lanvolor.unigis_mobile.views.paradas.activities.Cantidades"));
	}

	/** Labels in bins mode: only the stop's bins, each once. */
	@Test
	public void etiquetasEnModoBines() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoEtiquetas.class);
		i.putExtra("Parada", paradaDelServicio(50012));
		ListadoEtiquetas et = Robolectric.buildActivity(ListadoEtiquetas.class, i).setup().get();
		et.findViewById(R.id.modoBines).performClick();
		et.findViewById(R.id.laserEtiqueta).performClick();
		// BIN-0009 is not found, BIN-0001 is added, and the second BIN-0001 is refused. The
		// summary therefore counts 1 item and 0 repeats.
		for (String codigo : new String[]{"BIN-0009", "BIN-0001", "BIN-0001"})
			etiquetaManual(codigo);
		assertEquals("El BIN ya fue escaneado", ShadowToast.getTextOfLatestToast());
		// The latest toast is the duplicate's, so the not-found toast is checked among all the
		// toasts shown.
		assertTrue(ShadowToast.showedToast("No se encontró un BIN con esa Etiqueta"));
		assertEquals("Items: 1 | Repetidos: 0", ((TextView) et.findViewById(R.id.textview_resumen_repetidos)).getText().toString());
		et.findViewById(R.id.etiqueta_continuar).performClick();
		assertEquals(Arrays.asList("BIN-0001"), shadowOf(et).getResultIntent().getStringArrayListExtra("etiquetas"));
	}

	// --- helpers ---

	/** The message of the alert last shown. */
	private static String mensaje() {
		// Reads the latest alert's message, so it must be called before another alert is shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** DetalleParada's "Entregar" for the stop as the stand-in holds it, then CambioEstadoParada. */
	private CambioEstadoParada abrirCambioEstado(int idParada) throws Exception {
		// The detail screen is kept in a field so that tests can hand it CambioEstadoParada's
		// result later.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalleParada.class);
		i.putExtra("Parada", paradaDelServicio(idParada));
		detalle = Robolectric.buildActivity(DetalleParada.class, i).setup().get();
		detalle.actionEntrega(null);
		return abrir(detalle, CambioEstadoParada.class);
	}

	private static void elegirTransicion(CambioEstadoParada cep, String estado) {
		ListView lista = (ListView) cep.findViewById(R.id.list_estados_posibles);
		// populateItems lays out the rows so that getChildAt returns them.
		shadowOf(lista).populateItems();
		for (int i = 0; i < lista.getCount(); i++) {
			TextView t = (TextView) lista.getChildAt(i).findViewById(R.id.transicion_text_estado);
			if (t.getText().toString().equals(estado)) {
				elegirTransicion(cep, i);
				return;
			}
		}
		// Fails the test when no row shows that state's text.
		throw new AssertionError("sin transición a " + estado);
	}

	private static void elegirTransicion(CambioEstadoParada cep, int fila) {
		ListView lista = (ListView) cep.findViewById(R.id.list_estados_posibles);
		shadowOf(lista).populateItems();
		// The row index is passed as both position and id.
		lista.performItemClick(lista.getChildAt(fila), fila, fila);
	}

	/** Transition 5 of 50031 (third row): its alternative's item list, labels, then the quantities with code reading. */
	private static ValidacionCantidades alternativaHastaCantidades(CambioEstadoParada cep) {
		elegirTransicion(cep, 2);
		ListadoParadaItemsAlternativo alt = abrir(cep, ListadoParadaItemsAlternativo.class);
		// The alternative item list fills asynchronously, and its footer must read "Entrega
		// parcial".
		idleUntil(() -> ((ListView) alt.findViewById(R.id.list_parada_items_main)).getAdapter() != null);
		assertEquals("Entrega parcial", ((TextView) alt.findViewById(R.id.b_footer_cancelar)).getText().toString());
		alt.on_click_continuar_alternativo(null);
		volver(cep, alt);
		ListadoEtiquetas et = abrir(cep, ListadoEtiquetas.class);
		// The labels step is continued without any label.
		et.findViewById(R.id.etiqueta_continuar).performClick();
		volver(cep, et);
		ValidacionCantidades vc = abrir(cep, ValidacionCantidades.class);
		// This transition must ask the quantities screen to read codes.
		assertTrue(vc.getIntent().getBooleanExtra("leerCodigo", false));
		// Called only to wait until the items have loaded.
		fila(vc);
		return vc;
	}

	/** The first item row once obtenerItems has answered. */
	private static View fila(ValidacionCantidades vc) {
		ListView lv = (ListView) vc.findViewById(R.id.validacion_cantidades_main);
		// The adapter is set only after the items reply, and populateItems then makes row 0
		// available.
		idleUntil(() -> lv.getAdapter() != null);
		shadowOf(lv).populateItems();
		return lv.getChildAt(0);
	}

	/** A code reader typing the code and Enter, n times. */
	private static void leerCodigo(ValidacionCantidades vc, String codigo, int n) {
		EditText lector = (EditText) vc.findViewById(R.id.lee_Codigo);
		for (int i = 0; i < n; i++) {
			// Each pass replaces the whole text and presses Enter, so n passes count n reads.
			lector.setText(codigo);
			lector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
	}

	/** The change's only item quantity, with its motive (absent when none). */
	private static void assertCantidad(JsonObject cambio, int idParadaItem, double cantidad, Integer idMotivo) {
		// Exactly one item quantity is expected in pics.
		assertEquals(1, cambio.getAsJsonArray("pics").size());
		JsonObject pic = cambio.getAsJsonArray("pics").get(0).getAsJsonObject();
		assertEquals(idParadaItem, pic.get("IdParadaItem").getAsInt());
		assertEquals(cantidad, pic.get("Cantidad").getAsDouble(), 1e-9);
		// IdMotivo must be present exactly when a motive is expected.
		assertEquals(idMotivo == null, !pic.has("IdMotivo"));
		if (idMotivo != null) assertEquals(idMotivo.intValue(), pic.get("IdMotivo").getAsInt());
	}

	private static void controlar(String valor) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(valor);
		pulsar(d);
	}

	private static void elegirHora(int hora, int minuto) {
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hora, minuto);
		pulsar(d);
	}

	/** Taps the dialog's positive button (its click reaches the listener through the main looper). */
	private static void pulsar(AlertDialog d) {
		// Idling the main looper makes the posted click listener run before this returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the scanner app: answers the scan intent with the code, or cancels it with null. */
	private static void escaner(Activity a, String codigo) {
		// Skips other started intents until the SCAN action and fails if none is left; null
		// answers RESULT_CANCELED.
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
			assertNotNull("no se abrió el escáner", i);
		} while (!"com.google.zxing.client.android.SCAN".equals(i.getAction()));
		if (codigo == null) shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		else shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
	}

	/** Plays the map: the marker dragged to that position and "continuar". */
	private static void mapa(Activity a, String latitud, String longitud) {
		// The map must be started with ModificarUbicacion, and its answer returns the position as
		// strings.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Map.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("ModificarUbicacion", false));
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("latitud", latitud).putExtra("longitud", longitud));
	}

	/** CambiarEstado as the chain starts it, until its reply is handled, and its result back. */
	private static void enviar(CambioEstadoParada cep) {
		// The chain's result must be RESULT_OK once the reply is handled.
		CambiarEstado ce = abrir(cep, CambiarEstado.class);
		idleUntil(ce::isFinishing);
		volver(cep, ce);
		assertEquals(Activity.RESULT_OK, shadowOf(cep).getResultCode());
	}

	/** The next screen the activity started (skipping others), started as the system would. */
	private static <T extends Activity> T abrir(Activity padre, Class<T> clase) {
		Intent i;
		// Skips intents with no component, such as the camera's, and other classes, and fails if
		// the queue runs out.
		do {
			i = shadowOf(padre).getNextStartedActivity();
			assertNotNull("no se abrió " + clase.getSimpleName(), i);
		} while (i.getComponent() == null || !i.getComponent().getClassName().equals(clase.getName()));
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	private static void volver(Activity padre, Activity hijo) {
		// The child must already be finishing before its result is handed back.
		assertTrue(hijo.isFinishing());
		shadowOf(padre).receiveResult(hijo.getIntent(), shadowOf(hijo).getResultCode(), shadowOf(hijo).getResultIntent());
	}

	/** Plays the camera: writes a picture where EXTRA_OUTPUT points and answers RESULT_OK. */
	private static void camara(Activity a) throws Exception {
		// Skips started intents until the capture action and fails if none is left.
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
			assertNotNull("no se abrió la cámara", i);
		} while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
		// A content URI path such as /pictures/P_x.jpg maps to P_x.jpg inside the storage root; a
		// file URI is used as it is.
		Uri uri = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The FileProvider's "pictures" root is the shared storage (res/xml/file_paths.xml).
		File f = "file".equals(uri.getScheme()) ? new File(uri.getPath())
				: new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/pictures/".length()));
		// The app must have created the file before starting the camera.
		assertTrue(f.exists());
		// A real 64x48 JPEG is written, so later checks find a non-empty file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
	}

	/** The stand-in's own stop object (hold the server's lock). */
	private static JsonObject paradaDeDatos(int idParada) {
		// Searches the stops of every trip and fails when the id is not there.
		for (JsonElement v : server.datos.getAsJsonArray("viajes"))
			for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
				if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject();
		throw new AssertionError("sin parada " + idParada);
	}

	/** A label typed key by key in the manual dialog is taken whole, on "Agregar". */
	@Test
	public void etiquetaTecleadaSeTomaEntera() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoEtiquetas.class);
		i.putExtra("Parada", paradaDelServicio(50022));
		ListadoEtiquetas et = Robolectric.buildActivity(ListadoEtiquetas.class, i).setup().get();
		et.findViewById(R.id.laserEtiqueta).performClick();
		EditText campo = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The label is appended one character at a time, and the whole "ETQ-9" must be taken.
		for (char c : "ETQ-9".toCharArray()) campo.append(String.valueOf(c));
		pulsar(ShadowAlertDialog.getLatestAlertDialog());
		et.findViewById(R.id.etiqueta_continuar).performClick();
		assertEquals(Arrays.asList("ETQ-9"), shadowOf(et).getResultIntent().getStringArrayListExtra("etiquetas"));
	}

	/** Only the checked resources are returned; the list is filled as obtenerRecursosTransicion answers it. */
	@Test
	public void recursosDevuelveLosMarcados() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ValidacionRecursos.class);
		i.putExtra("Parada", paradaDelServicio(50012));
		i.putExtra("Transicion", Maquina.Transiciones.get(1));
		ValidacionRecursos vr = Robolectric.buildActivity(ValidacionRecursos.class, i).setup().get();
		// The adapter is filled by hand, and only row 1 is checked, so only "Cajón (ID:13)" comes
		// back.
		vr.arrayAdapter.add("Pallet (ID:12)");
		vr.arrayAdapter.add("Cajón (ID:13)");
		((ListView) vr.findViewById(R.id.list_resources)).setItemChecked(1, true);
		vr.on_click_continuar(null);
		assertEquals(Arrays.asList("Cajón (ID:13)"), shadowOf(vr).getResultIntent().getStringArrayListExtra("recursos"));
	}

	/** A code reader's keys reach the field and Enter counts the code. */
	@Test
	public void lectorDeTeclasCuentaElCodigo() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ValidacionCantidades.class);
		i.putExtra("IdParada", 50031);
		i.putExtra("leerCodigo", true);
		ValidacionCantidades vc = Robolectric.buildActivity(ValidacionCantidades.class, i).setup().get();
		fila(vc);
		EditText lector = (EditText) vc.findViewById(R.id.lee_Codigo);
		// Key events for each character from the virtual keyboard map, then Enter, must count one
		// read.
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("ART-800".toCharArray()))
			lector.dispatchKeyEvent(e);
		lector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("1", ((TextView) fila(vc).findViewById(R.id.parada_item_cantidad_entregada)).getText().toString());
	}

	/** Types the label in the manual entry dialog and taps "Agregar". */
	private static void etiquetaManual(String codigo) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(codigo);
		pulsar(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Back from the next question drops every box ticked on a checkbox question. */
	@Test
	public void volverQuitaTodasLasCasillasDeLaPregunta() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50021);
		elegirTransicion(cep, 0);
		EncuestaCambioEstado enc = abrir(cep, EncuestaCambioEstado.class);
		LinearLayout ll = (LinearLayout) enc.findViewById(R.id.encuesta_placeholder_ll);
		// Boxes 0 and 1 are ticked, the screen moves forward and comes back, and then only box 1
		// is ticked. Two answers with "Factura" second show that the earlier ticks were dropped.
		enc.findViewById(100).performClick();
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		((CheckBox) ll.getChildAt(0)).setChecked(true);
		((CheckBox) ll.getChildAt(1)).setChecked(true);
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		enc.onBackPressed();
		((CheckBox) ll.getChildAt(1)).setChecked(true);
		enc.findViewById(R.id.button_encuesta_siguiente).performClick();
		assertEquals(2, enc.respuestas.size());
		assertEquals("Factura", enc.respuestas.get(1).Respuesta);
	}

	/** The survey screen, rebuilt by the system while the camera was in front, still takes the photo. */
	@Test
	public void fotoDeEncuestaTrasRecrearLaPantalla() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50021);
		elegirTransicion(cep, 0);
		// NPregunta 4 opens the screen at the text question whose Siguiente opens the camera.
		Intent i = abrir(cep, EncuestaCambioEstado.class).getIntent().putExtra("NPregunta", 4);
		ActivityController<EncuestaCambioEstado> enc = Robolectric.buildActivity(EncuestaCambioEstado.class, i).setup();
		((EditText) ((LinearLayout) enc.get().findViewById(R.id.encuesta_placeholder_ll)).getChildAt(0)).setText("Todo conforme");
		enc.get().findViewById(R.id.button_encuesta_siguiente).performClick();
		// The screen is rebuilt between the camera start and its answer, and camara then answers
		// the new instance.
		enc.recreate();
		camara(enc.get());
		assertTrue(new File(abrir(enc.get(), RecepcionFoto.class).getIntent().getStringExtra("PhotoPath")).length() > 0);
	}
}
