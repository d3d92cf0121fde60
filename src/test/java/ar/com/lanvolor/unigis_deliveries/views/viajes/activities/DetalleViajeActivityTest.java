/*
 * Drives the trip detail screen from the trip grid. A logged-in driver long-presses a trip row,
 * the test takes the recorded start-for-result intent and builds the detail activity from it. The
 * detail then changes the trip state, either by tapping one of the possible states or, with the
 * server version set to 5.100, through a single activate/finish button. Each change ends with the
 * detail finishing and a toast. The test then hands the detail's result code back to the grid and
 * waits until the grid's item carries the new state id. The helpers find rows by trip id and lay
 * the grid out at a fixed size, because a GridView has no child views until it is measured and
 * laid out.
 */
package ar.com.lanvolor.unigis_deliveries.views.viajes.activities;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Viaje;
import ar.com.lanvolor.unigis_deliveries.json.Parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DetalleViajeActivityTest extends StandInTest {

	@Test
	public void aLongPressShowsTheTripAndATapOnAStateChangesIt() {
		login("chofer1", "1234");
		ListadoViajesGrid listado = abrirListado();
		ShadowActivity.IntentForResult pedido = pedirDetalle(listado, 1002);
		// The grid starts the detail for a result with request code 5.
		assertEquals(5, pedido.requestCode);
		DetalleViajeActivity detalle = Robolectric.buildActivity(DetalleViajeActivity.class, pedido.intent).setup().get();

		assertEquals("1002", texto(detalle, R.id.item_viaje_detalle_id));
		assertEquals("02/06/2025", texto(detalle, R.id.item_viaje_detalle_fecha_jornada));
		assertEquals("Depósito Norte", texto(detalle, R.id.item_viaje_detalle_deposito_llegada_des));
		assertEquals("1.2 m3", texto(detalle, R.id.item_viaje_detalle_volumen));
		assertEquals("95 kg", texto(detalle, R.id.item_viaje_detalle_peso));
		assertEquals("Planificado", texto(detalle, R.id.estado_viaje_actual));
		// Possible next states are cells of the table's first row; with the session's state
		// machine, Planificado allows only En curso.
		TableRow estados = (TableRow) ((TableLayout) detalle.findViewById(R.id.table_estados_viajes_posibles)).getChildAt(0);
		assertEquals(1, estados.getChildCount());
		assertEquals("En curso", ((TextView) estados.getChildAt(0).findViewById(R.id.estado_text_estado)).getText().toString());

		estados.getChildAt(0).performClick();
		// The detail finishes only after the server's reply is handled, so the test idles until
		// then before reading the toast.
		idleUntil(detalle::isFinishing);
		assertEquals("Operación OK", ShadowToast.getTextOfLatestToast());

		// Robolectric builds each activity on its own, so the detail's result code is passed to
		// the grid by hand; no data intent is needed.
		shadowOf(listado).receiveResult(pedido.intent, shadowOf(detalle).getResultCode(), null);
		// The grid reloads after the result; waiting for state id 2 makes sure the refreshed list
		// is in place before the row color is read.
		idleUntil(() -> viaje(listado, 1002).getIdEstadoViaje() == 2);
		GridView grid = (GridView) listado.findViewById(R.id.listado_viajes_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 3000);
		// The child index matches the adapter position only because every row fits in the
		// 1000x3000 box and the grid is not scrolled.
		View fila = grid.getChildAt(posicion(listado, 1002));
		// The state badge takes the new state's color, compared through Parser.parse_color so the
		// test does not depend on how the state's integer becomes a color.
		assertEquals(Parser.parse_color(2201331), ((GradientDrawable) fila.findViewById(R.id.item_viaje_estado).getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void belowVersion5161TheButtonActivatesOrFinishesAndAStaleChangeIsRefused() {
		login("chofer1", "1234");
		// A server version of 5.100 makes the detail show one button and hide the table of
		// possible states.
		session().edit().putString("version_server", "5.100").commit();
		ListadoViajesGrid listado = abrirListado();
		DetalleViajeActivity activar = abrirDetalle(listado, 1003);
		// Both screens for trip 1003 are built before either acts, so the second one asks for a
		// change from a state the trip has already left and is refused with Operación no
		// concretada.
		DetalleViajeActivity activarDeNuevo = abrirDetalle(listado, 1003);
		ShadowActivity.IntentForResult pedido = pedirDetalle(listado, 1001);
		DetalleViajeActivity finalizar = Robolectric.buildActivity(DetalleViajeActivity.class, pedido.intent).setup().get();

		assertEquals(View.GONE, activar.findViewById(R.id.table_estados_viajes_posibles).getVisibility());
		// The button label follows the trip's current state: 1003 can be activated and 1001
		// finished.
		assertEquals("Activar Viaje", texto(activar, R.id.bActivarViaje));
		assertEquals("Finalizar Viaje", texto(finalizar, R.id.bActivarViaje));

		activar.findViewById(R.id.bActivarViaje).performClick();
		idleUntil(activar::isFinishing);
		assertEquals("Operación OK", ShadowToast.getTextOfLatestToast());
		activarDeNuevo.findViewById(R.id.bActivarViaje).performClick();
		idleUntil(activarDeNuevo::isFinishing);
		assertEquals("Operación no concretada", ShadowToast.getTextOfLatestToast());
		finalizar.findViewById(R.id.bActivarViaje).performClick();
		idleUntil(finalizar::isFinishing);
		assertEquals("Operación OK", ShadowToast.getTextOfLatestToast());

		shadowOf(listado).receiveResult(pedido.intent, shadowOf(finalizar).getResultCode(), null);
		idleUntil(() -> viaje(listado, 1001).getIdEstadoViaje() == 3);
		// Trip 1003 stays at state 2, where the first activation put it, because the refused
		// change left it as it was.
		assertEquals(2, viaje(listado, 1003).getIdEstadoViaje());
	}

	/**
	 * Trips load asynchronously after setup, so the grid is only returned once it has items.
	 */
	private static ListadoViajesGrid abrirListado() {
		ListadoViajesGrid activity = Robolectric.buildActivity(ListadoViajesGrid.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.listado_viajes_grid);
		idleUntil(() -> grid.getCount() > 0);
		return activity;
	}

	/** Long-presses the trip's row, as the driver does, and returns the request for the detail. */
	private static ShadowActivity.IntentForResult pedirDetalle(ListadoViajesGrid listado, int idViaje) {
		GridView grid = (GridView) listado.findViewById(R.id.listado_viajes_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 3000);
		grid.getChildAt(posicion(listado, idViaje)).findViewById(R.id.contenedor_viaje).performLongClick();
		// Robolectric records the started intent without launching it; taking it here removes it
		// from the queue, so each call returns the request from this long-press.
		return shadowOf(listado).getNextStartedActivityForResult();
	}

	private static DetalleViajeActivity abrirDetalle(ListadoViajesGrid listado, int idViaje) {
		return Robolectric.buildActivity(DetalleViajeActivity.class, pedirDetalle(listado, idViaje).intent).setup().get();
	}

	/**
	 * Looks the trip up by id instead of assuming an order; a missing trip fails the test with an
	 * AssertionError that names the id.
	 */
	private static int posicion(ListadoViajesGrid listado, int idViaje) {
		GridView grid = (GridView) listado.findViewById(R.id.listado_viajes_grid);
		for (int i = 0; i < grid.getCount(); i++)
			if (((Viaje) grid.getAdapter().getItem(i)).getIdViaje() == idViaje) return i;
		throw new AssertionError("no trip " + idViaje);
	}

	/**
	 * Reads the adapter's current Viaje object, so after a reload it reflects the new state.
	 */
	private static Viaje viaje(ListadoViajesGrid listado, int idViaje) {
		return (Viaje) ((GridView) listado.findViewById(R.id.listado_viajes_grid)).getAdapter().getItem(posicion(listado, idViaje));
	}

	private static String texto(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
