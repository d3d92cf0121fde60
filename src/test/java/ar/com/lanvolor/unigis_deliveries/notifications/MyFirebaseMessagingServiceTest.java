/*
 * Checks that a push for trip 1001 handled by MyFirebaseMessagingService posts notification id 1,
 * and that tapping it opens ListadoParadas on that trip. The opened list is expected to hold the
 * trip's three stops. One case turns UNIApp.paradasAgrupadas on first; another sends the same data
 * with no notification text and checks that the tap target still carries the trip id.
 */
package ar.com.lanvolor.unigis_deliveries.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends StandInTest {

	@Test
	public void aPushMessageShowsTheTripNotificationThatOpensItsStops() {
		login("chofer1", "1234");
		Intent abre = notificacionDelViaje1001();

		assertEquals(ListadoParadas.class.getName(), abre.getComponent().getClassName());
		// The trip id arrives as an int extra, taken from the idViaje string in the message data.
		assertEquals(1001, abre.getIntExtra("IdViaje", 0));
		assertTrue(abre.getBooleanExtra("es_notificacion", false));
		// Three rows, the same as cantidad_paradas in the message data.
		assertEquals(3, filasAlAbrir(abre));
	}

	@Test
	public void withGroupedStopsTheNotificationStillListsTheWholeTrip() {
		login("chofer1", "1234");
		UNIApp.paradasAgrupadas = true; // as setConf leaves it for ParadasAgrupadas

		// Grouping does not shrink the list opened from the notification: the three stops still
		// give three rows.
		assertEquals(3, filasAlAbrir(notificacionDelViaje1001()));
	}

	@Test
	public void aDataOnlyMessageStillShowsTheTripNotification() {
		login("chofer1", "1234");
		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// The second argument is null here, which is the case the test name calls data-only.
		fcm.onMessageReceived(new RemoteMessage(datosDelViaje1001(), null));

		NotificationManager nm = (NotificationManager) UNIApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Unwraps the notification's PendingIntent to the intent it launches.
		assertEquals(1001, shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getIntExtra("IdViaje", 0));
	}

	/** Hands FCM's message to the service and returns what tapping the notification it shows opens. */
	private static Intent notificacionDelViaje1001() {
		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(datosDelViaje1001(), "Se le asignó el viaje 1001"));

		NotificationManager nm = (NotificationManager) UNIApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is where the tests expect the trip notification.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Se le asignó el viaje 1001", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * All values are strings, as FCM data payloads are.
	 */
	private static Map<String, String> datosDelViaje1001() {
		Map<String, String> datos = new HashMap<>();
		datos.put("idViaje", "1001");
		datos.put("idJornada", "501");
		datos.put("cantidad_paradas", "3");
		datos.put("tipo_operacion", "Distribución");
		return datos;
	}

	private static int filasAlAbrir(Intent abre) {
		ListadoParadas lista = Robolectric.buildActivity(ListadoParadas.class, abre).setup().get();
		RecyclerView rv = (RecyclerView) lista.findViewById(R.id.list_paradas_main);
		// The adapter is set only after the stops load, so the wait lets it arrive before the rows
		// are counted.
		idleUntil(() -> rv.getAdapter() != null);
		return rv.getAdapter().getItemCount();
	}
}
