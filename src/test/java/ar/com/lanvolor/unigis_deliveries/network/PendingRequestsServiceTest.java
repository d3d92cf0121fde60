package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.danlew.android.joda.JodaTimeAndroid;
import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambiarEstado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PendingRequestsServiceTest extends StandInTest {

	private Application app;
	private PendingRequestsService servicio;

	@Before
	public void entrar() throws Exception {
		login("chofer1", "1234");
		app = RuntimeEnvironment.getApplication();
		JodaTimeAndroid.init(app);
		DateTimeZone.setProvider(new ResourceZoneInfoProvider(app));
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	@After
	public void pararServicio() {
		if (servicio != null) servicio.stop_my_service();
	}

	@Test
	public void elCambioEncoladoSeEnviaCuandoHayConexion() throws Exception {
		Intent cola = encolar(parada(50012));
		pointAppAtServer();
		servicio = Robolectric.buildService(PendingRequestsService.class, cola).create().startCommand(0, 1).get();

		idleUntil(() -> estadoEnServidor(50012) == 2 && servicio.obtenerListadoParadaPendiente(app).isEmpty());
		idleUntil(() -> "Parada 50012 - Estado cambiado.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A change already applied is answered trace 0 "Cambio OK": its files are uploaded, not deleted (mend). */
	@Test
	public void cambioYaAplicadoSubeSusArchivos() throws Exception {
		Parada p = parada(50021);
		File foto = File.createTempFile("P_foto", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		Intent cola = encolar(p);
		pointAppAtServer();
		CambiarEstado ce = cambiarEstado(p);
		idleUntil(ce::isFinishing);
		assertEquals(2, estadoEnServidor(50021));

		servicio = Robolectric.buildService(PendingRequestsService.class, cola).create().startCommand(0, 1).get();
		idleUntil(() -> archivos(50021).size() == 1);
		assertEquals("Sin descripción", archivos(50021).get(0).getAsJsonObject().get("Clasificacion").getAsString());
		assertEquals("AQID", archivos(50021).get(0).getAsJsonObject().get("Contenido").getAsString());
		assertTrue(foto.exists());
	}

	// --- helpers ---

	/** CambiarEstado with no service to reach: returns the PendingRequestsService start it asks for. */
	private Intent encolar(Parada p) throws Exception {
		int puerto;
		try (ServerSocket s = new ServerSocket(0)) {
			puerto = s.getLocalPort();
		}
		defaultPrefs().edit().putString(Constants.KEY_URL_SERVER, "http://127.0.0.1:" + puerto + "/").commit();
		CambiarEstado ce = cambiarEstado(p);
		idleUntil(ce::isFinishing);
		Intent cola = shadowOf(app).getNextStartedService();
		assertEquals(PendingRequestsService.class.getName(), cola.getComponent().getClassName());
		return cola;
	}

	/** CambiarEstado as CambioEstadoParada starts it, towards "Entregada". */
	private CambiarEstado cambiarEstado(Parada p) {
		p.IdEstadoParadaNuevo = 2;
		Intent i = new Intent(app, CambiarEstado.class);
		i.putExtra("Parada", p);
		i.putExtra("Transicion", Maquina.Transiciones.get(1));
		return Robolectric.buildActivity(CambiarEstado.class, i).setup().get();
	}

	private static Parada parada(int idParada) throws Exception {
		return Parada.hydrateObject(new JSONObject(paradaEnServidor(idParada).toString()));
	}

	private static int estadoEnServidor(int idParada) {
		return paradaEnServidor(idParada).get("IdEstadoParada").getAsInt();
	}

	private static JsonObject paradaEnServidor(int idParada) {
		synchronized (server) {
			for (JsonElement v : server.datos.getAsJsonArray("viajes"))
				for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
					if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject().deepCopy();
		}
		throw new AssertionError("sin parada " + idParada);
	}

	private static JsonArray archivos(int idParada) {
		JsonArray a = new JsonArray();
		synchronized (server) {
			if (server.datos.has("archivos"))
				for (JsonElement e : server.datos.getAsJsonArray("archivos"))
					if (e.getAsJsonObject().get("IdParada").getAsInt() == idParada) a.add(e.deepCopy());
		}
		return a;
	}
}
