/*
 * Tests MenuPrincipal: which module entries its grid shows from the default preferences, that a
 * single module opens its screen at once, and that the ServicioContinuo session flag registers a
 * receiver for screen-off and user-present broadcasts. It also checks that logout clears the
 * session, stops the three location services and reopens LoginActivity in a fresh task, that the
 * settings item opens Settings, and that an aged loginTime makes another activity send the user
 * back to LoginActivity. Started activities are popped from the shadows' queues, so some tests
 * clear them first.
 */
package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.location.LocationBackgroundService;
import ar.com.lanvolor.unigis_deliveries.location.LocationPendingService;
import ar.com.lanvolor.unigis_deliveries.location.LocationService;
import ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities.GeocodificacionActivity;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ObservacionCambioEstado;
import ar.com.lanvolor.unigis_deliveries.views.viajes.activities.ListadoViajesGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuPrincipalTest extends StandInTest {

	/**
	 * Pops the next started activity and returns its class name, or null when nothing was started.
	 */
	private static String started(android.app.Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void menuShowsTheEnabledModulesAndTheVersionAndOpensEach() {
		// With both keys on, the grid holds three entries: deliveries at 0, geocoding at 1 and
		// barcode at 2, as the click on position 1 opening GeocodificacionActivity confirms.
		defaultPrefs().edit().putBoolean(Constants.KEY_GEOCODE, true).putBoolean(Constants.KEY_CODEBAR, true).commit();
		MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();

		ListView grid = menu.findViewById(R.id.menu_principal_grid);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(menu.getString(R.string.menu_principal_confirmacion_entregas), grid.getAdapter().getItem(0));
		assertEquals(menu.getString(R.string.menu_principal_codigo_barras), grid.getAdapter().getItem(2));
		assertEquals("Versión: 1.0", ((TextView) menu.findViewById(R.id.settings_version)).getText().toString());
		// With several modules the menu opens nothing by itself, unlike the single-module case
		// below.
		assertEquals(null, started(menu));

		// performItemClick needs a row view, so the adapter builds one for position 1; 1 is also
		// passed as the row id.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals(GeocodificacionActivity.class.getName(), started(menu));
	}

	@Test
	public void aSingleModuleOpensDirectly() {
		MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();

		// With no module preference set in this test, the menu opens ListadoViajesGrid straight
		// away during setup.
		assertEquals(ListadoViajesGrid.class.getName(), started(menu));
	}

	@Test
	public void withServicioContinuoTheScreenReceiverIsRegistered() {
		session().edit().putBoolean("ServicioContinuo", true).commit();
		Robolectric.buildActivity(MenuPrincipal.class).setup();

		Application app = RuntimeEnvironment.getApplication();
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
	}

	@Test
	public void logoutFromTheMenuEndsTheSessionStopsTrackingAndShowsLogin() {
		login("chofer1", "1234");
		MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so the activity read after logout is the one logout started, not one left from
		// login or menu setup.
		shadowOf(app).clearNextStartedActivities();

		assertTrue(menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_logout)));

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Exactly these two flags: LoginActivity opens in a new task with the old task cleared.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertFalse(UNIApp.isLogged());
		// The default of x tells a missing key apart from an empty one, so these asserts require
		// both keys to be present and empty.
		assertEquals("", session().getString("token", "x"));
		assertEquals("", session().getString("sm", "x"));
		// Stopped services are gathered into a set, so the check covers all three without fixing
		// the order they stop in.
		java.util.Set<String> stopped = new java.util.HashSet<>();
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
			stopped.add(i.getComponent().getClassName());
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(LocationService.class.getName(),
				LocationBackgroundService.class.getName(), LocationPendingService.class.getName())), stopped);
	}

	@Test
	public void settingsItemOpensSettings() {
		MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_settings));
		assertEquals(Settings.class.getName(), started(menu));
	}

	@Test
	public void anExpiredSessionLeadsBackToLogin() {
		login("chofer1", "1234");
		// loginTime is moved 13 hours into the past; the asserts below show that age is treated as
		// an expired session.
		session().edit().putLong("loginTime", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();

		// Building ObservacionCambioEstado alone is enough to send the user back to LoginActivity,
		// so the session age is checked outside the menu too.
		Robolectric.buildActivity(ObservacionCambioEstado.class).setup();

		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(UNIApp.isLogged());
	}
}
