/*
 * Exercises the trip grid. It checks the rows for the logged-in driver's trips, with description,
 * workday, date, operation type, stop count and state color, and the notice shown to a user with
 * no trips. It also checks which stops screen a tap opens, the offline copy kept in preferences
 * and shown without a network, reloading from the menu, and the colors of the possible states in
 * the detail. Each test logs in first and waits for the grid to fill. Rows are read only after
 * laying the grid out at a fixed size. The state-machine test rehydrates the machine from the
 * session's copy at the end.
 */
package ar.com.lanvolor.unigis_deliveries.views.viajes.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.util.ComplexPreferences;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadas;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadasAgrupadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListadoViajesGridTest extends StandInTest {

	@Test
	public void theListShowsTheUsersTripsByStateAndTheFirstOpensItsStops() {
		login("chofer1", "1234");
		ListadoViajesGrid activity = abrirListado();
		GridView grid = (GridView) activity.findViewById(R.id.listado_viajes_grid);

		// chofer1 has three trips; in the order shown, trip 1002 is first and 1001 last, which the
		// click tests below rely on.
		assertEquals(3, grid.getCount());
		View primera = fila(grid, 0);
		assertEquals("Reparto zona norte", textoDeVista(primera, R.id.item_viaje_desc));
		assertEquals("Jornada 501", textoDeVista(primera, R.id.item_viaje_id_jornada));
		assertEquals("02/06/2025", textoDeVista(primera, R.id.item_viaje_fecha_jornada));
		assertEquals("Distribución", textoDeVista(primera, R.id.item_tipo_operacion));
		// For trip 1002 the count is 2, the same number passed as cantidad_paradas when the row is
		// tapped.
		assertEquals("2 Paradas", textoDeVista(primera, R.id.item_viaje_numero_paradas));
		assertEquals("Retiro en proveedor", textoDeVista(fila(grid, 1), R.id.item_viaje_desc));
		assertEquals("Reparto zona centro", textoDeVista(fila(grid, 2), R.id.item_viaje_desc));
		// Each row's badge color comes from its trip's state, so the first and last rows here are
		// in different states.
		assertEquals(Parser.parse_color(10395294), color(fila(grid, 0)));
		assertEquals(Parser.parse_color(2201331), color(fila(grid, 2)));

		// A short tap opens the stops list, while a long-press opens the detail; the intent
		// carries trip id, workday id, operation type and stop count.
		primera.findViewById(R.id.contenedor_viaje).performClick();
		Intent paradas = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListadoParadas.class.getName(), paradas.getComponent().getClassName());
		assertEquals(1002, paradas.getIntExtra("IdViaje", 0));
		assertEquals(501, paradas.getIntExtra("IdJornada", 0));
		assertEquals("Distribución", paradas.getStringExtra("TipoOperacion"));
		assertEquals(2, paradas.getIntExtra("cantidad_paradas", 0));
	}

	@Test
	public void aUserWithoutTripsSeesTheNotice() {
		login("sinviajes", "1234");
		// abrirListado is not used because this user's grid never gets items; the test waits for
		// the notice instead.
		ListadoViajesGrid activity = Robolectric.buildActivity(ListadoViajesGrid.class).setup().get();
		TextView sinViajes = (TextView) activity.findViewById(R.id.sin_viajes);
		idleUntil(() -> sinViajes.getVisibility() == View.VISIBLE);

		assertEquals("El usuario no posee viajes disponibles", sinViajes.getText().toString());
	}

	@Test
	public void withGroupedStopsATripOpensTheGroupedList() {
		login("chofer1", "1234");
		// A static field on the application class, set before the grid is built so a tap picks the
		// grouped stops screen.
		UNIApp.paradasAgrupadas = true;
		ListadoViajesGrid activity = abrirListado();

		// Row 2 is trip 1001, which has three stops.
		fila((GridView) activity.findViewById(R.id.listado_viajes_grid), 2).findViewById(R.id.contenedor_viaje).performClick();
		Intent paradas = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListadoParadasAgrupadas.class.getName(), paradas.getComponent().getClassName());
		assertEquals(1001, paradas.getIntExtra("IdViaje", 0));
		assertEquals(3, paradas.getIntExtra("cantidad_paradas", 0));
	}

	@Test
	public void offlineModeStoresTheDownloadAndShowsItWithoutConnection() {
		login("chofer1", "1234");
		// With offline mode on, the grid stores its download in the unigismobile preferences, read
		// back below.
		session().edit().putBoolean("modo_offline", true).commit();
		abrirListado();

		ComplexPreferences guardado = ComplexPreferences.getComplexPreferences(RuntimeEnvironment.getApplication(), "unigismobile", Context.MODE_PRIVATE);
		// The stored reply keeps the trips under "d", one entry per trip.
		assertEquals(3, guardado.getJson("JsonOffLine").optJSONArray("d").length());
		// The download also fills the ViajePadaraItem cache with stops and stop items, checked
		// through trip 1003's first stop and one item id.
		assertEquals(50031, ViajePadaraItem.getParadasByIdViaje(1003).get(0).getIdParada());
		assertTrue(ViajePadaraItem.getParadaItems().stream().anyMatch(i -> i.getIdParadaItem() == 600311));
		String fecha = guardado.getObject("JsonOffLineDate", String.class);
		assertNotNull(fecha);

		// Without a connection, and with nothing in memory as after a restart, the stored copy is shown.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ShadowConnectivityManager reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Emptying the cache makes the second grid rely on the stored JSON.
		ViajePadaraItem.cleanCache();
		ListadoViajesGrid sinRed = Robolectric.buildActivity(ListadoViajesGrid.class).setup().get();

		assertEquals(3, ((GridView) sinRed.findViewById(R.id.listado_viajes_grid)).getCount());
		// The toast names the date saved along with the download.
		assertEquals("Viajes de " + fecha, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshFromTheMenuReloadsTheList() throws Exception {
		login("chofer1", "1234");
		// The first load fails, so the grid stays empty; the test waits for the loading view to go
		// away because the grid never gets items.
		servidorInalcanzable();
		ListadoViajesGrid activity = Robolectric.buildActivity(ListadoViajesGrid.class).setup().get();
		View cargando = activity.findViewById(R.id.viajes_grid_loading_form);
		idleUntil(() -> cargando.getVisibility() != View.VISIBLE);
		GridView grid = (GridView) activity.findViewById(R.id.listado_viajes_grid);
		assertEquals(0, grid.getCount());

		pointAppAtServer();
		// The refresh action reaches onOptionsItemSelected directly through a RoboMenuItem, with
		// no menu inflated.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_refresh));
		idleUntil(() -> grid.getCount() > 0);
		assertEquals(3, grid.getCount());
	}

	@Test
	public void theDetailColoursEachPossibleStateApart() throws Exception {
		login("chofer1", "1234");
		// A machine that allows two states after "Planificado".
		JSONObject sm = new JSONObject(session().getString("sm", ""));
		sm.getJSONArray("TransicionesEstadoViaje").put(new JSONObject("{IdEstadoViajeTransicion: 3, IdEstadoViajeOrigen: 1, IdEstadoViajeDestino: 3}"));
		UNIApp.getMaquina().hidrateMaquina(sm);
		ListadoViajesGrid activity = abrirListado();

		fila((GridView) activity.findViewById(R.id.listado_viajes_grid), 0).findViewById(R.id.contenedor_viaje).performLongClick();
		// The long-press only records a start-for-result intent, which is used directly to build
		// the detail.
		DetalleViajeActivity detalle = Robolectric.buildActivity(DetalleViajeActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		TableRow estados = (TableRow) ((TableLayout) detalle.findViewById(R.id.table_estados_viajes_posibles)).getChildAt(0);
		// Cells follow the transitions, state 2 first; each flag takes its own state's color, so
		// the two must differ.
		assertEquals(Parser.parse_color(2201331), colorEstado(estados.getChildAt(0)));
		assertEquals(Parser.parse_color(5025616), colorEstado(estados.getChildAt(1)));
		UNIApp.getMaquina().hidrateMaquina(new JSONObject(session().getString("sm", "")));
	}

	private static ListadoViajesGrid abrirListado() {
		ListadoViajesGrid activity = Robolectric.buildActivity(ListadoViajesGrid.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.listado_viajes_grid);
		idleUntil(() -> grid.getCount() > 0);
		return activity;
	}

	/**
	 * Lays the grid out at 1000x3000 before every read, since a GridView has no children until
	 * then; the child index is the adapter position only while all rows fit and nothing is
	 * scrolled.
	 */
	private static View fila(GridView grid, int posicion) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 3000);
		return grid.getChildAt(posicion);
	}

	private static int color(View fila) {
		// Assumes the badge background is a GradientDrawable with one solid color and reads that
		// color.
		return ((GradientDrawable) fila.findViewById(R.id.item_viaje_estado).getBackground()).getColor().getDefaultColor();
	}

	private static int colorEstado(View estado) {
		return ((GradientDrawable) estado.findViewById(R.id.estado_background_bandera).getBackground()).getColor().getDefaultColor();
	}
}
