/*
 * Checks the settings screen: each preference key the app reads must have a preference on it, and
 * the server root kept by Settings must be the configured address with its service path removed.
 */
package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SettingsTest extends StandInTest {

	@Test
	public void settingsShowTheKeysTheAppReads() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

		// The key doubles as the assertion message, so a failure names the missing preference.
		for (String key : new String[]{Constants.KEY_URL_SERVER, Constants.KEY_GPS_URL, Constants.KEY_GPS_MOD, Constants.KEY_GPS_STATUS,
				Constants.KEY_GPS_SEND, Constants.KEY_GPS_REGISTER, Constants.KEY_USER, Constants.KEY_DOMINIO, Constants.KEY_NUM_SERIE,
				Constants.KEY_ENTREGAS, Constants.KEY_VIAJES, Constants.KEY_SUCURSAL, Constants.KEY_DEPOSITO})
			assertNotNull(key, settings.findPreference(key));
	}

	@Test
	public void serverRootDropsTheServicePath() {
		String root = "http://127.0.0.1:" + server.getPort();
		// The first assertion pins the full method URL built from the configured address; the
		// second needs getURLServidor to return only the part before
		// /Apps/Mobile/Service/Service.asmx.
		assertEquals(root + "/Apps/Mobile/Service/Service.asmx/iniciarSesion", RequestUtils.makeUrl("iniciarSesion"));
		assertEquals(root, Settings.getURLServidor());
	}
}
