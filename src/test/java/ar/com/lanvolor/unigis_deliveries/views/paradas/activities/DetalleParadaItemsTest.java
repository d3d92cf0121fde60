/*
 * Robolectric tests for a stop's items. The detail's Ítems action opens a list that loads the
 * stop's items, or in offline mode a stored copy. The list's menu opens an add form that checks
 * its fields, shows a volume derived from the dimensions, sends the item and finishes OK. That
 * result closes the list and then the detail, which returns force_req so the caller reloads.
 * Helpers fill the form, open screens from the intents that were started, build the options menu
 * on a RoboMenu, compare row texts in a fixed order and read stubs/server/data.json.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetalleParadaItemsTest extends StandInTest {

	@Test
	public void itemsButtonListsTheStopsItemsFromTheService() throws Exception {
		login("chofer1", "1234");
		ListadoParadaItems items = abrirItems(detalleDeParadaDelArchivo(50012));
		ListView list = items.findViewById(R.id.list_parada_items_main);
		idleUntil(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		assertFila(list, 0, "ART-300", "Galletitas surtidas x 24", "22.5 kg", "0.3 m3", "Cantidad: 3", "Pendiente: 3");
		assertFila(list, 1, "ART-400", "Yerba mate 10x1 kg", "20 kg", "0.2 m3", "Cantidad: 1", "Pendiente: 1");
	}

	@Test
	public void offlineModeListsTheStoredCopyWithoutTheService() throws Exception {
		login("chofer1", "1234");
		// commit() writes the offline flag at once, before the detail and list are opened.
		session().edit().putBoolean("modo_offline", true).commit();
		// Builds {"d": [...]} from only chofer1's trips in data.json, in the object shape
		// hydrateArray takes, and stores it through that call.
		JSONObject copia = new JSONObject().put("d", new JSONArray());
		JSONArray viajes = datos().getJSONArray("viajes");
		for (int i = 0; i < viajes.length(); i++)
			if (viajes.getJSONObject(i).getString("usuario").equals("chofer1")) copia.getJSONArray("d").put(viajes.getJSONObject(i));
		ViajePadaraItem.hydrateArray(copia);
		DetalleParada detalle = detalleDeParadaDelArchivo(50021);
		// The server becomes unreachable after the detail opens, so the list can only come from
		// the stored copy. The adapter is read with no wait.
		servidorInalcanzable();

		ListView list = abrirItems(detalle).findViewById(R.id.list_parada_items_main);

		assertEquals(2, list.getAdapter().getCount());
		assertFila(list, 0, "ART-100", "Agua mineral 6x1,5 L", "36 kg", "0.4 m3", "Cantidad: 4", "Pendiente: 4");
		assertFila(list, 1, "ART-600", "Aceite de girasol 12x900 ml", "34 kg", "0.5 m3", "Cantidad: 2", "Pendiente: 2");
	}

	@Test
	public void addedItemIsSavedListedAndTheDetailAsksForAReload() throws Exception {
		login("chofer1", "1234");
		DetalleParada detalle = detalleDeParadaDelArchivo(50031);
		ListadoParadaItems items = abrirItems(detalle);
		assertTrue(menu(items).findItem(R.id.action_add_paradaitem).isVisible());
		ParadaItemActivity form = abrirFormulario(items);
		Spinner unidades = form.findViewById(R.id.agregar_item_envase);
		assertEquals(3, unidades.getAdapter().getCount());
		assertEquals("Caja", unidades.getAdapter().getItem(1));

		// Unit 1 is "Caja", quantity 2, weight 12, dimensions 1.5 × 0.4 × 0.5. That is 0.3 per
		// unit, times 2 = 0.60 shown in the volume field.
		completar(form, 1, "2", "12", "1.5", "0.4", "0.5");
		assertEquals("0.60", ((EditText) form.findViewById(R.id.agregar_item_volumen)).getText().toString());
		form.findViewById(R.id.guardar_parada_item_boton).performClick();
		idleUntil(form::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The OK result cascades: the list finishes OK, then the detail finishes OK with force_req
		// true.
		shadowOf(items).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
		assertTrue(items.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());
		shadowOf(detalle).receiveResult(items.getIntent(), Activity.RESULT_OK, null);
		assertTrue(detalle.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detalle).getResultCode());
		assertTrue(shadowOf(detalle).getResultIntent().getBooleanExtra("force_req", false));

		ListView list = abrirItems(detalleDeParadaDelArchivo(50031)).findViewById(R.id.list_parada_items_main);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// The new item sits at position 1 with an empty reference, the unit name as its
		// description, and the unmultiplied weight.
		assertFila(list, 1, "", "Caja", "12 kg", "0.6 m3", "Cantidad: 2", "Pendiente: 2");
	}

	@Test
	public void theFormRefusesEmptyOrZeroFieldsAndTheServiceRefusesNegativeOnes() throws Exception {
		login("chofer1", "1234");
		ParadaItemActivity form = abrirFormulario(abrirItems(detalleDeParadaDelArchivo(50031)));

		completar(form, 0, "2", "12", "1.5", "0", "0.5");
		// A zero width is refused by the form itself, so the toast shows without idling.
		form.findViewById(R.id.guardar_parada_item_boton).performClick();
		assertEquals("Los campos son obligatorios, ninguno debe permanecer vacío", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// A negative quantity passes the form's check, so the refusal comes back from the service
		// after idling and the form stays open.
		completar(form, 0, "-2", "12", "1.5", "0.4", "0.5");
		form.findViewById(R.id.guardar_parada_item_boton).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error al crear el nuevo Item.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void aSmallItemWhoseVolumeShowsAsZeroIsSaved() throws Exception {
		login("chofer1", "1234");
		// Opens the form directly with an idParada extra instead of going through the list.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParadaItemActivity.class).putExtra("idParada", 50021);
		ParadaItemActivity form = Robolectric.buildActivity(ParadaItemActivity.class, i).setup().get();
		completar(form, 1, "1", "2", "0.1", "0.1", "0.1");
		// 0.1 × 0.1 × 0.1 = 0.001 shows as "0.00" at two decimals, yet the save still succeeds.
		assertEquals("0.00", ((EditText) form.findViewById(R.id.agregar_item_volumen)).getText().toString());
		form.findViewById(R.id.guardar_parada_item_boton).performClick();
		idleUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	@Test
	public void addingIsOfferedOnlyForPickupStops() throws Exception {
		login("chofer1", "1234");
		// Stop 50013's list hides the add action.
		assertFalse(menu(abrirItems(detalleDeParadaDelArchivo(50013))).findItem(R.id.action_add_paradaitem).isVisible());
	}

	private static void completar(ParadaItemActivity form, int unidad, String cantidad, String peso, String largo, String ancho, String alto) {
		((Spinner) form.findViewById(R.id.agregar_item_envase)).setSelection(unidad);
		((EditText) form.findViewById(R.id.agregar_item_cantidad)).setText(cantidad);
		((EditText) form.findViewById(R.id.agregar_item_peso)).setText(peso);
		((EditText) form.findViewById(R.id.agregar_item_largo)).setText(largo);
		((EditText) form.findViewById(R.id.agregar_item_ancho)).setText(ancho);
		((EditText) form.findViewById(R.id.agregar_item_alto)).setText(alto);
	}

	private static ParadaItemActivity abrirFormulario(ListadoParadaItems items) {
		shadowOf(items).clickMenuItem(R.id.action_add_paradaitem);
		Intent i = shadowOf(items).getNextStartedActivity();
		assertEquals(ParadaItemActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ParadaItemActivity.class, i).setup().get();
	}

	private static Menu menu(Activity activity) {
		// A RoboMenu lets the screen inflate its options menu without an action bar, so item
		// visibility can be read from it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Taps the detail's "Ítems" button and opens the screen it starts, with its extras. */
	private static ListadoParadaItems abrirItems(DetalleParada detalle) {
		// Calls the button's handler directly, with a null view.
		detalle.actionItems(null);
		Intent i = shadowOf(detalle).getNextStartedActivity();
		assertEquals(ListadoParadaItems.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ListadoParadaItems.class, i).setup().get();
	}

	private static void assertFila(ListView list, int pos, String... textos) {
		View fila = list.getAdapter().getView(pos, null, list);
		// The ids follow the order of textos: reference, description, weight, volume, quantity,
		// pending. Passing fewer texts fails with an index error.
		int[] ids = {R.id.parada_item_list_row_referencia, R.id.parada_item_list_row_descripcion, R.id.parada_item_list_row_peso_1,
				R.id.parada_item_list_row_volumen_1, R.id.parada_item_list_row_cantidad, R.id.parada_item_cantidad_entregada};
		for (int i = 0; i < ids.length; i++) assertEquals(textos[i], ((TextView) fila.findViewById(ids[i])).getText().toString());
	}

	private static JSONObject datos() throws Exception {
		// The path is read relative to the working directory and decoded as UTF-8.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
	}
}
