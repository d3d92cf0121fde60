/*
 * Tests of the screen that lists queued stop changes, and of the menus that lead to it. Each test
 * starts logged in, with every service intent from the login drained. encolar sends a state change
 * while the server is unreachable and builds PendingRequestsService from the intent that change
 * started. It then waits until that service's own send attempt finishes, which leaves the change
 * queued. The built service is kept in a field so @After can stop it through its private
 * stop_my_service method; the tests then read the queue through the pending list, the trip's
 * stop-list highlight, or the adapter directly.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.volley.RequestQueue;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.PendingRequestsService;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.views.viajes.activities.ListadoViajesGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListadoParadasPendientesTest extends StandInTest {

	private Application app;
	private PendingRequestsService servicio;

	@Before
	public void entrar() throws Exception {
		login("chofer1", "1234");
		app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	@After
	public void pararServicio() throws Exception {
		// JUnit creates a new instance for each test, so servicio is null unless this test called
		// encolar.
		if (servicio == null) return;
		// stop_my_service is private, hence the reflective call.
		Method parar = PendingRequestsService.class.getDeclaredMethod("stop_my_service");
		parar.setAccessible(true);
		parar.invoke(servicio);
	}

	/** The screen opens on its own list layout, lists the queued change, resends it on request and drops it once sent. */
	@Test
	public void listaElCambioEncoladoYLoReenvia() throws Exception {
		encolar(50012);
		// The server is reachable again, so the resend from the dialog can succeed.
		pointAppAtServer();
		ListadoParadasPendientes l = Robolectric.buildActivity(ListadoParadasPendientes.class).setup().get();
		ListView lista = (ListView) l.findViewById(R.id.list_paradas_main);
		shadowOf(lista).populateItems();
		assertEquals(1, lista.getCount());
		assertEquals("Id: 50012", ((TextView) lista.getChildAt(0).findViewById(R.id.parada_list_row_referencia)).getText().toString());

		// The item click opens a retry dialog; its positive button resends the queued change.
		lista.performItemClick(lista.getChildAt(0), 0, 0);
		AlertDialog reintentar = ShadowAlertDialog.getLatestAlertDialog();
		reintentar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper before polling for the toast.
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> ShadowToast.showedToast("Parada 50012 - Estado cambiado."));
		assertEquals(2, paradaJsonDelServicio(50012).get("IdEstadoParada").getAsInt());
		// Once its only change is sent the list empties: the adapter becomes null and the
		// empty-queue toast is shown.
		idleUntil(() -> lista.getAdapter() == null);
		assertEquals("No hay cambios pendientes", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void losMenusDeViajesYParadasAbrenLosCambiosPendientes() {
		// Both the trip grid and a stop list must offer the pending-changes item in their menus.
		Activity[] listas = {Robolectric.buildActivity(ListadoViajesGrid.class).setup().get(),
				Robolectric.buildActivity(ListadoParadas.class, new Intent().putExtra("IdViaje", 1001)).setup().get()};
		for (Activity a : listas) {
			Menu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.cambios_pendientes).isVisible());
			a.onOptionsItemSelected(menu.findItem(R.id.cambios_pendientes));
			Intent i;
			// Skips intents started during setup until the pending list's intent turns up, or null
			// when none is left.
			do {
				i = shadowOf(a).getNextStartedActivity();
			} while (i != null && !ListadoParadasPendientes.class.getName().equals(i.getComponent().getClassName()));
			assertTrue(i != null);
		}
	}

	/** The trip's stop list highlights a stop with a queued change. */
	@Test
	public void laListaDeParadasMarcaLaParadaConCambioEncolado() throws Exception {
		encolar(50013);
		pointAppAtServer();
		ListadoParadas l = Robolectric.buildActivity(ListadoParadas.class, new Intent().putExtra("IdViaje", 1001)).setup().get();
		RecyclerView rv = (RecyclerView) l.findViewById(R.id.list_paradas_main);
		idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
		// Laying the list out creates its three child rows.
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 2000);
		for (int n = 0; n < 3; n++) {
			TextView desc = (TextView) rv.getChildAt(n).findViewById(R.id.parada_list_row_descripcion);
			// Only the row of the queued stop 50013 ("Farmacia San Martín") is yellow; the other
			// two rows are transparent.
			boolean encolada = desc.getText().toString().equals("Farmacia San Martín");
			assertEquals(encolada ? Color.YELLOW : Color.TRANSPARENT, ((ColorDrawable) desc.getBackground()).getColor());
		}
	}

	/** Each row keeps the colour of its own stop's state. */
	@Test
	public void cadaFilaTieneElColorDeSuParada() throws Exception {
		Parada entregada = paradaDelServicio(50011);
		// Row 1 is bound after row 0 and row 0's colour is read afterwards, so the check fails if
		// binding one row recolours another row's background.
		ParadasPendientesAdapter a = new ParadasPendientesAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
				Arrays.asList(new Pair<>(1, entregada), new Pair<>(2, paradaDelServicio(50012))));
		View fila = a.getView(0, null, null);
		a.getView(1, null, null);
		assertEquals(Parser.parse_color(entregada.getColor()),
				((GradientDrawable) fila.findViewById(R.id.background_parada_bandera).getBackground()).getColor().getDefaultColor());
	}

	/** A change sent with no service to reach, stored by the offline queue's service (which cannot send it either). */
	private void encolar(int idParada) throws Exception {
		Parada p = paradaDelServicio(idParada);
		servidorInalcanzable();
		CambiarEstado ce = cambiarAEntregada(p);
		// Waits until CambiarEstado finishes; by then it has started the queue service.
		idleUntil(ce::isFinishing);
		AtomicBoolean intento = new AtomicBoolean();
		// Only the queue service's own try counts: the login's requests may still be finishing.
		String metodo = RequestUtils.nombreMetodoCEP();
		// The listener flags any finished request whose URL ends with the state-change method
		// name.
		RequestQueue.RequestFinishedListener<Object> escucha = r -> { if (r.getUrl().endsWith(metodo)) intento.set(true); };
		RequestManager.getInstance().queue().addRequestFinishedListener(escucha);
		// Builds the service from the intent CambiarEstado started and delivers one start command,
		// with flags 0 and start id 1.
		servicio = Robolectric.buildService(PendingRequestsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		idleUntil(intento::get);
		// Removes the listener so it does not stay on the shared request queue after this helper
		// returns.
		RequestManager.getInstance().queue().removeRequestFinishedListener(escucha);
	}
}
