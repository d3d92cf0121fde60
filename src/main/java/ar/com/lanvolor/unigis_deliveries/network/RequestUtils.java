/*
 * Builds the server URLs from saved preferences and picks server method names from the server
 * version saved in "user_session". The service URL in "_app_server_url" and the GPS URL in
 * "_gps_url" get their .asmx path added on first use, and the result is saved back. check_response
 * sends the user to login when a reply has no usable "d".
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {

    private static final String PATH_SERVICE = "Apps/Mobile/Service/Service.asmx";
    private static final String PATH_LOCATION_SERVICE = "Mapi/SOAP/GPS/Service.asmx";

    private RequestUtils(){}



    /**
     * True once any non-empty "_app_server_url" has been saved.
     */
    public static boolean server_configurado(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
        String base_uri = prefs.getString("_app_server_url", "");
        return !base_uri.isEmpty();
    }

    /**
     * "host/app" becomes "host/app/Apps/Mobile/Service/Service.asmx" and is stored. A value that
     * already contains "asmx" is returned unchanged. An empty setting becomes
     * "/Apps/Mobile/Service/Service.asmx".
     */
    private static String server_base_uri()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
        String base_uri = sharedPref.getString("_app_server_url", "");
        if (!base_uri.contains("asmx")) {
            base_uri += (base_uri.endsWith("/") ? "" : "/") + PATH_SERVICE;
            sharedPref.edit().putString("_app_server_url", base_uri).apply();
        }

        return base_uri;
    }

    /**
     * Same normalisation for the GPS URL, with its own service path.
     */
    private static String server_location_uri()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
        String base_uri = sharedPref.getString("_gps_url", "");
        if (!base_uri.contains("asmx")) {
            base_uri += (base_uri.endsWith("/") ? "" : "/") + PATH_LOCATION_SERVICE;
            sharedPref.edit().putString("_gps_url", base_uri).apply();
        }

        return base_uri;
    }

    /**
     * Strips the service path and ensures a trailing slash:
     * "host/app/Apps/Mobile/Service/Service.asmx" gives "host/app/".
     */
    public static String getServerUrl(){
        String u=server_base_uri().replace(PATH_SERVICE, "");
        if(!u.endsWith("/"))u+="/";
        return u;
    }



    /**
     * The method name becomes the last path segment after the .asmx endpoint.
     */
    public static String makeUrl(String method) {
        String base_uri = server_base_uri();

        return base_uri + "/" + method;
    }

    public static String makeLocationUrl(String method) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext()) ;
        String so_url;
        // A "_gps_mod" of exactly "Directo" sends locations to the main service URL; any other
        // value uses the GPS URL.
        if(prefs.getString("_gps_mod", "").equals("Directo"))
            so_url = server_base_uri();
        else
            so_url = server_location_uri();
        return so_url + "/" + method;
    }

    /**
     * A missing "d" or a JSON null "d" opens LoginActivity in a new task; nothing is returned or
     * thrown, so callers still check "d" themselves.
     */
    public static void check_response(JSONObject json){
        try {
            if(!json.has("d") || json.get("d") == JSONObject.NULL){
                Intent i = new Intent(UNIApp.getAppContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UNIApp.getAppContext().startActivity(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * When "_gps_status" is on and the GPS provider is off, a toast warns and the method still
     * returns a name. Server 5.100 gives "CambiarEstado", 5.170 gives "CambiarEstadoEtiquetas",
     * and 5.177 or later gives "cambiarEstadoEtiquetasFotosEncuesta".
     */
    public static String nombreMetodoCEP() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext()) ;
        if (prefs.getBoolean("_gps_status", false)){
            LocationManager manager = (LocationManager) UNIApp.getAppContext().getSystemService( Context.LOCATION_SERVICE );
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
            {
                UI.customToastCNN(UNIApp.getAppContext(), "El GPS está Apagado",true);
            }
        }

        String n_cep = "CambiarEstado";
        if(isMajor(5,161)){
            n_cep = "CambiarEstadoEtiquetas";
        }
        //Versión 5.177 se habilitan fotos para encuesta
        if(isMajor(5,177)){
            n_cep = "cambiarEstadoEtiquetasFotosEncuesta";
        }
        return n_cep;
    }
    /**
     * Servers from 5.171 up get "registrarLoteEtiquetas".
     */
    public static String nombreMetodoRegEtiq() {
        String n_regEtiq = "registrarEtiquetas";
        //Versión 5.171 se habilita otro registro de etiquetas
        if(isMajor(5,171)){
            n_regEtiq = "registrarLoteEtiquetas";
        }
        return n_regEtiq;
    }

    /**
     * Compares "version_server" as numeric major.minor: "5.170" against (5, 171) is false, while
     * "6.0" is true. "5.20" has minor 20, so it is below 5.161. An empty or one-part value throws.
     */
    public static boolean isMajor(int major, int minor){
        SharedPreferences sesion = UNIApp.getAppContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
        String ver = sesion.getString("version_server","");
        String[] version_number = ver.split("\\.");
        int v_major = Integer.valueOf(version_number[0]);
        int v_minor = Integer.valueOf(version_number[1]);

        return (v_major>major) || ((v_major==major) && (v_minor>=minor));
    }


}
