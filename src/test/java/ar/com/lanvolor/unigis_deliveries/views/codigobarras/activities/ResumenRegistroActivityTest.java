package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ResumenRegistroActivityTest extends StandInTest {

	private final List<ShadowMediaPlayer> sonidos = new ArrayList<>();

	@Before
	public void registrarSonidos() {
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
	}

	@Test
	public void standardRegistrationSendsTypedAndScannedLabelsWithTheSurvey() throws Exception {
		login("chofer1", "1234");
		ResumenRegistroActivity resumen = abrirResumen(R.id.tb_standard, "");
		teclear(resumen, "ETQ-50021-1");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		escanear(resumen, "ETQ-9999-1");
		assertEquals(R.raw.lectura_correcta, ultimoSonido());
		assertEquals("Lecturas: 2", contador(resumen));

		resumen.registrar(null);
		responderEncuesta(resumen);
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se han enviado 2"));

		JsonObject registro = ultimo("registrosEtiquetas");
		assertEquals("registrarLoteEtiquetas", registro.get("metodo").getAsString());
		assertEquals("[\"ETQ-50021-1\",\"ETQ-9999-1\"]", registro.get("etiquetas").toString());
		assertEquals(20, registro.get("idEncuesta").getAsInt());
		assertEquals(201, registro.getAsJsonArray("respuestas").get(0).getAsJsonObject().get("IdEncuestaPregunta").getAsInt());
		assertEquals("Lecturas: 0", contador(resumen));
		assertEquals("", session().getString("etiquetas", ""));
	}

	/** Plays the app's manual entry: the "Introducir codigo" dialog, its text and "Agregar". */
	private static void teclear(ResumenRegistroActivity resumen, String etiqueta) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo == null || !dialogo.isShowing()) {
			resumen.introducirCodigo(null);
			dialogo = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) shadowOf(dialogo).getView()).setText(etiqueta);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the scanner app: the scan intent comes back with SCAN_RESULT. */
	private static void escanear(ResumenRegistroActivity resumen, String etiqueta) {
		resumen.escanearYAgregar(null);
		Intent scan = shadowOf(resumen).getNextStartedActivityForResult().intent;
		shadowOf(resumen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", etiqueta));
	}

	/** Answers the configured survey (encuestaCB) as EncuestaCambioEstado returns it. */
	private static void responderEncuesta(ResumenRegistroActivity resumen) {
		Intent encuesta = shadowOf(resumen).getNextStartedActivityForResult().intent;
		Parada.ParadaEncuestaRespuesta respuesta = new Parada.ParadaEncuestaRespuesta();
		respuesta.IdPregunta = 201;
		respuesta.Respuesta = "Correcto";
		Parada.ParadaEncuestaSolucion solucion = new Parada.ParadaEncuestaSolucion();
		solucion.IdEncuesta = 20;
		solucion.Respuestas = new ArrayList<>();
		solucion.Respuestas.add(respuesta);
		shadowOf(resumen).receiveResult(encuesta, Activity.RESULT_OK, new Intent().putExtra("EncuestaSolucion", solucion));
	}

	/** Barcode module → "Registrar" → mode → "Iniciar", as the app opens the summary. */
	private static ResumenRegistroActivity abrirResumen(int modo, String viajeRuta) {
		CodigoBarrasActivity modulo = Robolectric.buildActivity(CodigoBarrasActivity.class).setup().get();
		modulo.findViewById(R.id.codigo_barras_registrar).performClick();
		CodigoRegistroActivity registro = Robolectric.buildActivity(CodigoRegistroActivity.class,
				shadowOf(modulo).getNextStartedActivity()).setup().get();
		registro.findViewById(modo).performClick();
		((EditText) registro.findViewById(R.id.viaje_ruta_id)).setText(viajeRuta);
		registro.iniciarScanner(null);
		return Robolectric.buildActivity(ResumenRegistroActivity.class, shadowOf(registro).getNextStartedActivity()).setup().get();
	}

	/** The raw sound of the last player started. */
	private int ultimoSonido() {
		ShadowMediaPlayer ultimo = sonidos.get(sonidos.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, ultimo.getState());
		return ultimo.getSourceResId();
	}

	private static String contador(ResumenRegistroActivity resumen) {
		return ((TextView) resumen.findViewById(R.id.textview_resumen_contador)).getText().toString();
	}

	/** The last entry of that list in the stand-in service's data. */
	private static JsonObject ultimo(String lista) throws Exception {
		Field datos = StandInServer.class.getDeclaredField("datos");
		datos.setAccessible(true);
		JsonArray a = ((JsonObject) datos.get(server)).getAsJsonArray(lista);
		return a.get(a.size() - 1).getAsJsonObject();
	}
}
