/*
 * Drives the Map activity with fine location granted, once opened with a stop and the
 * ModificarUbicacion flag and once with the stop alone, and reads the GoogleMap held by the
 * activity's SupportMapFragment to check its single stop marker. With the flag, dragging the
 * marker and pressing the start button finishes the activity with RESULT_OK and the dragged
 * coordinates as string extras. Without it, a drag end puts the marker back on the stop's position
 * and a toast refuses the change.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends StandInTest {

	@Test
	public void showsTheStopAndReturnsTheDraggedPositionOnlyWhenRelocationIsAllowed() {
		login("chofer1", "1234");
		// Granted before any activity is built, so both setups below already run with location
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Parada parada = primeraParada();

		// As the state change opens it for a transition that allows relocating the stop.
		Map activity = Robolectric.buildActivity(Map.class, new Intent(RuntimeEnvironment.getApplication(), Map.class)
				.putExtra("Parada", parada).putExtra("ModificarUbicacion", true)).setup().get();
		assertFalse(activity.isFinishing());
		// Index 0 is the stop's marker, as the title and latitude checks on it show.
		Marker marcador = mapa(activity).getMarkers().get(0);
		assertEquals("Parada: Almacén Don Pedro", marcador.getTitle());
		assertEquals(-34.6037, marcador.getPosition().latitude, 1e-9);
		// The drag is simulated: the marker is moved by hand and the map's own drag listener is
		// called with it, since no touch gesture reaches the map here.
		marcador.setPosition(new LatLng(-34.61, -58.39));
		mapa(activity).getOnMarkerDragListener().onMarkerDragEnd(marcador);
		activity.findViewById(R.id.startActivityButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The dragged -34.61 comes back as the text "-34.61", so the result carries coordinates as
		// strings, not doubles.
		assertEquals("-34.61", shadowOf(activity).getResultIntent().getStringExtra("latitud"));
		assertEquals("-58.39", shadowOf(activity).getResultIntent().getStringExtra("longitud"));

		// From the stop's detail: dragging puts the marker back.
		Map soloVer = Robolectric.buildActivity(Map.class, new Intent(RuntimeEnvironment.getApplication(), Map.class)
				.putExtra("Parada", parada)).setup().get();
		marcador = mapa(soloVer).getMarkers().get(0);
		marcador.setPosition(new LatLng(-34.61, -58.39));
		mapa(soloVer).getOnMarkerDragListener().onMarkerDragEnd(marcador);
		// Back at -34.6037, the same latitude the first activity's marker showed before it was
		// dragged.
		assertEquals(-34.6037, marcador.getPosition().latitude, 1e-9);
		assertEquals("No está permitido modificar la ubicaci?n de la parada", ShadowToast.getTextOfLatestToast());
	}

	/** The first stop of trip 1001, as the list hands it to the detail. */
	private static Parada primeraParada() {
		return (Parada) tocarParadaDelViaje1001(0).getSerializableExtra("Parada");
	}

	/**
	 * Reads the map at once: the value is taken right after getMapAsync returns, so this works
	 * only when the callback has already run, and otherwise returns null.
	 */
	private static GoogleMap mapa(Map activity) {
		GoogleMap[] mapa = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
		return mapa[0];
	}
}
