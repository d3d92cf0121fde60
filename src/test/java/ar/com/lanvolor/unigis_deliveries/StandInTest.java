package ar.com.lanvolor.unigis_deliveries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.ResumenRegistroActivity;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambiarEstado;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.DetalleParada;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadas;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;
import standin.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app's classes against the stand-in web service on an ephemeral port. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(0, Paths.get("stubs/server/data.json"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		defaultPrefs().edit().putString(Constants.KEY_URL_SERVER, "http://127.0.0.1:" + server.getPort() + "/").commit();
	}

	/** A fresh stand-in with the data file's data, for tests that change it. */
	protected void servidorNuevo() throws Exception {
		server.stop();
		server = new StandInServer(0, Paths.get("stubs/server/data.json"));
		server.start();
		pointAppAtServer();
	}

	/** Points the app at a port where nothing answers. */
	protected static void servidorInalcanzable() throws Exception {
		int puerto;
		try (ServerSocket s = new ServerSocket(0)) {
			puerto = s.getLocalPort();
		}
		defaultPrefs().edit().putString(Constants.KEY_URL_SERVER, "http://127.0.0.1:" + puerto + "/").commit();
	}

	/** The device on a WIFI network. */
	protected static void conWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static SharedPreferences defaultPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
	}

	protected static SharedPreferences session() {
		return UNIApp.getAppContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
	}

	/** Types the credentials, taps "Ingresar" and waits for the reply to be handled. */
	protected static LoginActivity login(String usuario, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_usuario)).setText(usuario);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_ingresar).performClick();
		idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		return activity;
	}

	/** Runs the main looper until the condition holds (a Volley reply reaches its listener there). */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** A copy of the stand-in's stop. */
	protected static JsonObject paradaJsonDelServicio(int idParada) {
		synchronized (server) {
			for (JsonElement v : server.datos.getAsJsonArray("viajes"))
				for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas"))
					if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject().deepCopy();
		}
		throw new AssertionError("sin parada " + idParada);
	}

	/** The stop as the app gets it from the service. */
	protected static Parada paradaDelServicio(int idParada) throws Exception {
		return Parada.hydrateObject(new JSONObject(paradaJsonDelServicio(idParada).toString()));
	}

	/** The files the stand-in keeps for the stop. */
	protected static JsonArray archivosDelServicio(int idParada) {
		JsonArray a = new JsonArray();
		synchronized (server) {
			if (server.datos.has("archivos"))
				for (JsonElement e : server.datos.getAsJsonArray("archivos"))
					if (e.getAsJsonObject().get("IdParada").getAsInt() == idParada) a.add(e.deepCopy());
		}
		return a;
	}

	/** The last state change the stand-in received for the stop. */
	protected static JsonObject ultimoCambioDelServicio(int idParada) {
		JsonObject ultimo = null;
		synchronized (server) {
			for (JsonElement c : server.datos.getAsJsonArray("cambiosEstado"))
				if (c.getAsJsonObject().get("IdParada").getAsInt() == idParada) ultimo = c.getAsJsonObject().deepCopy();
		}
		assertNotNull(ultimo);
		return ultimo;
	}

	/** CambiarEstado as CambioEstadoParada starts it, towards "Entregada". */
	protected static CambiarEstado cambiarAEntregada(Parada p) {
		p.IdEstadoParadaNuevo = 2;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CambiarEstado.class);
		i.putExtra("Parada", p);
		i.putExtra("Transicion", Maquina.Transiciones.get(1));
		return Robolectric.buildActivity(CambiarEstado.class, i).setup().get();
	}

	/** The stop detail as the stops list opens it, with the stop as the data file lists it. */
	protected static DetalleParada detalleDeParadaDelArchivo(int idParada) throws Exception {
		JSONArray viajes = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8")).getJSONArray("viajes");
		for (int v = 0; v < viajes.length(); v++) {
			JSONArray paradas = viajes.getJSONObject(v).getJSONArray("Paradas");
			for (int p = 0; p < paradas.length(); p++)
				if (paradas.getJSONObject(p).getInt("IdParada") == idParada) {
					Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalleParada.class);
					i.putExtra("Parada", Parada.hydrateObject(paradas.getJSONObject(p)));
					return Robolectric.buildActivity(DetalleParada.class, i).setup().get();
				}
		}
		throw new IllegalArgumentException("Parada " + idParada);
	}

	/** The stop list of trip 1001 (3 stops). */
	protected static ListadoParadas listaDelViaje1001() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListadoParadas.class).putExtra("IdViaje", 1001).putExtra("IdJornada", 501)
				.putExtra("TipoOperacion", "Distribución").putExtra("cantidad_paradas", 3);
		return Robolectric.buildActivity(ListadoParadas.class, i).setup().get();
	}

	/** Taps the stop at that row of trip 1001's list: the intent the list starts. */
	protected static Intent tocarParadaDelViaje1001(int fila) {
		ListadoParadas lista = listaDelViaje1001();
		RecyclerView rv = (RecyclerView) lista.findViewById(R.id.list_paradas_main);
		idleUntil(() -> {
			rv.measure(0, 0);
			rv.layout(0, 0, 1000, 2000);
			return rv.getChildCount() == 3;
		});
		rv.getChildAt(fila).performClick();
		return shadowOf(lista).getNextStartedActivity();
	}

	/** A stop list's rows, laid out. */
	protected static RecyclerView listaDeParadas(Activity activity) {
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.list_paradas_main);
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}

	/** The references a stop list shows, in order. */
	protected static List<String> referenciasDeParadas(Activity activity) {
		RecyclerView rv = listaDeParadas(activity);
		List<String> refs = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) refs.add(textoDeVista(rv.getChildAt(i), R.id.parada_list_row_referencia));
		return refs;
	}

	protected static String textoDeVista(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Plays the summary's manual entry: the "Introducir codigo" dialog, its text and "Agregar". */
	protected static void teclearEtiqueta(ResumenRegistroActivity resumen, String etiqueta) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo == null || !dialogo.isShowing()) {
			resumen.introducirCodigo(null);
			dialogo = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) shadowOf(dialogo).getView()).setText(etiqueta);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the barcode module's configured survey (encuestaCB, IdEncuesta 20) as EncuestaCambioEstado returns it. */
	protected static void responderEncuestaCB(Activity resumen, Intent encuesta) {
		Parada.ParadaEncuestaRespuesta respuesta = new Parada.ParadaEncuestaRespuesta();
		respuesta.IdPregunta = 201;
		respuesta.Respuesta = "Correcto";
		Parada.ParadaEncuestaSolucion solucion = new Parada.ParadaEncuestaSolucion();
		solucion.IdEncuesta = 20;
		solucion.Respuestas = new ArrayList<>();
		solucion.Respuestas.add(respuesta);
		shadowOf(resumen).receiveResult(encuesta, Activity.RESULT_OK, new Intent().putExtra("EncuestaSolucion", solucion));
	}
}
