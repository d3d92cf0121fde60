package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.danlew.android.joda.JodaTimeAndroid;
import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import java.lang.reflect.Field;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CambioEstadoParadaTest extends StandInTest {

	@Before
	public void entrar() throws Exception {
		login("chofer1", "1234");
		// The trip list loads joda's time zones before any stop is read.
		JodaTimeAndroid.init(RuntimeEnvironment.getApplication());
		DateTimeZone.setProvider(new ResourceZoneInfoProvider(RuntimeEnvironment.getApplication()));
		// A device's shared storage, mounted, with its Pictures folder inside.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void noEntregadaConMotivoDosFotosYObservacion() throws Exception {
		CambioEstadoParada cep = abrirCambioEstado(50012);
		elegirTransicion(cep, "No entregada");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		camara(cep);
		RecepcionFoto foto = abrir(cep, RecepcionFoto.class);
		assertTrue(new File(foto.getIntent().getStringExtra("PhotoPath")).length() > 0);
		foto.findViewById(ar.com.lanvolor.unigis_deliveries.R.id.recepcion_foto_aceptar).performClick();
		volver(cep, foto);
		camara(cep);
		foto = abrir(cep, RecepcionFoto.class);
		assertTrue(foto.getIntent().getBooleanExtra("AgregarOtra", false));
		foto.findViewById(ar.com.lanvolor.unigis_deliveries.R.id.recepcion_foto_aceptar).performClick();
		volver(cep, foto);

		ObservacionCambioEstado obs = abrir(cep, ObservacionCambioEstado.class);
		((EditText) obs.findViewById(ar.com.lanvolor.unigis_deliveries.R.id.cambio_estado_text)).setText("Portón cerrado");
		obs.on_click_continuar(null);
		volver(cep, obs);

		CambiarEstado ce = abrir(cep, CambiarEstado.class);
		idleUntil(ce::isFinishing);
		volver(cep, ce);
		assertEquals(Activity.RESULT_OK, shadowOf(cep).getResultCode());

		JsonObject cambio = ultimoCambio(50012);
		assertEquals(3, cambio.get("IdEstado").getAsInt());
		assertEquals(22, cambio.get("IdMotivo").getAsInt());
		assertEquals("Portón cerrado", cambio.get("observaciones").getAsString());
		assertEquals(3, paradaEnServidor(50012).get("IdEstadoParada").getAsInt());
		idleUntil(() -> archivos(50012).size() == 2);
		assertEquals("FOTO", archivos(50012).get(0).getAsJsonObject().get("Clasificacion").getAsString());
	}

	// --- helpers ---

	/** DetalleParada's "Entregar" for the stop as the stand-in holds it, then CambioEstadoParada. */
	private static CambioEstadoParada abrirCambioEstado(int idParada) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalleParada.class);
		i.putExtra("Parada", parada(idParada));
		DetalleParada detalle = Robolectric.buildActivity(DetalleParada.class, i).setup().get();
		detalle.actionEntrega(null);
		return abrir(detalle, CambioEstadoParada.class);
	}

	private static void elegirTransicion(CambioEstadoParada cep, String estado) {
		ListView lista = (ListView) cep.findViewById(ar.com.lanvolor.unigis_deliveries.R.id.list_estados_posibles);
		shadowOf(lista).populateItems();
		for (int i = 0; i < lista.getCount(); i++) {
			TextView t = (TextView) lista.getChildAt(i).findViewById(ar.com.lanvolor.unigis_deliveries.R.id.transicion_text_estado);
			if (t.getText().toString().equals(estado)) {
				lista.performItemClick(lista.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("sin transición a " + estado);
	}

	/** The next screen the activity started (skipping others), started as the system would. */
	private static <T extends Activity> T abrir(Activity padre, Class<T> clase) {
		Intent i;
		do {
			i = shadowOf(padre).getNextStartedActivity();
			assertNotNull("no se abrió " + clase.getSimpleName(), i);
		} while (i.getComponent() == null || !i.getComponent().getClassName().equals(clase.getName()));
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	private static void volver(Activity padre, Activity hijo) {
		assertTrue(hijo.isFinishing());
		shadowOf(padre).receiveResult(hijo.getIntent(), shadowOf(hijo).getResultCode(), shadowOf(hijo).getResultIntent());
	}

	/** Plays the camera: writes a picture where EXTRA_OUTPUT points and answers RESULT_OK. */
	private static void camara(Activity a) throws Exception {
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
			assertNotNull("no se abrió la cámara", i);
		} while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
		Uri uri = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The FileProvider's "pictures" root is the shared storage (res/xml/file_paths.xml).
		File f = "file".equals(uri.getScheme()) ? new File(uri.getPath())
				: new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/pictures/".length()));
		assertTrue(f.exists());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
	}

	/** The stop as the app gets it from the service. */
	private static Parada parada(int idParada) throws Exception {
		return Parada.hydrateObject(new JSONObject(paradaEnServidor(idParada).toString()));
	}

	private static JsonObject paradaEnServidor(int idParada) throws Exception {
		synchronized (server) {
			for (JsonElement v : datos().getAsJsonArray("viajes"))
				for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
					if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject().deepCopy();
		}
		throw new AssertionError("sin parada " + idParada);
	}

	private static JsonObject ultimoCambio(int idParada) throws Exception {
		JsonObject ultimo = null;
		synchronized (server) {
			for (JsonElement c : datos().getAsJsonArray("cambiosEstado"))
				if (c.getAsJsonObject().get("IdParada").getAsInt() == idParada) ultimo = c.getAsJsonObject().deepCopy();
		}
		assertNotNull(ultimo);
		return ultimo;
	}

	/** The files the stand-in keeps for the stop. */
	private static JsonArray archivos(int idParada) {
		JsonArray a = new JsonArray();
		synchronized (server) {
			JsonObject d = datos();
			if (d.has("archivos"))
				for (JsonElement e : d.getAsJsonArray("archivos"))
					if (e.getAsJsonObject().get("IdParada").getAsInt() == idParada) a.add(e.deepCopy());
		}
		return a;
	}

	/** The stand-in's data (package-private there). */
	private static JsonObject datos() {
		try {
			Field f = StandInServer.class.getDeclaredField("datos");
			f.setAccessible(true);
			return (JsonObject) f.get(server);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
