/*
 * Tests the alarm screen. It loads the alarm types into a list, and choosing one and confirming it
 * stores an alarm with the trip id and the device's last known position. entrar logs in, clears
 * earlier toasts and grants the location permission; alarmas opens the screen without extras.
 * Other tests cover loading with every location provider off, and the two failure paths. When
 * loading fails, the loading view is hidden. When creating fails, the content is shown again.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlarmaActivityTest extends StandInTest {

	@Test
	public void listsTheAlarmTypesAndCreatesTheChosenOneWithTheDevicePosition() throws Exception {
		login("chofer1", "1234");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(-34.59);
		aqui.setLongitude(-58.42);
		// The GPS provider is enabled and given a last known fix, so the alarm must carry -34.59
		// and -58.42.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);

		// The screen is reached from trip 1001's stop list through its action bar item, so the
		// alarm records IdViaje 1001.
		ListadoParadas lista = listaDelViaje1001();
		shadowOf(lista).clickMenuItem(R.id.action_bar_alarma);
		AlarmaActivity activity = Robolectric.buildActivity(AlarmaActivity.class, shadowOf(lista).getNextStartedActivity()).setup().get();
		ListView tipos = (ListView) activity.findViewById(R.id.list);
		idleUntil(() -> tipos.getAdapter() != null);
		// Three types are listed; row 1 is Accidente, which is saved as IdTipoAlarma 2.
		assertEquals(3, tipos.getAdapter().getCount());
		assertEquals("Accidente", tipos.getAdapter().getItem(1));

		// Clicking a type only opens a confirmation; the alarm is sent from the positive button.
		shadowOf(tipos).performItemClick(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("Alarma creada de manera exitosa.", ShadowToast.getTextOfLatestToast());
		JsonArray alarmas = server.datos.getAsJsonArray("alarmas");
		// Exactly one alarm is stored after the single confirmation.
		assertEquals(1, alarmas.size());
		JsonObject alarma = alarmas.get(0).getAsJsonObject();
		assertEquals(1001, alarma.get("IdViaje").getAsInt());
		assertEquals(2, alarma.get("IdTipoAlarma").getAsInt());
		assertEquals(-34.59, alarma.get("Latitud").getAsDouble(), 1e-9);
		assertEquals(-58.42, alarma.get("Longitud").getAsDouble(), 1e-9);
	}

	@Test
	public void withEveryLocationProviderOffTheTypesStillLoad() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled before the screen opens, so the types must load without any
		// position.
		for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
		entrar();
		ListView tipos = (ListView) alarmas().findViewById(R.id.list);
		idleUntil(() -> tipos.getAdapter() != null);
		assertEquals(3, tipos.getAdapter().getCount());
	}

	@Test
	public void failingToLoadTheTypesSaysSoAndHidesTheLoadingView() throws Exception {
		entrar();
		// The server is made unreachable after the login but before the screen opens, so the types
		// request fails.
		servidorInalcanzable();
		AlarmaActivity activity = alarmas();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No se pudo conectar con el servidor - Intente más tarde.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.alarmas_loading_form).getVisibility());
	}

	@Test
	public void failingToCreateTheAlarmSaysSoAndShowsTheListAgain() throws Exception {
		entrar();
		AlarmaActivity activity = alarmas();
		ListView tipos = (ListView) activity.findViewById(R.id.list);
		idleUntil(() -> tipos.getAdapter() != null);
		// The server goes unreachable only after the types have loaded, so only the creation
		// request fails.
		servidorInalcanzable();
		shadowOf(tipos).performItemClick(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.alarmas_loading_form).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alarmas_content_form).getVisibility());
	}

	/** A logged-in driver who allowed the location. */
	private static void entrar() {
		login("chofer1", "1234");
		// Toasts from the login are cleared, so the waits on getLatestToast stop only at this
		// screen's own toast.
		ShadowToast.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static AlarmaActivity alarmas() {
		return Robolectric.buildActivity(AlarmaActivity.class).setup().get();
	}
}
