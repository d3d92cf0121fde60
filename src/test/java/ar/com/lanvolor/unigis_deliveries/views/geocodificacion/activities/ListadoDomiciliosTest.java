/*
 * Drives the address search behind the geocoding screen through Robolectric. The helper buscar
 * opens the geocoding screen and taps its register button. It then fills the form's external
 * address and client references, submits it, and returns the ListadoDomicilios it started once
 * that list's adapter exists. The first test fakes a GPS fix, picks the second listed address and
 * confirms the dialog. It then expects the app back on the geocoding screen with CLEAR_TOP and the
 * fix saved on that address in the server's data. The second test checks that every reference
 * given narrows the search and that an empty form starts nothing.
 */
package ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListadoDomiciliosTest extends StandInTest {

	@Test
	public void choosingAnAddressStoresTheDevicePositionAndReturnsToGeocoding() throws Exception {
		// Takes the screen the login started off that activity's queue, leaving it out of the way
		// of the intents read later.
		shadowOf(login("chofer1", "1234")).getNextStartedActivity();
		Application app = RuntimeEnvironment.getApplication();
		// The location permission and the simulated fix are set before the list opens, so a
		// position is there when an address is chosen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location lugar = new Location(LocationManager.GPS_PROVIDER);
		lugar.setLatitude(-34.5123);
		lugar.setLongitude(-58.4811);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lugar);

		// A blank address reference with client CLI-300 gives two rows; row 1 is the one checked
		// and then clicked.
		ListadoDomicilios listado = buscar("", "CLI-300");
		ListView lista = (ListView) listado.findViewById(R.id.list_domicilios_main);
		assertEquals(2, lista.getCount());
		TextView direccion = (TextView) lista.getAdapter().getView(1, null, lista).findViewById(R.id.domicilio_list_row_direccion);
		assertEquals("Melo 2200", direccion.getText().toString());
		// The click only asks for confirmation; the positive button starts an asynchronous update,
		// so the test waits until some activity has been started.
		lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(listado).peekNextStartedActivity() != null);

		Intent vuelta = shadowOf(listado).getNextStartedActivity();
		assertEquals(GeocodificacionActivity.class.getName(), vuelta.getComponent().getClassName());
		// CLEAR_TOP is tested as a bit of the flags, so other flags on the intent do not affect
		// the check.
		assertTrue((vuelta.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Cambio de ubicacion GPS exitoso.", ShadowToast.getTextOfLatestToast());
		// 8002 is the address listed as Melo 2200; its stored coordinates must equal the simulated
		// fix to within 1e-9.
		JsonObject dom = domicilio(8002);
		assertEquals(-34.5123, dom.get("Latitud").getAsDouble(), 1e-9);
		assertEquals(-58.4811, dom.get("Longitud").getAsDouble(), 1e-9);
	}

	@Test
	public void theSearchMatchesEveryGivenReferenceAndNeedsOne() {
		shadowOf(login("chofer1", "1234")).getNextStartedActivity();
		ListView lista = (ListView) buscar("DOM-8003", "").findViewById(R.id.list_domicilios_main);
		assertEquals(1, lista.getCount());
		TextView desc = (TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.domicilio_list_row_descripcion);
		assertEquals("Sin información", desc.getText().toString());
		// DOM-8003 alone gives one row, but DOM-8003 together with CLI-300 gives none, so a row
		// must match every reference filled in.
		assertEquals(0, ((ListView) buscar("DOM-8003", "CLI-300").findViewById(R.id.list_domicilios_main)).getCount());

		// An empty intent gives a form whose two reference fields are blank, which must raise the
		// toast and start no screen.
		GeoFormularioActivity form = Robolectric.buildActivity(GeoFormularioActivity.class, new Intent()).setup().get();
		form.registrarUbicacion(null);
		assertEquals("Los campos estan vacíos", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** Goes from the geocoding screen (started as the main menu does) through the form to the address list, loaded. */
	private static ListadoDomicilios buscar(String refDomicilio, String refCliente) {
		GeocodificacionActivity geo = Robolectric.buildActivity(GeocodificacionActivity.class).setup().get();
		geo.findViewById(R.id.geocodificacion_registrar).performClick();
		GeoFormularioActivity form = Robolectric.buildActivity(GeoFormularioActivity.class, shadowOf(geo).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.refDomicilioExternoTxt)).setText(refDomicilio);
		((EditText) form.findViewById(R.id.refClienteExternaTxt)).setText(refCliente);
		// Submitting starts ListadoDomicilios; its intent is taken from the form's shadow to build
		// the list as the system would.
		form.registrarUbicacion(null);
		ListadoDomicilios listado = Robolectric.buildActivity(ListadoDomicilios.class, shadowOf(form).getNextStartedActivity()).setup().get();
		// The list is filled by an asynchronous reply and mAdapter stays null until then, so
		// callers always get a loaded list.
		idleUntil(() -> listado.mAdapter != null);
		return listado;
	}

	/** The stand-in's stored address with that id. */
	private static JsonObject domicilio(long id) {
		// Scans the stored addresses for a matching IdDomicilioOrden and gives null when none has
		// it.
		for (JsonElement e : server.datos.getAsJsonArray("domicilios"))
			if (e.getAsJsonObject().get("IdDomicilioOrden").getAsLong() == id) return e.getAsJsonObject();
		return null;
	}
}
