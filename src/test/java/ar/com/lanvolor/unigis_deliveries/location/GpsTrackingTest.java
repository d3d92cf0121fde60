/*
 * Exercises GPS tracking end to end: LocationService and LocationBackgroundService turn simulated
 * positions into rows in the LocationDataSource queue, and LocationPendingService uploads those
 * rows to the server, where Gps.posiciones reads them back per user and serial. Preferences set by
 * enviarGps and the session decide whether and where positions are sent, while the queue's own
 * filter drops positions by accuracy, age and interval. Because the queue is a singleton, a
 * @Before hook clears it by reflection, and pasan moves its last-insert time back the same way.
 * Other tests check that stopping a service ends its updates, timer or thread, and which services
 * logout and boot start or stop.
 */
package ar.com.lanvolor.unigis_deliveries.location;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import standin.server.Gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GpsTrackingTest extends StandInTest {

	@Before
	public void freshQueue() throws Exception {
		// LocationDataSource is a process-wide singleton: each test gets one on its own application.
		Field instancia = LocationDataSource.class.getDeclaredField("instance");
		instancia.setAccessible(true);
		// Both arguments are null: the field is static, so there is no receiver, and the stored
		// instance is cleared.
		instancia.set(null, null);
	}

	@Test
	public void fusedPositionsAreQueuedAndUploadedToTheGpsServiceForTheUserAndSerial() {
		login("chofer1", "1234");
		enviarGps("SERIE-1");
		ServiceController<LocationService> rastreo = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		// Idling lets the service register its location request before a position is simulated.
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(locationManager()).simulateLocation(posicion(LocationManager.GPS_PROVIDER, -34.6037, 10, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one row is queued from the single fix, before any upload service runs.
		assertEquals(1, datos().getAllPending().size());
		ServiceController<LocationPendingService> envio = Robolectric.buildService(LocationPendingService.class).create().startCommand(0, 1);

		// Waits until the position has reached the server and its row has left the queue; both are
		// needed before reading it.
		idleUntil(() -> Gps.posiciones(server, "chofer1", "SERIE-1").size() == 1 && datos().getAllPending().isEmpty());
		JsonObject enviada = Gps.posiciones(server, "chofer1", "SERIE-1").get(0);
		assertEquals("-34.6037", enviada.get("Latitud").getAsString());
		// Positions from this service carry code P, while those from LocationBackgroundService
		// below carry G.
		assertEquals("P", enviada.get("Codigo").getAsString());
		envio.destroy();
		rastreo.destroy();
	}

	@Test
	public void gpsProviderPositionsAreQueuedOnTheTimerAndGoDirectToTheMainService() {
		login("chofer1", "1234");
		enviarGps("SERIE-2");
		// Directo mode, no _gps_url and a one-second send timer, so positions go to the main
		// service on the next tick.
		defaultPrefs().edit().putString("_gps_mod", "Directo").remove("_gps_url").putString("_gps_send_timer", "1").commit();
		ServiceController<LocationBackgroundService> fondo = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
		shadowOf(locationManager()).simulateLocation(posicion(LocationManager.GPS_PROVIDER, -34.55, 30, System.currentTimeMillis()));
		ServiceController<LocationPendingService> envio = Robolectric.buildService(LocationPendingService.class).create().startCommand(0, 1);

		idleUntil(() -> Gps.posiciones(server, "chofer1", "SERIE-2").size() == 1 && datos().getAllPending().isEmpty());
		JsonObject enviada = Gps.posiciones(server, "chofer1", "SERIE-2").get(0);
		assertEquals("-34.55", enviada.get("Latitud").getAsString());
		assertEquals("G", enviada.get("Codigo").getAsString());
		// The URL preference is still empty after the upload, so Directo did not write one back.
		assertEquals("", defaultPrefs().getString("_gps_url", ""));
		envio.destroy();
		fondo.destroy();
	}

	@Test
	public void theGpsUrlIsTheGpsServiceUnlessDirecto() {
		String raiz = "http://127.0.0.1:" + server.getPort() + "/";
		defaultPrefs().edit().putString("_gps_url", "http://gps.example/").commit();
		// With a _gps_url set and no Directo, the method name is appended to that base plus
		// Mapi/SOAP/GPS/Service.asmx/.
		assertEquals("http://gps.example/Mapi/SOAP/GPS/Service.asmx/LoginYInsertarEvento", RequestUtils.makeLocationUrl("LoginYInsertarEvento"));

		defaultPrefs().edit().putString("_gps_mod", "Directo").commit();
		// Directo wins even though _gps_url is still set: the base becomes the app's server root
		// plus Apps/Mobile/Service/Service.asmx/.
		assertEquals(raiz + "Apps/Mobile/Service/Service.asmx/LoginYInsertarEvento", RequestUtils.makeLocationUrl("LoginYInsertarEvento"));
	}

	@Test
	public void theQueueKeepsOrDropsPositionsByAccuracyAgeAndInterval() throws Exception {
		login("rastreo", "1234"); // its configuration has Accuracy 50
		LocationDataSource cola = datos();
		long t = System.currentTimeMillis();

		assertTrue(cola.createPending("P", posicion("fused", 1, 500, t), "{}"));       // the first one, however imprecise
		assertFalse(cola.createPending("P", posicion("fused", 2, 10, t + 1000), "{}")); // "P" within 60 s of the last one
		assertFalse(cola.createPending("G", posicion("gps", 3, 10, t - 1000), "{}"));   // older than the last one
		assertTrue(cola.createPending("G", posicion("gps", 4, 500, t + 2000), "{}"));   // "G" ignores accuracy
		assertFalse(cola.createPending("G", posicion("gps", 5, 10, t + 3000), "{}"));   // same source within 15 s
		// Moving the last insert back 61 s puts it outside the 60 s window that blocked the second
		// P position.
		pasan(cola, 61000);
		// pasan moves only the queue's insert time, not the positions' times, so t + 4000 is still
		// newer than position 4 at t + 2000; accuracy alone rejects it.
		assertFalse(cola.createPending("P", posicion("fused", 6, 100, t + 4000), "{}")); // worse than Accuracy 50
		assertTrue(cola.createPending("P", posicion("fused", 7, 40, t + 5000), "{}"));
		pasan(cola, 61000);
		// The clock is read again here, so the hour is counted from now, not from t.
		assertTrue(cola.createPending("P", posicion("fused", 8, 500, System.currentTimeMillis() + 3600000), "{}")); // over an hour later

		// Positions 1, 4, 7 and 8 were accepted and the other four rejected, so four rows remain.
		assertEquals(4, cola.getAllPending().size());
	}

	@Test
	public void locationServiceAsksTheSessionsPriorityAndStopsItsUpdatesWhenStopped() {
		login("rastreo", "1234"); // its configuration has PriorityAccuracy 3
		ServiceController<LocationService> rastreo = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<LocationRequest> pedidos = shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
		// PriorityAccuracy 3 in the session shows up as high-accuracy quality on the first GPS
		// request.
		assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, pedidos.get(0).getQuality());

		rastreo.destroy();
		// Destroying the service must leave no listener registered on the location manager.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theUploadThreadEndsWithItsService() throws Exception {
		login("chofer1", "1234");
		enviarGps("SERIE-3");
		ServiceController<LocationPendingService> envio = Robolectric.buildService(LocationPendingService.class).create().startCommand(0, 1);
		esperar(500); // its first round is over: it waits for the next one
		envio.destroy();

		// The row is queued after the service is gone and carries the credentials and serial an
		// upload would need, so only a still-running thread could send it.
		datos().createPending("P", posicion("fused", 1, 10, System.currentTimeMillis()),
				"{\"SystemUser\":\"chofer1\",\"Password\":\"1234\",\"NroSerie\":\"SERIE-3\",\"Codigo\":\"P\"}");
		// A live thread would have had 2.5 s to pick the row up; the empty server list and the row
		// still queued show that the thread ended.
		esperar(2500);
		assertTrue(Gps.posiciones(server, "chofer1", "SERIE-3").isEmpty());
		assertEquals(1, datos().getAllPending().size());
	}

	@Test
	public void theGpsTimerAndUpdatesEndWithItsService() throws Exception {
		login("chofer1", "1234");
		// GPS sending is off and the timer is one second; the timer is expected to copy the last
		// known fix into the preferences.
		defaultPrefs().edit().putBoolean("_gps_status", false).putString("_gps_send_timer", "1").commit();
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicion(LocationManager.GPS_PROVIDER, -34.7, 10, System.currentTimeMillis()));
		ServiceController<LocationBackgroundService> fondo = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
		// The timer has ticked once it has stored the latitude of the last known fix.
		idleUntil(() -> "-34.7".equals(defaultPrefs().getString(LocationBackgroundService.KEY_GPS_LATITUD, "")));

		fondo.destroy();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		// A short wait lets any tick already under way finish before the latitude is removed.
		esperar(200);
		defaultPrefs().edit().remove(LocationBackgroundService.KEY_GPS_LATITUD).commit();
		esperar(2000);
		// Two seconds cover about two ticks of the one-second timer, so the latitude staying
		// absent shows the timer stopped with the service.
		assertNull(defaultPrefs().getString(LocationBackgroundService.KEY_GPS_LATITUD, null));
	}

	@Test
	public void logoutStopsTrackingUnlessServicioContinuo() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		login("chofer1", "1234");
		UNIApp.logout();
		// Without ServicioContinuo, logout stops all three tracking services, and the shadow
		// records the stops in this order.
		assertEquals(LocationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(LocationBackgroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(LocationPendingService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		login("rastreo", "1234"); // ServicioContinuo
		while (app.getNextStoppedService() != null) ; // the login screen's own stops, before this session
		UNIApp.logout();
		// The ServicioContinuo session's logout stops none of them.
		assertNull(app.getNextStoppedService());
	}

	@Test
	public void bootStartsTrackingOnlyWithServicioContinuo() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		login("rastreo", "1234");
		UNIApp.logout();
		// Starts left over from login and logout are cleared so that only what the boot broadcast
		// starts is seen.
		app.clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(LocationPendingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(LocationBackgroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		// The boot receiver reads ServicioContinuo from the session kept after logout; switched
		// off, it must start nothing.
		session().edit().putBoolean("ServicioContinuo", false).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getNextStartedService());
	}

	/** What Settings holds for sending positions: on, this device's serial, the GPS service at the stand-in. */
	private static void enviarGps(String nroSerie) {
		// Points _gps_url at the local server's port and sets the register timer to one second.
		defaultPrefs().edit().putBoolean("_gps_status", true).putString("_gps_numero_serie", nroSerie)
				.putString("_gps_url", "http://127.0.0.1:" + server.getPort() + "/").putString("_gps_register_timer", "1").commit();
	}

	private static LocationDataSource datos() {
		LocationDataSource d = LocationDataSource.getInstance(UNIApp.getAppContext());
		// Opened on every call, because the tests use the queue right after getting it.
		d.open();
		return d;
	}

	private static LocationManager locationManager() {
		return (LocationManager) UNIApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location posicion(String proveedor, double latitud, float precision, long hora) {
		Location l = new Location(proveedor);
		l.setLatitude(latitud);
		// Longitude is fixed; the tests vary only provider, latitude, accuracy and time.
		l.setLongitude(-58.38);
		l.setAccuracy(precision);
		l.setTime(hora);
		return l;
	}

	/** Moves the queue's last insert back, as if that much time had gone by. */
	private static void pasan(LocationDataSource cola, long ms) throws Exception {
		Field f = LocationDataSource.class.getDeclaredField("fechaUltimoEvento");
		f.setAccessible(true);
		// Stores a new Date ms earlier than the current one; this needs a prior insert, so that
		// fechaUltimoEvento already holds a Date.
		f.set(cola, new Date(((Date) f.get(cola)).getTime() - ms));
	}

	/** Lets real time go by while the main looper keeps delivering replies. */
	private static void esperar(long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idle();
			// Idles in 20 ms steps so replies posted to the main looper are handled while
			// background threads run on real time.
			Thread.sleep(20);
		}
	}
}
