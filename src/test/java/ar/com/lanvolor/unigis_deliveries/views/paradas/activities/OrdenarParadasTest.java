package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdenarParadasTest extends StandInTest {

	@Test
	public void theNewOrderIsSavedAndTheListShowsIt() throws Exception {
		server.datos.getAsJsonObject("configuracion").addProperty("OrdenarParadas", true);
		login("chofer1", "1234");
		ListadoParadas lista = abrirLista();
		idleUntil(() -> referencias(lista).equals(Arrays.asList("PD-50011", "PD-50012", "PD-50013")));
		RoboMenu menu = new RoboMenu(lista);
		lista.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_Ordenar_Paradas).isVisible());

		shadowOf(lista).clickMenuItem(R.id.action_Ordenar_Paradas);
		OrdenarParadas activity = Robolectric.buildActivity(OrdenarParadas.class, shadowOf(lista).getNextStartedActivity()).setup().get();
		ListView filas = (ListView) activity.findViewById(R.id.ordenar_paradas_lista);
		filas.setItemChecked(2, true);
		activity.findViewById(R.id.ordenar_paradas_subir).performClick();
		activity.findViewById(R.id.ordenar_paradas_subir).performClick();
		assertEquals("1 - PD-50013 - Farmacia San Martín", filas.getItemAtPosition(0));
		activity.findViewById(R.id.ordenar_paradas_guardar).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("Orden de paradas guardado", ShadowToast.getTextOfLatestToast());

		ListadoParadas otra = abrirLista();
		idleUntil(() -> referencias(otra).equals(Arrays.asList("PD-50013", "PD-50011", "PD-50012")));
		assertEquals("1", ((TextView) lista(otra).getChildAt(0).findViewById(R.id.parada_list_row_orden)).getText().toString());
	}

	private static ListadoParadas abrirLista() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoParadas.class).putExtra("IdViaje", 1001).putExtra("IdJornada", 501)
				.putExtra("TipoOperacion", "Distribución").putExtra("cantidad_paradas", 3);
		return Robolectric.buildActivity(ListadoParadas.class, i).setup().get();
	}

	private static RecyclerView lista(Activity activity) {
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.list_paradas_main);
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}

	private static List<String> referencias(Activity activity) {
		RecyclerView rv = lista(activity);
		List<String> refs = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++)
			refs.add(((TextView) rv.getChildAt(i).findViewById(R.id.parada_list_row_referencia)).getText().toString());
		return refs;
	}
}
