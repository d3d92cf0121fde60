/*
 * Checks stop reordering for trip 1001 with OrdenarParadas enabled in the server's configuration:
 * the list's options menu shows the reorder item, the OrdenarParadas screen moves the third stop
 * to the top with two presses of the up button, and saving finishes the screen with a confirmation
 * toast. A freshly opened list then shows the saved order, with the moved stop numbered 1.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdenarParadasTest extends StandInTest {

	@Test
	public void theNewOrderIsSavedAndTheListShowsIt() throws Exception {
		// Set before login runs, so any configuration read during login already includes the flag.
		server.datos.getAsJsonObject("configuracion").addProperty("OrdenarParadas", true);
		login("chofer1", "1234");
		ListadoParadas lista = listaDelViaje1001();
		idleUntil(() -> referenciasDeParadas(lista).equals(Arrays.asList("PD-50011", "PD-50012", "PD-50013")));
		// A RoboMenu is filled by hand because checking the item's visibility needs the menu
		// object itself.
		RoboMenu menu = new RoboMenu(lista);
		lista.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_Ordenar_Paradas).isVisible());

		shadowOf(lista).clickMenuItem(R.id.action_Ordenar_Paradas);
		OrdenarParadas activity = Robolectric.buildActivity(OrdenarParadas.class, shadowOf(lista).getNextStartedActivity()).setup().get();
		ListView filas = (ListView) activity.findViewById(R.id.ordenar_paradas_lista);
		// Row 2 holds PD-50013; two presses of the up button take it from position 2 to position
		// 0, as the next assert shows.
		filas.setItemChecked(2, true);
		activity.findViewById(R.id.ordenar_paradas_subir).performClick();
		activity.findViewById(R.id.ordenar_paradas_subir).performClick();
		assertEquals("1 - PD-50013 - Farmacia San Martín", filas.getItemAtPosition(0));
		activity.findViewById(R.id.ordenar_paradas_guardar).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("Orden de paradas guardado", ShadowToast.getTextOfLatestToast());

		// A new list rather than the first one, so the order shown comes from what was saved and
		// not from leftover state.
		ListadoParadas otra = listaDelViaje1001();
		idleUntil(() -> referenciasDeParadas(otra).equals(Arrays.asList("PD-50013", "PD-50011", "PD-50012")));
		assertEquals("1", ((TextView) listaDeParadas(otra).getChildAt(0).findViewById(R.id.parada_list_row_orden)).getText().toString());
	}
}
