/*
 * Checks MapaMostrarParadas, reached from the stop list's map menu item or built directly with a
 * trip id. The first test follows the full path: three stop markers, then the planned-events item
 * adds one five-point polyline and a depot marker at the route's first point; a first tap on a
 * stop marker only shows a toast, a second opens DetalleParada for that stop, and the navigation
 * button then starts an intent with that stop's coordinates. The other two tests feed data with
 * nothing to place, an empty jsonobj extra or an offline trip without positions, and expect no
 * markers.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MapaMostrarParadasTest extends StandInTest {

	@Test
	public void showsTheStopsAndTheTripsPlannedRouteAndASecondTapOpensTheStop() {
		login("chofer1", "1234");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ListadoParadas lista = listaDelViaje1001();
		// The menu item is clicked only once the RecyclerView exists and has an adapter, that is,
		// once the list has loaded.
		idleUntil(() -> lista.findViewById(R.id.list_paradas_main) != null
				&& ((android.support.v7.widget.RecyclerView) lista.findViewById(R.id.list_paradas_main)).getAdapter() != null);
		shadowOf(lista).clickMenuItem(R.id.action_bar_mapa);
		// The started intent is not run by itself; it is built into the activity by hand below, so
		// it carries exactly the extras the list put in.
		Intent abrirMapa = shadowOf(lista).getNextStartedActivity();
		assertEquals(MapaMostrarParadas.class.getName(), abrirMapa.getComponent().getClassName());

		MapaMostrarParadas activity = Robolectric.buildActivity(MapaMostrarParadas.class, abrirMapa).setup().get();
		GoogleMap mapa = mapa(activity);
		List<Marker> marcadores = mapa.getMarkers();
		assertEquals(3, marcadores.size());
		assertEquals("Parada: Kiosco La Esquina", marcadores.get(1).getTitle());
		// Marker 1 is the second stop; the same stop's id, 50012, is checked in the detail intent
		// further down.
		assertPunto(-34.6131, -58.3772, marcadores.get(1).getPosition());

		shadowOf(activity).clickMenuItem(R.id.action_eventos_planificados);
		// The route arrives asynchronously, so the test idles until exactly one polyline has been
		// drawn.
		idleUntil(() -> mapa.getPolylines().size() == 1);
		List<LatLng> ruta = mapa.getPolylines().get(0).getPoints();
		assertEquals(5, ruta.size());
		assertPunto(-34.6408, -58.4003, ruta.get(0));
		assertPunto(-34.6037, -58.3816, ruta.get(1));
		assertPunto(-34.6019, -58.3747, ruta.get(3));
		// marcadores was read when the map held three markers, yet index 3 exists here, so the
		// list from getMarkers reflects markers added afterwards.
		assertEquals("CEDIS", marcadores.get(3).getTitle());
		assertPunto(-34.6408, -58.4003, marcadores.get(3).getPosition());

		// Cleared so the null check after the first tap cannot pick up an activity started
		// earlier.
		shadowOf(activity).clearNextStartedActivities();
		// Two taps on the same marker: the first starts nothing and only asks for another tap, the
		// second starts the detail.
		activity.onMarkerClick(marcadores.get(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Pulse de nuevo para ir a cambiar estado", ShadowToast.getTextOfLatestToast());
		activity.onMarkerClick(marcadores.get(1));
		Intent detalle = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetalleParada.class.getName(), detalle.getComponent().getClassName());
		assertEquals(50012, ((Parada) detalle.getSerializableExtra("Parada")).getIdParada());

		activity.findViewById(R.id.waze_btn).performClick();
		// The navigation URI uses -34.6131,-58.3772, the position of marker 1, the marker tapped
		// just before.
		assertEquals("waze://?ll=-34.6131,-58.3772&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aStopsExtraThatDoesNotParseShowsAnEmptyMap() {
		login("chofer1", "1234");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapaMostrarParadas activity = Robolectric.buildActivity(MapaMostrarParadas.class, new Intent(RuntimeEnvironment.getApplication(),
				MapaMostrarParadas.class).putExtra("IdViaje", 1001).putExtra("jsonobj", "")).setup().get();
		assertEquals(0, mapa(activity).getMarkers().size());
	}

	/** Offline with no stored stops, and a planned route whose stops and depots have no position. */
	@Test
	public void aTripWithoutStopsOrRoutePointsShowsAnEmptyMap() {
		login("chofer1", "1234");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The third entry of the server's viajes is edited in place before the activity asks for
		// trip 1003; blank depot descriptions and a stop without Latitud leave nothing that can be
		// placed.
		JsonObject viaje = server.datos.getAsJsonArray("viajes").get(2).getAsJsonObject();
		viaje.addProperty("DepositoSalidaDescripcion", "");
		viaje.addProperty("DepositoLlegadaDescripcion", "");
		viaje.getAsJsonArray("Paradas").get(0).getAsJsonObject().remove("Latitud");
		session().edit().putBoolean("modo_offline", true).commit();
		ViajePadaraItem.cleanCache();
		MapaMostrarParadas activity = Robolectric.buildActivity(MapaMostrarParadas.class, new Intent(RuntimeEnvironment.getApplication(),
				MapaMostrarParadas.class).putExtra("IdViaje", 1003)).setup().get();

		shadowOf(activity).clickMenuItem(R.id.action_eventos_planificados);
		// The toast marks that the planned-route step has finished, so the marker count below is
		// read only after it.
		idleUntil(() -> "Polilineas aplicadas".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, mapa(activity).getMarkers().size());
	}

	/**
	 * Same immediate read as the other map helper, here on the mapListaParadas fragment; returns
	 * null if the callback has not run.
	 */
	private static GoogleMap mapa(MapaMostrarParadas activity) {
		GoogleMap[] mapa = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapListaParadas)).getMapAsync(m -> mapa[0] = m);
		return mapa[0];
	}

	/**
	 * Both coordinates are compared with a tolerance of 1e-9, so values such as -34.6131 must
	 * match to every listed decimal.
	 */
	private static void assertPunto(double latitud, double longitud, LatLng punto) {
		assertEquals(latitud, punto.latitude, 1e-9);
		assertEquals(longitud, punto.longitude, 1e-9);
	}
}
