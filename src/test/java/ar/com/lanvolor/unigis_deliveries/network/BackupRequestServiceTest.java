package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import net.danlew.android.joda.JodaTimeAndroid;
import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambiarEstado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupRequestServiceTest extends StandInTest {

	private BackupRequestService servicio;

	@After
	public void pararServicio() {
		if (servicio != null) servicio.stop_my_service();
	}

	/** The backup's timer uploads the queued file, then drops it and its row (mend: it read an "Id" never stored). */
	@Test
	public void elTemporizadorSubeElArchivoRespaldado() throws Exception {
		login("chofer1", "1234");
		Application app = RuntimeEnvironment.getApplication();
		JodaTimeAndroid.init(app);
		DateTimeZone.setProvider(new ResourceZoneInfoProvider(app));
		session().edit().putBoolean("BackupArchivos", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		while (shadowOf(app).getNextStartedService() != null) ;

		Parada p = parada(50012);
		File foto = File.createTempFile("P_foto", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		p.IdEstadoParadaNuevo = 2;
		Intent i = new Intent(app, CambiarEstado.class);
		i.putExtra("Parada", p);
		i.putExtra("Transicion", Maquina.Transiciones.get(1));
		CambiarEstado ce = Robolectric.buildActivity(CambiarEstado.class, i).setup().get();
		idleUntil(ce::isFinishing);
		Intent respaldo = shadowOf(app).getNextStartedService();
		assertEquals(BackupRequestService.class.getName(), respaldo.getComponent().getClassName());

		servicio = Robolectric.buildService(BackupRequestService.class, respaldo).create().startCommand(0, 1).get();
		idleUntil(() -> archivos(50012).size() == 1 && !foto.exists());
		assertEquals("AQID", archivos(50012).get(0).getAsJsonObject().get("Contenido").getAsString());
		assertTrue(servicio.getAllFiles(app).isEmpty());
	}

	private static Parada parada(int idParada) throws Exception {
		synchronized (server) {
			for (JsonElement v : server.datos.getAsJsonArray("viajes"))
				for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
					if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada)
						return Parada.hydrateObject(new JSONObject(p.toString()));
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
