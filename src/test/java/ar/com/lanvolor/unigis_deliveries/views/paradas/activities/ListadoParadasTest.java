/*
 * Tests of a trip's stop list against the test server. abrir opens ListadoParadas with the trip,
 * jornada 501, the operation type and the expected count, then waits until the rows' references
 * equal the expected list in order. Most tests then drive menu items, dialogs or activity results
 * and wait again for the list to change. Some tests edit the server's stop data through parada,
 * which returns the live Gson object, to model changes made elsewhere. conCambioEnCola prepares a
 * queued state change carrying a photo, plus an offline list; the two replay tests use it to check
 * what a resend uploads and what it keeps.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.PendingRequestsService;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListadoParadasTest extends StandInTest {

	@Test
	public void showsTheTripsStopsWithTheirFields() {
		login("chofer1", "1234");
		ListadoParadas activity = abrir(1001, Arrays.asList("PD-50011", "PD-50012", "PD-50013"));

		View fila = listaDeParadas(activity).getChildAt(0);
		// Row 0 is stop 50011.
		assertEquals("Almacén Don Pedro", textoDeVista(fila, R.id.parada_list_row_descripcion));
		assertEquals("Av. Corrientes 1234, CABA", textoDeVista(fila, R.id.parada_list_row_direccion));
		assertEquals("Entregada", textoDeVista(fila, R.id.parada_list_row_estado_parada_desc));
		// OR-ing in 0xFF000000 sets full alpha on the 24-bit colour value; both the colour last
		// set and the drawable's current colour are checked.
		assertEquals(0xFF000000 | 5025616, shadowOf((GradientDrawable) fila.findViewById(R.id.background_parada_bandera).getBackground()).getLastSetColor());
		assertEquals(0xFF000000 | 5025616, ((GradientDrawable) fila.findViewById(R.id.background_parada_bandera).getBackground()).getColor().getDefaultColor());
		// The order-type icon must come from the parada_cliente drawable.
		assertEquals(R.drawable.parada_cliente, shadowOf(((ImageView) fila.findViewById(R.id.img_tipoOrden)).getDrawable()).getCreatedFromResId());
		// Times are formatted in the default time zone, so the expected string holds on any
		// machine.
		DateTimeZone zona = DateTimeZone.forTimeZone(TimeZone.getDefault());
		assertEquals(new DateTime(1748865600000L, zona).toString("HH:mm") + " - " + new DateTime(1748869200000L, zona).toString("HH:mm"),
				textoDeVista(fila, R.id.parada_list_row_horario));
	}

	@Test
	public void aRowBoundToAnotherStopShowsThatStopsVarchar1() {
		login("chofer1", "1234");
		RecyclerView rv = listaDeParadas(abrir(1001, Arrays.asList("PD-50011", "PD-50012", "PD-50013")));
		// Row 0's holder is bound again to position 2, stop 50013, whose varchar1 view must become
		// visible on that reused row.
		RecyclerView.ViewHolder fila = rv.getChildViewHolder(rv.getChildAt(0));
		rv.getAdapter().onBindViewHolder(fila, 2);
		assertEquals(View.VISIBLE, fila.itemView.findViewById(R.id.parada_list_row_varchar1).getVisibility());
	}

	@Test
	public void searchScannerAndRefreshFilterTheList() {
		login("chofer1", "1234");
		ListadoParadas activity = abrir(1001, Arrays.asList("PD-50011", "PD-50012", "PD-50013"));

		shadowOf(activity).clickMenuItem(R.id.action_search);
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialogo).getView()).setText("kiosco");
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> referenciasDeParadas(activity).equals(Arrays.asList("PD-50012")));

		// Registers a package under the scanner app's name so the scan menu item sends the SCAN
		// intent for a result.
		PackageInfo zxing = new PackageInfo();
		zxing.packageName = "com.google.zxing.client.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(zxing);
		shadowOf(activity).clickMenuItem(R.id.action_search_CB);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Returns a scanned code as the scanner would; a confirmation dialog follows, and its
		// positive button filters the list to that stop.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PD-50013").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> referenciasDeParadas(activity).equals(Arrays.asList("PD-50013")));

		// Refresh drops the filter and brings back all three stops.
		shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
		idleUntil(() -> referenciasDeParadas(activity).size() == 3);
	}

	@Test
	public void tappingAStopOpensItsDetailAndItsResultReloadsTheList() throws Exception {
		login("chofer1", "1234");
		ListadoParadas activity = abrir(1002, Arrays.asList("PD-50021", "PD-50022"));

		listaDeParadas(activity).getChildAt(1).performClick();
		// The detail is started for a result, with the tapped stop 50022 as a serializable extra.
		Intent detalle = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DetalleParada.class.getName(), detalle.getComponent().getClassName());
		Parada parada = (Parada) detalle.getSerializableExtra("Parada");
		assertEquals(50022, parada.getIdParada());

		// The detail changed the stop's state on the service.
		JsonObject guardada = parada(1002, 1);
		guardada.addProperty("IdEstadoParada", 2);
		guardada.addProperty("EstadoParada__Descripcion", "Entregada");
		// The Parada passed back still holds its old state, so "Entregada" can only appear once
		// the list reloads the server's data.
		shadowOf(activity).receiveResult(detalle, Activity.RESULT_OK, new Intent().putExtra("Parada", parada).putExtra("force_req", false));
		idleUntil(() -> "Entregada".equals(textoDeVista(listaDeParadas(activity).getChildAt(1), R.id.parada_list_row_estado_parada_desc)));
	}

	@Test
	public void theStateFilterKeepsEachChoiceWhenAStateDoesNotAllowStops() throws Exception {
		login("chofer1", "1234");
		// A state that does not allow stops, listed before the others.
		JSONObject sm = new JSONObject(session().getString("sm", ""));
		sm.getJSONArray("Estados").put(new JSONObject().put("IdEstadoParada", 0).put("Descripcion", "En preparación").put("PermiteMobile", false));
		UNIApp.getMaquina().hidrateMaquina(sm);
		ListadoParadas activity = abrir(1001, Arrays.asList("PD-50011", "PD-50012", "PD-50013"));

		shadowOf(activity).clickMenuItem(R.id.action_EstadoParada);
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Position 1 of the filter dialog holds "Entregada".
		assertEquals("Entregada", dialogo.getListView().getItemAtPosition(1));
		shadowOf(dialogo).clickOnItem(1);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> referenciasDeParadas(activity).equals(Arrays.asList("PD-50011")));
		// The choice is stored under the state's description in the user_filter_stops preferences.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_filter_stops", Context.MODE_PRIVATE).getBoolean("Entregada", false));

		// A new list of the same trip opens already filtered to PD-50011, and its dialog must show
		// only the item at position 1 as checked.
		ListadoParadas otra = abrir(1001, Arrays.asList("PD-50011"));
		shadowOf(otra).clickMenuItem(R.id.action_EstadoParada);
		dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialogo.getListView()).populateItems();
		assertTrue(dialogo.getListView().isItemChecked(1));
		assertEquals(1, dialogo.getListView().getCheckedItemCount());
	}

	@Test
	public void exportOpensThePdfOfTheTripsStops() throws Exception {
		login("chofer1", "1234");
		ListadoParadas activity = abrir(1001, Arrays.asList("PD-50011", "PD-50012", "PD-50013"));

		shadowOf(activity).clickMenuItem(R.id.action_Exportar);
		Intent ver = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		// The URL is built from the test server's port and the trip id.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/Apps/Mobile/pdf/Exportar.aspx?IdViaje=1001", ver.getDataString());
		// The PDF is fetched over real HTTP from the test server, and its first page's text is
		// extracted with the PDF library.
		HttpURLConnection con = (HttpURLConnection) new URL(ver.getDataString()).openConnection();
		assertEquals("application/pdf", con.getContentType());
		byte[] pdf;
		try (InputStream in = con.getInputStream()) {
			pdf = in.readAllBytes();
		}
		PdfReader lector = new PdfReader(pdf);
		String texto = new PdfTextExtractor(lector).getTextFromPage(1);
		assertTrue(texto, texto.contains("Reparto zona centro"));
		int a = texto.indexOf("PD-50011 - Almacén Don Pedro"), b = texto.indexOf("PD-50012 - Kiosco La Esquina"), c = texto.indexOf("PD-50013 - Farmacia San Martín");
		// a >= 0 together with a < b < c proves that all three stops are present, in order.
		assertTrue(texto, a >= 0 && a < b && b < c);
	}

	/** Offline, the list resends a queued change the service already applied; it answers trace 0 "Cambio OK". */
	@Test
	public void aReplayedChangeAlreadyAppliedUploadsItsFilesOnce() throws Exception {
		ListadoParadas activity = conCambioEnCola();
		// Stop 50021 is index 0 of trip 1002; giving it state 2 on the server makes the replayed
		// change one that is already applied.
		parada(1002, 0).addProperty("IdEstadoParada", 2);

		shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
		// After the first file arrives, the sleep and the idle give any second upload time to land
		// before the count is checked to still be 1.
		idleUntil(() -> archivosDelServicio(50021).size() > 0);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, archivosDelServicio(50021).size());
		// The list's own reload ends in this test, not in the next one.
		idleUntil(() -> activity.findViewById(R.id.paradas_loading_form).getVisibility() == View.GONE);
	}

	/** A replay answered without data (an expired session) keeps the change queued. */
	@Test
	public void aReplayAnsweredWithoutDataKeepsTheChange() throws Exception {
		ListadoParadas activity = conCambioEnCola();
		// The state-change method now answers JSON null, as an expired session would.
		server.reemplazar(RequestUtils.nombreMetodoCEP(), (cuerpo, usuario) -> JsonNull.INSTANCE);
		try {
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
			shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
			// peek waits without consuming the intent, and get then reads it: an answer without
			// data sends the user to LoginActivity.
			idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
			PendingDataSource pendientes = new PendingDataSource(RuntimeEnvironment.getApplication());
			pendientes.open();
			// The single change stays in the pending store.
			assertEquals(1, pendientes.getAllPending().size());
			idleUntil(() -> activity.findViewById(R.id.paradas_loading_form).getVisibility() == View.GONE);
		} finally {
			// Runs even if an assertion fails, since the replaced handler lives on the shared
			// server.
			servidorNuevo();
		}
	}

	/** Stop 50021's delivery queued with a photo while the service was out of reach; the offline stop list of its trip. */
	private ListadoParadas conCambioEnCola() throws Exception {
		login("chofer1", "1234");
		Parada p = paradaDelServicio(50021);
		// A three-byte temporary file is attached as the stop's photo, so the change carries a
		// file.
		File foto = File.createTempFile("P_foto", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		servidorInalcanzable();
		CambiarEstado ce = cambiarAEntregada(p);
		idleUntil(ce::isFinishing);
		Intent cola;
		// Skips other started services until the PendingRequestsService intent, then stores its
		// change and files extras in the pending database without running that service.
		do cola = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!cola.getComponent().getClassName().equals(PendingRequestsService.class.getName()));
		PendingDataSource pendientes = new PendingDataSource(RuntimeEnvironment.getApplication());
		pendientes.open();
		pendientes.createPending(cola.getStringExtra("cambio_estado"), cola.getStringExtra("files"));
		// The server is reachable again and the session is offline, so the list built next opens
		// offline with the change queued.
		pointAppAtServer();
		session().edit().putBoolean("modo_offline", true).commit();
		return Robolectric.buildActivity(ListadoParadas.class, new Intent().putExtra("IdViaje", 1002)).setup().get();
	}

	/** The stop at that position of the trip in the service's data. */
	private static JsonObject parada(int idViaje, int posicion) {
		// Finds the trip by id and returns the live stop object at that position; returns null
		// when no trip has that id.
		for (JsonElement v : server.datos.getAsJsonArray("viajes"))
			if (v.getAsJsonObject().get("IdViaje").getAsInt() == idViaje)
				return v.getAsJsonObject().getAsJsonArray("Paradas").get(posicion).getAsJsonObject();
		return null;
	}

	private ListadoParadas abrir(int idViaje, List<String> esperadas) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoParadas.class);
		i.putExtra("IdViaje", idViaje);
		i.putExtra("IdJornada", 501);
		i.putExtra("TipoOperacion", "Distribución");
		// cantidad_paradas is the expected number of stops.
		i.putExtra("cantidad_paradas", esperadas.size());
		ListadoParadas activity = Robolectric.buildActivity(ListadoParadas.class, i).setup().get();
		idleUntil(() -> referenciasDeParadas(activity).equals(esperadas));
		return activity;
	}
}
