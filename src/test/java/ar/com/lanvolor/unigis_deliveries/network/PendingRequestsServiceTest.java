/*
 * Tests PendingRequestsService, which sends stop-state changes queued while the server could not
 * be reached. encolar makes CambiarEstado fail to reach the server and captures the service start
 * it asks for. That intent carries cambio_estado and starts the service once the app points at the
 * server again. The cases are a normal send, a change already applied whose files are then
 * uploaded, a missing survey photo, and a reply with null d; each test logs in first and stops its
 * service afterwards.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Application;
import android.content.Intent;

import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambiarEstado;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PendingRequestsServiceTest extends StandInTest {

	private Application app;
	private PendingRequestsService servicio;

	@Before
	public void entrar() throws Exception {
		// Logs in, and the loop after it drains the services started on the way, so
		// getNextStartedService later returns only what the test causes.
		login("chofer1", "1234");
		app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	@After
	public void pararServicio() {
		// Only when a test built a service.
		if (servicio != null) servicio.stop_my_service();
	}

	@Test
	public void elCambioEncoladoSeEnviaCuandoHayConexion() throws Exception {
		Intent cola = encolar(paradaDelServicio(50012));
		// encolar left the server unreachable; pointing back at it is what lets the service send.
		pointAppAtServer();
		servicio = Robolectric.buildService(PendingRequestsService.class, cola).create().startCommand(0, 1).get();

		// The send is done when the server shows state 2 and the local pending list is empty.
		idleUntil(() -> estadoEnServidor(50012) == 2 && servicio.obtenerListadoParadaPendiente(app).isEmpty());
		idleUntil(() -> "Parada 50012 - Estado cambiado.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A change already applied is answered trace 0 "Cambio OK": its files are uploaded, not deleted. */
	@Test
	public void cambioYaAplicadoSubeSusArchivos() throws Exception {
		Parada p = paradaDelServicio(50021);
		File foto = File.createTempFile("P_foto", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		Intent cola = encolar(p);
		pointAppAtServer();
		// Applying the same change directly means the queued copy reaches a stop that has already
		// changed.
		CambiarEstado ce = cambiarAEntregada(p);
		idleUntil(ce::isFinishing);
		assertEquals(2, estadoEnServidor(50021));

		servicio = Robolectric.buildService(PendingRequestsService.class, cola).create().startCommand(0, 1).get();
		idleUntil(() -> archivosDelServicio(50021).size() == 1);
		// The uploaded file gets the classification Sin descripción, and its content is the bytes
		// 1, 2, 3 as AQID.
		assertEquals("Sin descripción", archivosDelServicio(50021).get(0).getAsJsonObject().get("Clasificacion").getAsString());
		assertEquals("AQID", archivosDelServicio(50021).get(0).getAsJsonObject().get("Contenido").getAsString());
		assertTrue(foto.exists());
	}

	/** A survey photo that is gone is left out of the queued change, which is still sent. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodeFile gives null for a missing file, as on a device
	public void unaFotoDeEncuestaQueYaNoEstaNoFrenaElEnvio() throws Exception {
		Intent cola = encolar(paradaDelServicio(50012));
		JSONObject cambio = new JSONObject(cola.getStringExtra("cambio_estado"));
		// Adds a survey whose only answer points at a photo path that does not exist.
		cambio.put("id_encuesta", 1);
		cambio.put("respuestas", new JSONArray("[{\"IdEncuestaPregunta\":1,\"Respuesta\":\"Si\",\"FotosEncuestaPath\":[\"/sdcard/no_esta.jpg\"],\"FotosEncuesta\":[]}]"));
		cola.putExtra("cambio_estado", cambio.toString());
		pointAppAtServer();
		servicio = Robolectric.buildService(PendingRequestsService.class, cola).create().startCommand(0, 1).get();

		idleUntil(() -> estadoEnServidor(50012) == 2);
	}

	/** A reply whose "d" is null (expired session) opens the login and keeps the change queued. */
	@Test
	public void unaRespuestaSinDatosLlevaAlLoginYGuardaElCambio() throws Exception {
		Intent cola = encolar(paradaDelServicio(50012));
		servicio = Robolectric.buildService(PendingRequestsService.class).create().get();
		// The row is inserted directly with an empty file list, so nothing is sent before the
		// reply is delivered by hand.
		servicio.mDataSource.createPending(cola.getStringExtra("cambio_estado"), "[]");
		// The inner PendienteReq class is built by reflection. Its constructor takes the service
		// as the enclosing instance first, then the pending row, a flag and the context.
		Constructor<?> k = Class.forName(PendingRequestsService.class.getName() + "$PendienteReq").getDeclaredConstructors()[0];
		k.setAccessible(true);
		Object req = k.newInstance(servicio, servicio.obtenerListadoParadaPendiente(app).get(0), false, app);
		// deliverResponse is protected in Volley's JsonRequest, so reflection is used to hand the
		// request a reply without the network.
		Method entregar = JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
		entregar.setAccessible(true);
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// A reply whose d field is JSON null.
		entregar.invoke(req, new JSONObject("{\"d\":null}"));

		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The row is still queued after the login was opened.
		assertEquals(1, servicio.obtenerListadoParadaPendiente(app).size());
	}

	// --- helpers ---

	/** CambiarEstado with no service to reach: returns the PendingRequestsService start it asks for. */
	private Intent encolar(Parada p) throws Exception {
		// Set before the change so that CambiarEstado's request fails and the change is queued
		// instead.
		servidorInalcanzable();
		CambiarEstado ce = cambiarAEntregada(p);
		idleUntil(ce::isFinishing);
		Intent cola = shadowOf(app).getNextStartedService();
		assertEquals(PendingRequestsService.class.getName(), cola.getComponent().getClassName());
		return cola;
	}

	private static int estadoEnServidor(int idParada) {
		// Reads IdEstadoParada from the server's copy of the stop.
		return paradaJsonDelServicio(idParada).get("IdEstadoParada").getAsInt();
	}
}
