package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.constants.Constants;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

/**
 * Pantalla de configuración: muestra las preferencias de R.xml.prefs.
 */
public class Settings extends PreferenceActivity {

	private static final String PATH_SERVICE = "Apps/Mobile/Service/Service.asmx";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	/**
	 * Sin URL de servidor guardada, avisa y abre la configuración.
	 */
	public static void checkearURLServidor(Activity a) {
		if (!RequestUtils.server_configurado()) {
			Toast.makeText(a, "Configure la URL del servidor", Toast.LENGTH_LONG).show();
			a.startActivity(new Intent(a, Settings.class));
		}
	}

	/**
	 * Raíz del servidor, sin la ruta del servicio y sin "/" final. Ej.: "http://host/Apps/Mobile/Service/Service.asmx"
	 * da "http://host".
	 */
	public static String getURLServidor() {
		String url = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext())
				.getString(Constants.KEY_URL_SERVER, "").replace(PATH_SERVICE, "");
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}
}
