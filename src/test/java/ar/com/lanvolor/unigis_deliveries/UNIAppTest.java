/*
 * Checks app-wide behaviour of UNIApp under Robolectric. The main subject is the daily system log
 * in the public Documents/UNIGISMobile folder, which the tests expect only for a ServicioContinuo
 * session that has storage permission. Other cases cover loading a config and restoring the order
 * states on restart. Each test logs in, drives broadcasts or services, and reads the result back
 * from the file or from UNIApp's static state.
 */
package ar.com.lanvolor.unigis_deliveries;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ar.com.lanvolor.unigis_deliveries.location.LocationBackgroundService;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UNIAppTest extends StandInTest {

	private static final String[] ALMACENAMIENTO = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	@Test
	public void withServicioContinuoTheDailyLogKeepsLoginScreenEventsKillAndLogout() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALMACENAMIENTO);
		login("rastreo", "1234"); // ServicioContinuo
		Robolectric.buildActivity(MenuPrincipal.class).setup();
		pantalla(Intent.ACTION_SCREEN_OFF);
		KeyguardManager km = (KeyguardManager) UNIApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard locked, the test expects the next SCREEN_ON to be logged as SCREEN
		// LOCK and USER_PRESENT as SCREEN UNLOCK.
		shadowOf(km).setKeyguardLocked(true);
		pantalla(Intent.ACTION_SCREEN_ON);
		pantalla(Intent.ACTION_USER_PRESENT);
		ServiceController<LocationBackgroundService> fondo = Robolectric.buildService(LocationBackgroundService.class).create();
		// onTaskRemoved is called directly with no task intent, and it is the event expected as
		// APP KILLED.
		fondo.get().onTaskRemoved(null);
		fondo.destroy();
		UNIApp.logout();

		List<String> lineas = Files.readAllLines(registroDeHoy().toPath());
		String[] esperadas = {"LOGIN", "SCREEN OFF", "SCREEN LOCK", "SCREEN UNLOCK", "APP KILLED", "LOG OUT"};
		// Exactly six lines in this order, so an extra or missing event fails here before the
		// per-line match.
		assertEquals(esperadas.length, lineas.size());
		for (int i = 0; i < esperadas.length; i++) {
			// Each line must be a bracketed timestamp (four-digit year; two-digit month, day,
			// hour, minute and second), then the user, a pipe and the event.
			assertTrue(lineas.get(i), lineas.get(i).matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] rastreo \\| " + esperadas[i]));
		}
	}

	@Test
	public void withoutServicioContinuoOrStoragePermissionNothingIsLogged() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALMACENAMIENTO);
		login("chofer1", "1234");
		UNIApp.logout();
		// chofer1 has no ServicioContinuo, so no file is created even with storage granted.
		assertFalse(registroDeHoy().exists());

		// Second half: the ServicioContinuo user, but with storage denied.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ALMACENAMIENTO);
		login("rastreo", "1234");
		UNIApp.logout();
		assertFalse(registroDeHoy().exists());
	}

	@Test
	public void aConfigWithoutVersionSkipsTheCompatibilityCheck() throws Exception {
		JSONObject conf = new JSONObject(server.datos.getAsJsonObject("configuracion").toString());
		conf.remove("version");
		// There is no assertion, so the test passes as long as setConf accepts a config without
		// version without throwing.
		UNIApp.setConf(conf);
	}

	/** A restart restores the order states as the login left them (barcode ones), also with no stored units. */
	@Test
	public void aRestartRestoresTheBarcodeOrderStatesWithoutStoredUnits() {
		login("chofer1", "1234");
		session().edit().remove("um").commit();
		// The list is emptied so the assertion below can only pass if onCreate rebuilds it from
		// what the session kept.
		UNIApp.get_estadosOrden().clear();
		((UNIApp) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(Arrays.asList("Pendiente", "Entregada"), UNIApp.getEstadosOrden());
	}

	private static void pantalla(String accion) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(accion));
		// Idling the main looper delivers the broadcast to the registered receivers before the
		// caller's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File registroDeHoy() {
		// Today's file name is the date as yyyyMMdd in the default locale followed by _system.sys,
		// so the check depends on the clock's current day when it is read.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/UNIGISMobile"),
				new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + "_system.sys");
	}
}
