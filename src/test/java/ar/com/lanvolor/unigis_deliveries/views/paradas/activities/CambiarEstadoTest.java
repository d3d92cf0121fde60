/*
 * Tests CambiarEstado, the screen that sends a stop's new state and finishes with a result. entrar
 * gives each test a new server and a logged-in driver, and drains the services started so far so
 * that later getNextStartedService calls see only this change's services. The tests cover the
 * method chosen from the server version and queuing to PendingRequestsService when offline. They
 * also cover handing photos and the signature to BackupRequestService only on WIFI, a survey photo
 * that no longer exists, and an offline change whose queuing fails. cambiarEstado builds the
 * intent with the stop, transition 1 and optional labels.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.BackupRequestService;
import ar.com.lanvolor.unigis_deliveries.network.PendingRequestsService;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CambiarEstadoTest extends StandInTest {

	private Application app;

	@Before
	public void entrar() throws Exception {
		servidorNuevo();
		login("chofer1", "1234");
		// The empty loop that follows pops started services until none is left.
		app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	@Test
	public void laVersionDelServidorEligeElMetodo() throws Exception {
		// Each server version is expected to produce its method name. Each case uses its own stop
		// so ultimoCambioDelServicio reads that case's change. Labels are sent only from 5.170 on,
		// so only n > 0 expects etiquetas.
		String[][] casos = {{"5.150", "CambiarEstado"}, {"5.170", "CambiarEstadoEtiquetas"}, {"5.180", "cambiarEstadoEtiquetasFotosEncuesta"}};
		int[] paradas = {50012, 50021, 50022};
		for (int n = 0; n < casos.length; n++) {
			session().edit().putString("version_server", casos[n][0]).commit();
			CambiarEstado ce = cambiarEstado(paradaDelServicio(paradas[n]), 2, new ArrayList<>(Arrays.asList("ETQ-9")));
			idleUntil(ce::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(ce).getResultCode());
			JsonObject cambio = ultimoCambioDelServicio(paradas[n]);
			assertEquals(casos[n][1], cambio.get("Metodo").getAsString());
			assertEquals(n > 0, cambio.has("etiquetas"));
		}
	}

	/** A change that cannot reach the service is queued with the last GPS position. */
	@Test
	public void sinConexionSeEncolaConLaUltimaPosicion() throws Exception {
		// The last GPS position is saved as strings under CambiarEstado's keys; the queued change
		// must carry them as doubles.
		defaultPrefs().edit().putString(CambiarEstado.KEY_GPS_LATITUD, "-34.6118").putString(CambiarEstado.KEY_GPS_LONGITUD, "-58.4173").commit();
		Parada p = paradaDelServicio(50012);
		// The stop is read while the server is still reachable.
		servidorInalcanzable();
		CambiarEstado ce = cambiarEstado(p, 2, null);
		idleUntil(ce::isFinishing);

		// Offline, the result is RESULT_CANCELED while ErrMsg says the change was kept; the queue
		// service gets the change JSON under cambio_estado.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ce).getResultCode());
		assertEquals("No puede conectar - Se guardó el cambio para intentarlo más tarde.", shadowOf(ce).getResultIntent().getStringExtra("ErrMsg"));
		Intent cola = shadowOf(app).getNextStartedService();
		assertEquals(PendingRequestsService.class.getName(), cola.getComponent().getClassName());
		JSONObject cambio = new JSONObject(cola.getStringExtra("cambio_estado"));
		assertEquals(50012, cambio.getInt("IdParada"));
		assertEquals(-34.6118, cambio.getDouble("latitud"), 1e-9);
		assertEquals(-58.4173, cambio.getDouble("longitud"), 1e-9);
	}

	/** With BackupArchivos, each photo and the signature are handed to the backup, on WIFI only. */
	@Test
	public void respaldoDeArchivosSoloConBuenaRed() throws Exception {
		// With BackupArchivos on and no WIFI, the change starts no service at all.
		session().edit().putBoolean("BackupArchivos", true).commit();
		Parada p = conArchivos(paradaDelServicio(50012));
		CambiarEstado ce = cambiarEstado(p, 2, null);
		idleUntil(ce::isFinishing);
		assertNull(shadowOf(app).getNextStartedService());

		// Once WIFI is on, a second stop with its own files is changed.
		conWifi();
		p = conArchivos(paradaDelServicio(50021));
		ce = cambiarEstado(p, 2, null);
		idleUntil(ce::isFinishing);
		// Two backup starts are expected, the photo first and then the signature, each with the
		// stop as JSON and one path in files.
		for (int n = 0; n < 2; n++) {
			Intent respaldo = shadowOf(app).getNextStartedService();
			assertNotNull(respaldo);
			assertEquals(BackupRequestService.class.getName(), respaldo.getComponent().getClassName());
			assertEquals(50021, new JSONObject(respaldo.getStringExtra("parada")).getInt("IdParada"));
			String archivo = new JSONArray(respaldo.getStringExtra("files")).getString(0);
			assertEquals(n == 0 ? p.Fotos.get(0).getPath() : p.Firma.getPath(), archivo);
		}
		// No third service follows the two backups.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** A survey photo no longer on the device is left out, and the change is still sent. */
	@Test
	public void fotoDeEncuestaBorradaNoImpideElCambio() throws Exception {
		// With invalid image data refused, a missing file cannot decode into a picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Parada.ParadaEncuestaRespuesta r = new Parada.ParadaEncuestaRespuesta();
		r.IdPregunta = 104;
		r.Respuesta = "Todo conforme";
		// A temp file created and then deleted gives a path that does not exist.
		File borrada = File.createTempFile("E_foto", ".jpg");
		borrada.delete();
		r.FotosEncuestaPath = new ArrayList<>(Arrays.asList(borrada.getAbsolutePath()));
		Parada.ParadaEncuestaSolucion sol = new Parada.ParadaEncuestaSolucion();
		sol.IdEncuesta = 10;
		sol.Respuestas = new ArrayList<>(Arrays.asList(r));
		Parada p = paradaDelServicio(50021);
		p.agregar_solucion_encuesta(sol);
		CambiarEstado ce = cambiarEstado(p, 2, null);
		idleUntil(ce::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ce).getResultCode());
		// The change is accepted and still records survey 10.
		assertEquals(10, ultimoCambioDelServicio(50021).get("id_encuesta").getAsInt());
	}

	/** A change that the pending queue could not take is not reported as saved. */
	@Test
	public void sinConexionNiColaNoSeDaPorGuardado() throws Exception {
		Parada p = paradaDelServicio(50012);
		p.IdEstadoParadaNuevo = 2;
		servidorInalcanzable();
		// EnSegundoPlano throws on every service start, so the offline change cannot be queued
		// either, and the message must say the state was not changed.
		Intent i = new Intent(app, EnSegundoPlano.class).putExtra("Parada", p).putExtra("Transicion", Maquina.Transiciones.get(1));
		CambiarEstado ce = Robolectric.buildActivity(EnSegundoPlano.class, i).setup().get();
		idleUntil(ce::isFinishing);
		assertEquals("No puede conectar - Estado no cambiado.", shadowOf(ce).getResultIntent().getStringExtra("ErrMsg"));
	}

	// --- helpers ---

	/** The app gone to the background, where Android refuses to start its services. */
	public static class EnSegundoPlano extends CambiarEstado {
		/**
		 * Every startService call on this screen throws an IllegalStateException instead of
		 * starting anything.
		 */
		@Override
		public ComponentName startService(Intent service) {
			throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
		}
	}

	/** CambiarEstado as CambioEstadoParada starts it at the end of the chain. */
	private CambiarEstado cambiarEstado(Parada p, int idEstado, ArrayList<String> etiquetas) {
		// The new state is set on the stop before the stop goes into the intent.
		p.IdEstadoParadaNuevo = idEstado;
		Intent i = new Intent(app, CambiarEstado.class);
		i.putExtra("Parada", p);
		i.putExtra("Transicion", Maquina.Transiciones.get(1));
		if (etiquetas != null) {
			// Labels and a package count of 1 are added together, and only when labels are given.
			i.putStringArrayListExtra("etiquetas", etiquetas);
			i.putExtra("bul", 1);
		}
		return Robolectric.buildActivity(CambiarEstado.class, i).setup().get();
	}

	/**
	 * Adds one empty temp photo and a signature signed as ANA; the backup test expects their paths
	 * in that order.
	 */
	private static Parada conArchivos(Parada p) throws Exception {
		File foto = File.createTempFile("P_foto", ".jpg");
		File firma = File.createTempFile("F_firma", ".jpg");
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		p.agregarFirma(p.getIdParada(), firma.getAbsolutePath(), "ANA");
		return p;
	}
}
