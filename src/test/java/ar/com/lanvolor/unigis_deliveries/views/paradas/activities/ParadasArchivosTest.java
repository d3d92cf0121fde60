package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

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

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ParadasArchivosTest extends StandInTest {

	@Test
	public void listsTheStopsFilesWithTheirImageAndDownloadsOne() {
		login("chofer1", "1234");
		ParadasArchivos activity = archivos(0);
		ListView lista = (ListView) activity.findViewById(R.id.listado_archivos);
		idleUntil(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
		shadowOf(lista).populateItems();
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

	/** From the list of trip 1001, the detail of the stop at that row, then its files menu item. */
	private static ParadasArchivos archivos(int fila) {
		DetalleParada detalle = Robolectric.buildActivity(DetalleParada.class, tocarParadaDelViaje1001(fila)).setup().get();
		shadowOf(detalle).clickMenuItem(R.id.action_ver_archivos);
		return Robolectric.buildActivity(ParadasArchivos.class, shadowOf(detalle).getNextStartedActivity()).setup().get();
	}
}
