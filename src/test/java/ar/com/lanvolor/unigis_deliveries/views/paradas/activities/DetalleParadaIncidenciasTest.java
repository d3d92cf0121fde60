/*
 * Robolectric tests for a stop's incident flow. The detail screen's menu opens either the incident
 * form or the incident history. The form checks the type and amount, sends the incident and
 * finishes with a result code, which each test passes back into the detail by hand. The detail
 * then shows a toast and may start the camera, photo confirmation and signature screens in turn.
 * Helpers pick spinner entries and idle the main looper, build each opened screen from the intent
 * the detail started, and read history rows. They also register a camera activity so the capture
 * intent resolves. Each test logs in before opening a stop.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DetalleParadaIncidenciasTest extends StandInTest {

	@Test
	public void incidentWithMotiveValueAndObservationIsRecordedAndThenThePhotoAsked() throws Exception {
		login("chofer1", "1234");
		// Registers a camera activity before any result comes back, so the capture intent checked
		// later has something to resolve to.
		camara();
		DetalleParada detalle = detalleDeParadaDelArchivo(50021);
		CargaIncidencia carga = abrir(detalle, R.id.action_bar_incidencia, CargaIncidencia.class);
		Spinner tipos = carga.findViewById(R.id.eleccion_tipo_incidencia);
		assertEquals(3, tipos.getAdapter().getCount());
		assertEquals("Demora en cliente", tipos.getAdapter().getItem(0).toString());

		elegir(tipos, 0);
		// Choosing type 0 opens a dialog of motives, and clicking entry 1 picks one. After that
		// the values combo appears with a "Minutos" label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Spinner valores = carga.findViewById(R.id.combo_valores);
		assertEquals(View.VISIBLE, valores.getVisibility());
		assertEquals("Minutos", ((TextView) carga.findViewById(R.id.label_importe)).getText().toString());
		// Value entry 1 is the one the history later shows as "Valor: 30".
		elegir(valores, 1);
		((EditText) carga.findViewById(R.id.carga_incidencia_obs)).setText("Esperando al encargado");
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		// The send completes after the click returns, so wait until the form is finishing before
		// reading its result code.
		idleUntil(carga::isFinishing);

		assertEquals(DetalleParada.REQ_CARGA_SIGNATURE_FOTO, shadowOf(carga).getResultCode());
		// Passing the form's own launch intent lets the detail match the result to the request it
		// started.
		shadowOf(detalle).receiveResult(carga.getIntent(), shadowOf(carga).getResultCode(), null);
		assertEquals("Incidencia cargada OK", ShadowToast.getTextOfLatestToast());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(detalle).getNextStartedActivity().getAction());

		ListView historial = historial(detalle);
		assertEquals(1, historial.getAdapter().getCount());
		assertFila(historial, 0, "Demora en cliente", hoy(), "Valor: 30");
	}

	@Test
	public void photoAndSignatureOfAnIncidentAreUploadedOnceEach() throws Exception {
		login("chofer1", "1234");
		camara();
		List<Runnable> subidas = new ArrayList<>();
		// Background tasks are queued in this list instead of running, so the test can count the
		// uploads and run each one itself.
		ShadowPausedAsyncTask.overrideExecutor(subidas::add);
		DetalleParada detalle = detalleDeParadaDelArchivo(50022);
		CargaIncidencia carga = abrir(detalle, R.id.action_bar_incidencia, CargaIncidencia.class);
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 2);
		((EditText) carga.findViewById(R.id.input_importe)).setText("12,50");
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		idleUntil(carga::isFinishing);
		shadowOf(detalle).receiveResult(carga.getIntent(), shadowOf(carga).getResultCode(), null);

		Intent camara = shadowOf(detalle).getNextStartedActivity();
		// Writes a real JPEG at the path the detail put in EXTRA_OUTPUT, so the file exists when
		// the capture result arrives.
		jpeg(((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(detalle).receiveResult(camara, Activity.RESULT_OK, null);
		Intent foto = shadowOf(detalle).getNextStartedActivity();
		assertEquals(RecepcionFoto.class.getName(), foto.getComponent().getClassName());
		// CODE_CONTINUE from the photo screen makes the detail move on to the signature screen.
		shadowOf(detalle).receiveResult(foto, DetalleParada.CODE_CONTINUE, null);
		Intent firma = shadowOf(detalle).getNextStartedActivity();
		assertEquals(Firma.class.getName(), firma.getComponent().getClassName());
		File archivoFirma = File.createTempFile("firma", ".jpg");
		jpeg(archivoFirma.getPath());
		// The signature result carries the signature file path and a signer name as extras.
		shadowOf(detalle).receiveResult(firma, DetalleParada.CODE_CONTINUE,
				new Intent().putExtra(DetalleParada.PATH_SIGNATURE, archivoFirma.getPath()).putExtra("nombreFirma", "Juan Pérez"));

		assertEquals("Carga exitosa.", ShadowToast.getTextOfLatestToast());
		// Exactly two tasks are queued, one for the photo and one for the signature. Each queued
		// Runnable is also a Future whose value after running must be true.
		assertEquals(2, subidas.size());
		for (Runnable subida : subidas) {
			subida.run();
			assertEquals(true, ((Future<?>) subida).get());
		}
	}

	@Test
	public void withoutATypeOrTheAmountNothingIsSent() throws Exception {
		login("chofer1", "1234");
		CargaIncidencia carga = abrir(detalleDeParadaDelArchivo(50022), R.id.action_bar_incidencia, CargaIncidencia.class);

		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		// With no type chosen the form refuses at once, with no send. Resetting afterwards means
		// the next assertion can only pass on a new toast.
		assertEquals("Complete todos los campos.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 2);
		// Choosing type 2 shows the amount field, but leaving it empty still fails validation.
		assertEquals(View.VISIBLE, carga.findViewById(R.id.input_importe).getVisibility());
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		assertEquals("Complete todos los campos.", ShadowToast.getTextOfLatestToast());
		assertFalse(carga.isFinishing());
	}

	@Test
	public void beyondTheTypesMaximumTheServiceRefusesAndTheDetailShowsWhy() throws Exception {
		login("chofer1", "1234");
		DetalleParada detalle = detalleDeParadaDelArchivo(50013);
		// Two sends of type 1 on stop 50013. The result intent is passed on each time so the
		// detail can show the refusal reason from the second send.
		for (int vez = 0; vez < 2; vez++) {
			CargaIncidencia carga = abrir(detalle, R.id.action_bar_incidencia, CargaIncidencia.class);
			elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 1);
			carga.findViewById(R.id.b_cargar_incidencia).performClick();
			idleUntil(carga::isFinishing);
			shadowOf(detalle).receiveResult(carga.getIntent(), shadowOf(carga).getResultCode(), shadowOf(carga).getResultIntent());
		}

		assertEquals("Se alcanzó la cantidad máxima de incidencias de este tipo para la parada", ShadowToast.getTextOfLatestToast());
		// The history still holds a single entry after both sends.
		assertEquals(1, historial(detalle).getAdapter().getCount());
	}

	@Test
	public void historyListsTheStopsIncidentsAndRefreshReloadsIt() throws Exception {
		login("chofer1", "1234");
		DetalleParada detalle = detalleDeParadaDelArchivo(50012);
		HistorialIncidencia historial = abrir(detalle, R.id.action_bar_historial_incidencia, HistorialIncidencia.class);
		ListView lista = historial.findViewById(R.id.historial_incidencias_list);
		// The adapter is only set once loading ends, so wait for it before counting.
		idleUntil(() -> lista.getAdapter() != null);
		assertEquals(1, lista.getAdapter().getCount());
		assertFila(lista, 0, "Demora en cliente", "02/06/2025", "Valor: 15");

		CargaIncidencia carga = abrir(detalle, R.id.action_bar_incidencia, CargaIncidencia.class);
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 1);
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		idleUntil(carga::isFinishing);
		// Refreshing the open history reloads it. Waiting for two rows shows the new incident
		// appended at position 1, dated today with "Valor: 0".
		shadowOf(historial).clickMenuItem(R.id.action_bar_refresh);
		idleUntil(() -> lista.getAdapter().getCount() == 2);
		assertFila(lista, 1, "Vehículo averiado", hoy(), "Valor: 0");
	}

	@Test
	public void anAmountWithThousandsPointAndDecimalCommaIsSentAsItsValue() throws Exception {
		CargaIncidencia carga = carga();
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 2);
		((EditText) carga.findViewById(R.id.input_importe)).setText("1.234,50");
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		idleUntil(carga::isFinishing);
		// Reads the last incident stored in the server data, which is the one just sent.
		JsonArray incidencias = server.datos.getAsJsonArray("incidencias");
		// "1.234,50" treats the point as a thousands separator and the comma as the decimal mark,
		// giving 1234.5 (checked within 1e-9).
		assertEquals(1234.5, incidencias.get(incidencias.size() - 1).getAsJsonObject().get("Valor").getAsDouble(), 1e-9);
	}

	@Test
	public void aFailedSendWithoutTheServerReturnsTheError() throws Exception {
		CargaIncidencia carga = carga();
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 1);
		// The server is made unreachable after the type is chosen. The form still finishes, but
		// with RES_ERROR.
		servidorInalcanzable();
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		idleUntil(carga::isFinishing);
		assertEquals(DetalleParada.RES_ERROR, shadowOf(carga).getResultCode());
	}

	@Test
	public void theLoadButtonIsDisabledOnceTheIncidentIsSent() throws Exception {
		CargaIncidencia carga = carga();
		elegir(carga.findViewById(R.id.eleccion_tipo_incidencia), 1);
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		// Checked right after the click and before idling, so the button is disabled at once. The
		// idle that follows lets the send finish.
		assertFalse(carga.findViewById(R.id.b_cargar_incidencia).isEnabled());
		idleUntil(carga::isFinishing);
	}

	@Test
	public void dismissingTheMotiveDialogLeavesNoTypeChosen() throws Exception {
		CargaIncidencia carga = carga();
		Spinner tipos = carga.findViewById(R.id.eleccion_tipo_incidencia);
		// Selecting 1 first makes the later selection of 0 a change, so its listener fires and
		// opens the motive dialog.
		elegir(tipos, 1);
		elegir(tipos, 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// After the dialog is cancelled, the selection is one past the last entry, meaning no type
		// is chosen.
		assertEquals(tipos.getAdapter().getCount(), tipos.getSelectedItemPosition());
		carga.findViewById(R.id.b_cargar_incidencia).performClick();
		assertEquals("Complete todos los campos.", ShadowToast.getTextOfLatestToast());
		assertFalse(carga.isFinishing());
	}

	/** The incident form of stop 50022, opened from its detail. */
	private static CargaIncidencia carga() throws Exception {
		login("chofer1", "1234");
		return abrir(detalleDeParadaDelArchivo(50022), R.id.action_bar_incidencia, CargaIncidencia.class);
	}

	/** Picks a spinner entry; its listener runs on the next layout. */
	private static void elegir(Spinner spinner, int pos) {
		spinner.setSelection(pos);
		// Idling the main looper runs that listener before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the detail menu's entry and the screen it starts, with its extras. */
	private static <T extends Activity> T abrir(DetalleParada detalle, int item, Class<T> pantalla) {
		shadowOf(detalle).clickMenuItem(item);
		// Takes the next started intent off the queue, which is the one the menu click just
		// started.
		Intent i = shadowOf(detalle).getNextStartedActivity();
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
		// setup() drives the screen through create, start and resume so its views exist.
		return Robolectric.buildActivity(pantalla, i).setup().get();
	}

	private static ListView historial(DetalleParada detalle) {
		ListView lista = abrir(detalle, R.id.action_bar_historial_incidencia, HistorialIncidencia.class).findViewById(R.id.historial_incidencias_list);
		// The history fills its list once loading ends, so wait for the adapter.
		idleUntil(() -> lista.getAdapter() != null);
		return lista;
	}

	private static void assertFila(ListView list, int pos, String tipo, String fecha, String valor) {
		// Passing a null convertView makes the adapter inflate and bind a fresh row.
		View fila = list.getAdapter().getView(pos, null, list);
		assertEquals(tipo, ((TextView) fila.findViewById(R.id.incidencia_item_list_tipo)).getText().toString());
		assertEquals(fecha, ((TextView) fila.findViewById(R.id.incidencia_item_list_fecha)).getText().toString());
		assertEquals(valor, ((TextView) fila.findViewById(R.id.incidencia_item_list_valor)).getText().toString());
	}

	private static String hoy() {
		// Today in UTC as dd/MM/yyyy, the same pattern as the rows' dates (for example
		// "02/06/2025").
		return new DateTime(DateTimeZone.UTC).toString("dd/MM/yyyy");
	}

	/** A camera app on the device, for the detail's photo intent. */
	private static void camara() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camara";
		info.activityInfo.name = "camara.Camara";
		// Any intent matching ACTION_IMAGE_CAPTURE now resolves to this activity info.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
	}

	private static void jpeg(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A 64×48 ARGB bitmap compressed at JPEG quality 90, so the file holds a readable
			// image.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
