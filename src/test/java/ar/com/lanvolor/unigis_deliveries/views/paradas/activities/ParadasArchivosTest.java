/*
 * Tests the stop files screen reached from DetalleParada's files menu item: it lists a stop's
 * files with an image preview and a download button, and shows a toast for a stop with none. The
 * download case checks the DownloadManager request, whose URL points to image.aspx on the test
 * server's port with the file id and whose title is the id with a png extension. A third case
 * builds ParadasArchivosDetalle directly against a socket that never answers and times getView.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParadasArchivosTest extends StandInTest {

	@Test
	public void listsTheStopsFilesWithTheirImageAndDownloadsOne() {
		login("chofer1", "1234");
		ParadasArchivos activity = archivos(0);
		ListView lista = (ListView) activity.findViewById(R.id.listado_archivos);
		// The adapter is set asynchronously; the test waits for it and for its single file before
		// touching any row.
		idleUntil(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
		// The preview arrives from a worker thread and binds the row again.
		idleUntil(() -> {
			// Repeated on each pass so the row read is the one bound again once the preview has
			// arrived.
			shadowOf(lista).populateItems();
			return ((ImageView) lista.getChildAt(0).findViewById(R.id.imagenArchivo)).getDrawable() != null;
		});
		View fila = lista.getChildAt(0);

		BitmapDrawable imagen = (BitmapDrawable) ((ImageView) fila.findViewById(R.id.imagenArchivo)).getDrawable();
		assertEquals(4, imagen.getBitmap().getWidth());
		assertEquals(3, imagen.getBitmap().getHeight());

		fila.findViewById(R.id.descargar_archivo).performClick();
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request pedido = shadowOf(dm).getRequest(0);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/media/image.aspx?idarchivo=9001", shadowOf(pedido).getUri().toString());
		assertEquals("9001.png", shadowOf(pedido).getTitle());
	}

	@Test
	public void aStopWithoutFilesSaysSo() {
		login("chofer1", "1234");
		archivos(1);
		idleUntil(() -> "La parada no posee archivos".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A file the server is slow to send does not hold the list's thread. */
	@Test
	public void aSlowFileDoesNotHoldTheList() throws Exception {
		// Port 0 lets the system pick a free port; the thread accepts each connection, holds it
		// for 2 seconds without writing a byte, then closes it.
		try (ServerSocket lento = new ServerSocket(0)) {
			new Thread(() -> {
				while (true) try (Socket s = lento.accept()) {
					Thread.sleep(2000);
				} catch (Exception e) {
					// accept throws once the try-with-resources closes the server socket at the
					// end of the test, which ends the thread.
					return;
				}
			}).start();
			// The server URL in the default preferences now points at the silent socket, so the
			// adapter's file request goes there.
			defaultPrefs().edit().putString(Constants.KEY_URL_SERVER, "http://127.0.0.1:" + lento.getLocalPort() + "/").commit();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ParadasArchivosDetalle adapter = new ParadasArchivosDetalle(activity, activity);
			adapter.setItems(Collections.singletonList("{\"IdArchivo\":9001,\"Nombre\":\"remito.png\"}"));
			long inicio = System.currentTimeMillis();
			adapter.getView(0, null, null);
			// The socket holds each request for 2 seconds, so returning in under 1500 ms shows
			// getView did not wait for the file on this thread.
			assertTrue(System.currentTimeMillis() - inicio < 1500);
		}
	}

	/** From the list of trip 1001, the detail of the stop at that row, then its files menu item. */
	private static ParadasArchivos archivos(int fila) {
		DetalleParada detalle = Robolectric.buildActivity(DetalleParada.class, tocarParadaDelViaje1001(fila)).setup().get();
		shadowOf(detalle).clickMenuItem(R.id.action_ver_archivos);
		// The started intent is built into ParadasArchivos by hand, so it carries exactly the
		// extras DetalleParada put in.
		return Robolectric.buildActivity(ParadasArchivos.class, shadowOf(detalle).getNextStartedActivity()).setup().get();
	}
}
