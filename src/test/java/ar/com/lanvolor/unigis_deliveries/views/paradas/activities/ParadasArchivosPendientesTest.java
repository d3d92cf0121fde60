/*
 * Builds pending backups for stop 50012: with BackupArchivos on and the server unreachable, a
 * photo and a signature are attached and the stop changed to delivered, and BackupRequestService
 * is started by hand from the intents the app queued. Reflection reaches the service's private
 * timer thread and stop method so the failed upload can finish and the service be halted. With the
 * app pointed at the server again, ParadasArchivosPendientes lists two files, sends one from its
 * row and the rest after confirmation, and ends with an empty list once both temp files are gone.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.BackupRequestService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParadasArchivosPendientesTest extends StandInTest {

	/** Files backed up while the service was unreachable: listed, one sent from its row, then all. */
	@Test
	public void muestraLosArchivosPendientesYLosEnvia() throws Exception {
		login("chofer1", "1234");
		Application app = RuntimeEnvironment.getApplication();
		session().edit().putBoolean("BackupArchivos", true).commit();
		conWifi();
		while (shadowOf(app).getNextStartedService() != null) ;

		Parada p = paradaDelServicio(50012);
		File foto = File.createTempFile("P_foto", ".jpg");
		File firma = File.createTempFile("F_firma", ".jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		Files.write(firma.toPath(), new byte[]{4, 5, 6});
		p.agregarFoto(p.getIdParada(), foto.getAbsolutePath());
		p.agregarFirma(p.getIdParada(), firma.getAbsolutePath(), "ANA");
		servidorInalcanzable();
		CambiarEstado ce = cambiarAEntregada(p);
		idleUntil(ce::isFinishing);
		ServiceController<BackupRequestService> respaldo = Robolectric.buildService(BackupRequestService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		respaldo.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The timer's first pass hands a file to PostImg and sleeps; that upload fails before the service is back.
		Field hilo = BackupRequestService.class.getDeclaredField("thread");
		hilo.setAccessible(true);
		Thread temporizador = (Thread) hilo.get(respaldo.get());
		idleUntil(() -> temporizador.getState() == Thread.State.TIMED_WAITING);
		CountDownLatch subidas = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so when this task opens the
		// latch, every upload queued before it has run; the 10-second limit fails the test
		// otherwise.
		AsyncTask.SERIAL_EXECUTOR.execute(subidas::countDown);
		assertTrue(subidas.await(10, TimeUnit.SECONDS));
		// The service's private stop_my_service is invoked through reflection, and before
		// pointAppAtServer runs.
		Method parar = BackupRequestService.class.getDeclaredMethod("stop_my_service");
		parar.setAccessible(true);
		parar.invoke(respaldo.get());

		pointAppAtServer();
		ParadasArchivosPendientes a = Robolectric.buildActivity(ParadasArchivosPendientes.class).setup().get();
		ListView lista = (ListView) a.findViewById(R.id.listado_archivos);
		// populateItems makes the ListView create its row views, which getChildAt needs below.
		shadowOf(lista).populateItems();
		assertEquals(2, lista.getCount());
		lista.getChildAt(0).findViewById(R.id.archivo_pendiente_enviar).performClick();
		// Waits until the server holds one file for stop 50012, the one sent from the first row.
		idleUntil(() -> archivosDelServicio(50012).size() == 1);

		a.findViewById(R.id.bEnviarTodos).performClick();
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the confirmation's click handler and anything it posts run
		// before the wait below.
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> archivosDelServicio(50012).size() == 2 && !foto.exists() && !firma.exists());
		// The pending files are read again, and the adapter's count of 0 shows that none remain.
		a.obtener_archivos();
		assertEquals(0, lista.getAdapter().getCount());
	}
}
