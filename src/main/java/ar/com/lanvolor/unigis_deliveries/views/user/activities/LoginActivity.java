/*
 * The login screen. On creation it applies the preference defaults and fills in the last user.
 * Without a server URL it sends the user to Settings; with a URL and an existing session it goes
 * straight to MenuPrincipal. iniciarSesion posts the credentials to "iniciarSesion" and shows a
 * loading view until either listener fires. recibirLogin then reads the "d" object: on success it
 * stores the login, configuration and token in UNIApp, saves the credentials, requests the depots
 * and operation types, starts three location services, and opens the main menu.
 */
package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.error_handling.PasswordExpiradoException;
import ar.com.lanvolor.unigis_deliveries.error_handling.ServerIncompatibleException;
import ar.com.lanvolor.unigis_deliveries.location.LocationBackgroundService;
import ar.com.lanvolor.unigis_deliveries.location.LocationPendingService;
import ar.com.lanvolor.unigis_deliveries.location.LocationService;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de inicio de sesión. Con una sesión guardada pasa directo al menú principal.
 */
public class LoginActivity extends Activity {

	private SharedPreferences sharedPref;
	private EditText mUsuarioView;
	private EditText mPasswordView;
	private View mLoadingForm;
	private View mContentForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// With false as the last argument, the defaults from R.xml.prefs are written only if they
		// were never applied before, so saved settings are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());

		mUsuarioView = (EditText) findViewById(R.id.login_usuario);
		mPasswordView = (EditText) findViewById(R.id.login_password);
		mLoadingForm = findViewById(R.id.login_loading_form);
		mContentForm = findViewById(R.id.login_content_form);
		// Pre-fills the user saved by the last successful login.
		mUsuarioView.setText(sharedPref.getString(Constants.KEY_USER, ""));

		// The server check comes first, so a saved session never opens the menu while no server
		// URL is configured.
		if (!RequestUtils.server_configurado()) {
			Settings.checkearURLServidor(this);
		} else if (UNIApp.isLogged()) {
			abrirMenuPrincipal();
		}
	}

	private void mostrarCargando(boolean show) {
		UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
	}

	private void abrirMenuPrincipal() {
		startActivity(new Intent(this, MenuPrincipal.class));
		// Finishing this activity keeps Back from the main menu from returning to the login
		// screen.
		finish();
	}

	public void iniciarSesion(View v) {
		if (!RequestUtils.server_configurado()) {
			Settings.checkearURLServidor(this);
			return;
		}
		// The user name is trimmed but the password is not. The trimmed name is both sent and
		// saved.
		final String usuario = mUsuarioView.getText().toString().trim();
		final String password = mPasswordView.getText().toString();

		JSONObject json_params = new JSONObject();
		try {
			json_params.put("usuario", usuario);
			json_params.put("password", password);
			String dominio = sharedPref.getString(Constants.KEY_DOMINIO, "");
			if (!dominio.isEmpty())
				json_params.put("dominio", dominio);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both the success and error listeners hide the loading view again before doing anything
		// else.
		mostrarCargando(true);
		JSONReq req = new JSONReq(RequestUtils.makeUrl("iniciarSesion"), json_params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mostrarCargando(false);
				recibirLogin(response, usuario, password);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				mostrarCargando(false);
				Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente más tarde.", Toast.LENGTH_LONG).show();
			}
		});
		req.setShouldCache(false);
		RequestManager.getInstance().queue().add(req);
	}

	private void recibirLogin(JSONObject response, String usuario, String password) {
		try {
			// A reply without "d", "Configuracion" or "Token" raises JSONException and ends in the
			// "Respuesta inválida del servidor" toast, without touching UNIApp.
			JSONObject d = response.getJSONObject("d");
			if (d.optBoolean("HasError", false)) {
				mostrarError(d.optString("ErrorMessage"));
				return;
			}
			JSONObject conf = d.getJSONObject("Configuracion");
			String token = d.getString("Token");

			UNIApp.setLogin(usuario);
			UNIApp.setConf(conf);
			UNIApp.setToken(token);
		} catch (ServerIncompatibleException e) {
			mostrarError("Servidor incompatible (versión " + e.getVersion() + ")");
			return;
		} catch (PasswordExpiradoException e) {
			mostrarError(e.getReason());
			return;
		} catch (JSONException e) {
			mostrarError("Respuesta inválida del servidor");
			return;
		}

		// The credentials reach the preferences only after the reply is accepted. apply writes
		// them asynchronously.
		sharedPref.edit()
				.putString(Constants.KEY_USER, usuario)
				.putString(Constants.KEY_PASSWORD, password)
				.apply();

		// Both requests are only queued. The menu opens without waiting for their replies, which
		// are stored whenever they arrive.
		guardarRespuesta("obtenerDepositos", "Depositos");
		guardarRespuesta("obtenerTiposOperacion", "TiposOperacion");
		// The location services start only after the session data has been stored in UNIApp.
		startService(new Intent(this, LocationService.class));
		startService(new Intent(this, LocationPendingService.class));
		startService(new Intent(this, LocationBackgroundService.class));

		abrirMenuPrincipal();
	}

	/** Keeps the method's raw reply ({"d":[...]}) in the default preferences under the key (read by trip creation). */
	private void guardarRespuesta(String metodo, final String clave) {
		// No error listener is passed here, so this method reacts to no failure; the preference
		// keeps its previous value.
		JSONReq req = new JSONReq(RequestUtils.makeUrl(metodo), new JSONObject(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Stores the whole reply as a string, replacing any earlier value under the same
				// key.
				sharedPref.edit().putString(clave, response.toString()).apply();
			}
		});
		req.setShouldCache(false);
		RequestManager.getInstance().queue().add(req);
	}

	private void mostrarError(String mensaje) {
		Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		// The refresh action is hidden on this screen; the other items of the shared menu remain.
		menu.findItem(R.id.action_bar_refresh).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHelper.handleOnItemSelected(item, this);
	}
}
