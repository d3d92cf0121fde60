package ar.com.lanvolor.unigis_deliveries.views.creacionviajes.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.StandInTest;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.ResumenRegistroActivity;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CreacionViajesActivityTest extends StandInTest {

	@Before
	public void sonidosDeLectura() {
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void aTripCreatedFromLabelsJoinsTheUsersTrips() throws Exception {
		login("chofer1", "1234");
		idleUntil(() -> defaultPrefs().contains("Depositos") && defaultPrefs().contains("TiposOperacion"));
		CreacionViajesActivity creacion = Robolectric.buildActivity(CreacionViajesActivity.class).setup().get();
		Spinner depositos = creacion.findViewById(R.id.creacion_viajes_spinner_deposito);
		Spinner tipos = creacion.findViewById(R.id.creacion_viajes__spinner_tipooperacion);
		assertEquals("Depósito Norte", depositos.getAdapter().getItem(1));
		assertEquals("Retiro(RET)", tipos.getAdapter().getItem(1));
		((EditText) creacion.findViewById(R.id.creacion_viajes_dominio_edittxt)).setText("AC456BD");
		depositos.setSelection(1);
		tipos.setSelection(1);
		creacion.iniciarScanner(null);

		ResumenRegistroActivity resumen = Robolectric.buildActivity(ResumenRegistroActivity.class,
				shadowOf(creacion).getNextStartedActivity()).setup().get();
		teclearEtiqueta(resumen, "NV-0001");
		teclearEtiqueta(resumen, "NV-0002");
		resumen.registrar(null);
		responderEncuesta(resumen);
		idleUntil(() -> "Viaje Creado".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MenuPrincipal.class.getName(), shadowOf(resumen).getNextStartedActivity().getComponent().getClassName());

		JsonObject viaje = null;
		for (JsonObject v : viajesDe("chofer1"))
			if (v.get("VehiculoRefExt").getAsString().equals("AC456BD")) viaje = v;
		assertNotNull(viaje);
		assertEquals("Depósito Norte", viaje.get("DepositoSalidaDescripcion").getAsString());
		assertEquals("Retiro", viaje.get("_TipoOperacion").getAsString());
		assertEquals("Planificado", viaje.get("Estado").getAsString());
		List<String> etiquetas = new ArrayList<>();
		for (JsonElement e : server.datos.getAsJsonArray("etiquetas"))
			if (e.getAsJsonObject().get("IdViaje").equals(viaje.get("IdViaje"))) etiquetas.add(e.getAsJsonObject().get("Etiqueta").getAsString());
		assertEquals(2, etiquetas.size());
		assertEquals(true, etiquetas.contains("NV-0001") && etiquetas.contains("NV-0002"));
	}

	/** Answers the configured survey (encuestaCB), which the summary asks before sending. */
	private static void responderEncuesta(ResumenRegistroActivity resumen) {
		Intent encuesta = shadowOf(resumen).getNextStartedActivityForResult().intent;
		responderEncuestaCB(resumen, encuesta);
	}

	/** The user's trips as obtenerViajes lists them (StandInServer.viajesDe). */
	private static List<JsonObject> viajesDe(String usuario) {
		JsonObject u = new JsonObject();
		u.addProperty("usuario", usuario);
		return server.viajesDe(u);
	}
}
