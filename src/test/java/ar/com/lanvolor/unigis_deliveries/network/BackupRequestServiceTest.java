/*
 * Checks that with BackupArchivos on and Wi-Fi up, delivering a stop that has a photo starts
 * BackupRequestService. The test then runs that service from the captured intent and expects it to
 * upload the photo and delete both the local file and its queue row.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambiarEstado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupRequestServiceTest extends StandInTest {

	private BackupRequestService servicio;

	@After
	public void pararServicio() {
		// Stops the service only when the test built one.
		if (servicio != null) servicio.stop_my_service();
	}

	/** The backup's timer uploads the queued file, then drops it and its row. */
	@Test
	public void elTemporizadorSubeElArchivoRespaldado() throws Exception {
		login("chofer1", "1234");
		Application app = RuntimeEnvironment.getApplication();
		session().edit().putBoolean("BackupArchivos", true).commit();
		conWifi();
		while (shadowOf(app).getNextStartedService() != null) ;

		Parada p = paradaDelServicio(50012);
		File foto = File.createTempFile("P_foto", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		CambiarEstado ce = cambiarAEntregada(p);
		idleUntil(ce::isFinishing);
		// The earlier drain makes this the first start after the stop change, and it must be the
		// backup service.
		Intent respaldo = shadowOf(app).getNextStartedService();
		assertEquals(BackupRequestService.class.getName(), respaldo.getComponent().getClassName());

		servicio = Robolectric.buildService(BackupRequestService.class, respaldo).create().startCommand(0, 1).get();
		// Waits for both the upload and the removal of the local file.
		idleUntil(() -> archivosDelServicio(50012).size() == 1 && !foto.exists());
		// AQID is the Base64 of the three bytes 1, 2, 3 written to the photo.
		assertEquals("AQID", archivosDelServicio(50012).get(0).getAsJsonObject().get("Contenido").getAsString());
		assertTrue(servicio.getAllFiles(app).isEmpty());
	}
}
