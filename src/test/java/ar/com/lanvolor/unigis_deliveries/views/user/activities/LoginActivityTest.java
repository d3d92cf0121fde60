/*
 * Covers LoginActivity: a good login stores the session fields and the credentials, starts three
 * location services in a fixed order and opens MenuPrincipal. A wrong password, the user expirado
 * and the user viejo all keep the activity open without a session. With no server URL the start
 * opens Settings instead, and a stored session makes a new LoginActivity finish straight into the
 * menu.
 */
package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.location.LocationBackgroundService;
import ar.com.lanvolor.unigis_deliveries.location.LocationPendingService;
import ar.com.lanvolor.unigis_deliveries.location.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends StandInTest {

	@Test
	public void loginStoresTheSessionStartsTrackingAndOpensTheMenu() {
		// login hands back the LoginActivity it drove, so the next started activity is read from
		// that instance.
		LoginActivity activity = login("chofer1", "1234");

		assertEquals(MenuPrincipal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UNIApp.isLogged());
		assertFalse(session().getString("token", "").isEmpty());
		assertFalse(session().getString("sm", "").isEmpty());
		assertEquals("chofer1", session().getString("login", ""));
		// The version string stored here is the same one quoted in the incompatible-server message
		// further down.
		assertEquals("5.180", session().getString("version_server", ""));
		assertEquals("chofer1", defaultPrefs().getString(Constants.KEY_USER, ""));
		assertEquals("1234", defaultPrefs().getString(Constants.KEY_PASSWORD, ""));
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		// getNextStartedService pops the queue, so these three asserts also fix the order in which
		// the services start.
		assertEquals(LocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(LocationPendingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(LocationBackgroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServiceMessageAndStays() {
		LoginActivity activity = login("chofer1", "mal");

		assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(UNIApp.isLogged());
	}

	@Test
	public void expiredPasswordAndIncompatibleServerRefuseTheSession() {
		LoginActivity activity = login("expirado", "1234");
		assertFalse(activity.isFinishing());
		assertFalse(UNIApp.isLogged());
		// For expirado only a non-empty toast is required; its text is not checked.
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		// Reset so the toast read next belongs to the viejo login and not to this one.
		ShadowToast.reset();

		activity = login("viejo", "1234");
		assertEquals("Servidor incompatible (versión 5.180)", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(UNIApp.isLogged());
		// The refused session leaves the token empty.
		assertEquals("", session().getString("token", ""));
	}

	@Test
	public void withNoServerUrlTheStartLeadsToSettings() {
		// The key is removed before the activity is built, since its startup decides between the
		// form and Settings.
		defaultPrefs().edit().remove(Constants.KEY_URL_SERVER).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aStoredSessionSkipsTheLoginForm() {
		login("chofer1", "1234");
		// Built while the first login's session is still stored, so it hands over to MenuPrincipal
		// without the form being used.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertTrue(again.isFinishing());
		assertEquals(MenuPrincipal.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
