/*
 * Tests of the grouped stop list, where stops that share an address collapse into one row. The
 * @Before step turns on ParadasAgrupadas and adds stop 50014 as a copy of 50012, so trip 1001's
 * four stops show as three rows, the middle one holding two. abrir opens the list and waits for
 * those three rows, and lista lays the RecyclerView out on each call so its children exist. Row
 * buttons start activities from the application context wrapped in a chooser, which elegido
 * unwraps. Each started intent is consumed once, so every click is read by exactly one elegido
 * call.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.json.Parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListadoParadasAgrupadasTest extends StandInTest {

	/** Grouped stops configured, and a second stop at the address of 50012. */
	@Before
	public void paradasAgrupadas() throws Exception {
		JsonObject datos = server.datos;
		datos.getAsJsonObject("configuracion").addProperty("ParadasAgrupadas", true);
		JsonArray paradas = datos.getAsJsonArray("viajes").get(0).getAsJsonObject().getAsJsonArray("Paradas");
		// The server data outlives each test, so the copy is added only while the trip still has
		// its three original stops; otherwise a second run of this step would add 50014 again.
		if (paradas.size() == 3) {
			// deepCopy keeps every field of the second stop, its address included; only the id,
			// order and reference are changed afterwards.
			JsonObject otra = paradas.get(1).getAsJsonObject().deepCopy();
			otra.addProperty("IdParada", 50014);
			otra.addProperty("Orden", 4);
			otra.addProperty("Referencia", "PD-50014");
			paradas.add(otra);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void oneRowPerAddressOpensThatAddresssStops() {
		login("chofer1", "1234");
		ListadoParadasAgrupadas activity = abrir();
		RecyclerView rv = lista(activity);
		// The three rows are 50011, then 50012 with 50014, then 50013.
		assertEquals(3, rv.getChildCount());
		View fila = rv.getChildAt(1);
		assertEquals("Av. Belgrano 850, CABA", textoDeVista(fila, R.id.parada_list_row_descripcion));
		assertEquals("2 Paradas", textoDeVista(fila, R.id.parada_listrow_cantidad_paradas));
		// A single stop is labelled "1 Parada", in the singular.
		assertEquals("1 Parada", textoDeVista(rv.getChildAt(0), R.id.parada_listrow_cantidad_paradas));
		// Laid out on the default screen, each row button shows its whole word on one line.
		View decor = activity.getWindow().getDecorView();
		// An exact measure and layout at the window's size give the buttons their real widths;
		// native graphics mode makes getLineCount reflect the measured text.
		decor.measure(MeasureSpec.makeMeasureSpec(decor.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(decor.getHeight(), MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		for (int id : new int[] {R.id.button_listado_paradas, R.id.button_scanner, R.id.button_listado_bines}) {
			assertEquals(1, ((Button) rv.getChildAt(0).findViewById(id)).getLineCount());
		}

		fila.findViewById(R.id.button_listado_paradas).performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals("Av. Belgrano 850, CABA", i.getStringExtra("DomicilioOrden"));
		// The list built from that intent must show only the address's two stops, in this order.
		ListadoParadas paradas = Robolectric.buildActivity(ListadoParadas.class, i).setup().get();
		idleUntil(() -> referenciasDeParadas(paradas).equals(Arrays.asList("PD-50012", "PD-50014")));
	}

	@Test
	public void binsButtonListsTheBinsColouredByStateEvenForAStopWithoutBins() {
		login("chofer1", "1234");
		RecyclerView rv = lista(abrir());

		rv.getChildAt(1).findViewById(R.id.button_listado_bines).performClick();
		ListadoBines bines = Robolectric.buildActivity(ListadoBines.class, elegido()).setup().get();
		ListView filas = (ListView) bines.findViewById(R.id.list_bines);
		// populateItems creates the ListView's child rows so getChildAt returns views.
		shadowOf(filas).populateItems();
		assertEquals(2, filas.getCount());
		CharSequence bin = ((TextView) filas.getChildAt(0)).getText();
		assertTrue(bin.toString(), bin.toString().contains("BIN-0001") && bin.toString().contains("(Pendiente)"));
		ForegroundColorSpan color = ((Spanned) bin).getSpans(0, bin.length(), ForegroundColorSpan.class)[0];
		// The span's colour must equal the parsed colour for the bin's state value.
		assertEquals(Parser.parse_color(16750848), color.getForegroundColor());

		// Stop 50011's reply has no "BinesM".
		rv.getChildAt(0).findViewById(R.id.button_listado_bines).performClick();
		// A stop without bins still gets an empty list extra, not a missing one.
		assertEquals(0, elegido().getStringArrayListExtra("bines").size());
	}

	@Test
	public void scannerButtonOpensTheStateChangeForTheRowsStop() {
		login("chofer1", "1234");
		lista(abrir()).getChildAt(2).findViewById(R.id.button_scanner).performClick();

		Intent cambio = elegido();
		assertEquals(CambioEstadoParada.class.getName(), cambio.getComponent().getClassName());
		assertEquals(50013, ((Parada) cambio.getSerializableExtra("Parada")).getIdParada());
	}

	@Test
	public void anOfflineRefreshKeepsTheCountPerAddress() throws Exception {
		login("chofer1", "1234");
		// With modo_offline set, the refresh is expected to use the ViajePadaraItem cache, which
		// is seeded below in the {"d": [viaje]} shape that hydrateArray takes.
		session().edit().putBoolean("modo_offline", true).commit();
		JSONObject viaje = new JSONObject(server.datos.getAsJsonArray("viajes").get(0).toString());
		ViajePadaraItem.hydrateArray(new JSONObject().put("d", new JSONArray().put(viaje)));
		ListadoParadasAgrupadas activity = abrir();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_refresh));
		assertEquals("2 Paradas", textoDeVista(lista(activity).getChildAt(1), R.id.parada_listrow_cantidad_paradas));
		// Empties the cache so the seeded trip does not carry into other tests.
		ViajePadaraItem.cleanCache();
	}

	private static ListadoParadasAgrupadas abrir() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoParadasAgrupadas.class).putExtra("IdViaje", 1001).putExtra("IdJornada", 501)
				.putExtra("TipoOperacion", "Distribución").putExtra("cantidad_paradas", 4);
		ListadoParadasAgrupadas activity = Robolectric.buildActivity(ListadoParadasAgrupadas.class, i).setup().get();
		idleUntil(() -> lista(activity).getChildCount() == 3);
		return activity;
	}

	/** The intent inside the chooser the adapter started from the application context. */
	private static Intent elegido() {
		// getNextStartedActivity removes the intent it returns; a later call sees the next intent,
		// or null.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static RecyclerView lista(Activity activity) {
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.list_paradas_agrupadas_main);
		// Measuring with 0 (UNSPECIFIED) and laying out at 1000 by 2000 pixels makes the
		// RecyclerView create its child rows; without a layout, getChildCount stays 0.
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}
}
