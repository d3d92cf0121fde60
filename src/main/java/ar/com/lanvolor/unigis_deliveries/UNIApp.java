package ar.com.lanvolor.unigis_deliveries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.entities.EstadoOrden;
import ar.com.lanvolor.unigis_deliveries.entities.EstadoPedido;
import ar.com.lanvolor.unigis_deliveries.entities.Motivo;
import ar.com.lanvolor.unigis_deliveries.entities.UnidadMedida;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.error_handling.PasswordExpiradoException;
import ar.com.lanvolor.unigis_deliveries.error_handling.ServerIncompatibleException;
import ar.com.lanvolor.unigis_deliveries.location.LocationBackgroundService;
import ar.com.lanvolor.unigis_deliveries.location.LocationPendingService;
import ar.com.lanvolor.unigis_deliveries.location.LocationService;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.ComplexPreferences;
import ar.com.lanvolor.unigis_deliveries.util.Foreground;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application subclass holds session and configuration state in static fields, backed by the
 * "user_session" preferences.
 */
public class UNIApp extends MultiDexApplication {

    /**
     * This is the sentinel for a server version that skips the compatibility check.
     */
    private static final String NO_CHECKEAR_COMPATIBILIDAD = "-1";
    /**
     * This default is replaced by TimeOutServicio from setConf, which falls back to 10 there.
     */
    public static int time_out_service = 10;
    public static int idEncuesta = -1;
    private static SharedPreferences pref;
    private static Context context;
    private static Maquina maquina;
    private static String token;
    public static Activity activity;
    public static boolean paradasAgrupadas = false;
    public static boolean reordenarParadas = false;
    public static boolean editarFormaDePago = false;
    public static List<String> formas_de_pago = new ArrayList<>();
    public static List<String> cve_formas_de_pago = new ArrayList<>();
    public static Integer pos = 0;
    public static double latitud = 0;
    public static double longitud = 0;
    private static String cambio_estado_observacion = "";
    private static List<Motivo> motivos = new ArrayList<>();
    private static List<UnidadMedida> unidadesMedida = new ArrayList<>();
    private static Maquina.Encuesta encuestaCB = null;
    private static boolean firmaCB = false;
    private static boolean codigoCB = false;
    private static boolean vacioCB = false;
    private static boolean nombre_Firma = false;
    private static List<EstadoOrden> estadosOrden = new ArrayList<>();
    private static List<EstadoPedido> estadosPedido = new ArrayList<>();
    private static ComplexPreferences complexPreferences = null;
    private static DateTime login_time = null;
    /**
     * A value of 0 means no session limit; timed_out recomputes it from SessionTimeOut.
     */
    private static int max_session_time_minutes = 0;
    private static boolean logged = false;
    private static String login;
    private static boolean agregarItemParada = false;
    private static boolean editarItemParada = false;
    String versionName;

    /**
     * Getter de Unidades Medida del Servidor
     *
     * @return
     */
    public static List<UnidadMedida> getUnidadesMedida() {
        // This returns the live list. setConf clears and refills this same instance, so holders
        // see the new contents.
        return unidadesMedida;
    }

    /**
     * Getter de la Encuesta de CB del Servidor
     *
     * @return
     */
    public static Maquina.Encuesta getEncuestaCB() {

        // Obtengo la Encuesta guardada en las Preferencias
        JSONObject encuesta = null;
        try {
            encuesta = new JSONObject(pref.getString("encuestaCB", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Maquina.Encuesta enc = new Maquina.Encuesta();
        if (encuesta == null)
            return null;
        else {

            // Cargo los datos de la Encuesta
            enc.IdEncuesta = encuesta.optInt("IdEncuesta");
            enc.Descripcion = encuesta.optString("Descripcion");
            enc.Opcional = encuesta.optBoolean("Opcional");

            // Array con las preguntas
            JSONArray preguntas = encuesta.optJSONArray("Preguntas");

            if (preguntas != null) {
                enc.Preguntas = new ArrayList<>();

                //Cargo el Array con las preguntas
                for (int ip = 0; ip < preguntas.length(); ip++) {
                    JSONObject o_ep = null;
                    try {
                        o_ep = preguntas.getJSONObject(ip);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Genero el Gson
                    Gson gson = new Gson();
                    Maquina.EncuestaPregunta ep = gson.fromJson(o_ep.toString(), Maquina.EncuestaPregunta.class);

                    // Agrego la pregunta
                    enc.Preguntas.add(ep);
                }   // For que recorre las preguntas

                //Orden la Encuesta por el campo "Orden"
                if (enc.Preguntas != null && enc.Preguntas.size() > 0)
                    Collections.sort(enc.Preguntas, new Comparator<Maquina.EncuestaPregunta>() {
                        @Override
                        public int compare(Maquina.EncuestaPregunta o1, Maquina.EncuestaPregunta o2) {
                            return o1.Orden - o2.Orden;
                        }
                    });

            }

            // Salvo la Encuesta en el Singleton
            encuestaCB = enc;
        }

        return encuestaCB;
    }

    /**
     * A value set here is replaced on the next getEncuestaCB call, which rebuilds the survey from
     * preferences.
     */
    public static void setEncuestaCB(Maquina.Encuesta encuestaCB) {
        UNIApp.encuestaCB = encuestaCB;
    }

    /**
     * Getter del Boolean para saber si me piden o no el nombre de quien firma
     *
     * @return
     */
    public static boolean isNombre_Firma() {
        // Like the other CB and item getters, this reloads from preferences on every call, so a
        // value set only through the setter does not last past the next read.
        nombre_Firma = pref.getBoolean("Nombre_Quien_Firma", false);
        return nombre_Firma;
    }

    /**
     * The value set here is replaced by the stored preference on the next isNombre_Firma call.
     */
    public static void setNombre_Firma(boolean nobre_Firma) {
        UNIApp.nombre_Firma = nobre_Firma;
    }

    /**
     * Getter para saber si en el detalle de cada parada el usuario puede agregar Items
     *
     * @return
     */
    public static boolean isAgregarItemParada() {
        agregarItemParada = pref.getBoolean("AgregarItemParada", false);
        return agregarItemParada;
    }

    /////////////////////////////////////////////////////// GETTERS Y SETTERS ///////////////////////////////////////////////////////
    public static void setAgregarItemParada(boolean agregarItemParada) {
        UNIApp.agregarItemParada = agregarItemParada;
    }

    /**
     * Getter para saber si en el detalle de cada parada el usuario puede Ediar Items
     *
     * @return
     */
    public static boolean isEditarItemParada() {
        editarItemParada = pref.getBoolean("EditarItemParada", false);
        return editarItemParada;
    }

    public static void setEditarItemParada(boolean editarItemParada) {
        UNIApp.editarItemParada = editarItemParada;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Setting the token also marks the session as logged in and stores the current time as
     * loginTime, which timed_out measures from.
     */
    public static void setToken(String t) {
        token = t;
        logged = true;

        login_time = DateTime.now();
        //Seteo el tiempo en el que realizo el login
        //Taken in account in the timed_out() method.
        SharedPreferences.Editor editor = pref.edit();
        Date date = new Date();
        editor.putLong("loginTime", date.getTime());

        //Guardo el token
        editor.putString("token", token);

        //Aplico
        editor.apply();
    }

    /**
     * Chequea si esta logueado o no
     */
    public static boolean isLogged() {
        return logged;
    }

    public static String getApplicationName() {
        return "Mobile";
    }

    /**
     * Se emplea para cerrar la sesion por tiempo o manual
     */
    public static void logout() {
        UNIApp.myCustomLog("LOG OUT");
        token = "";
        login = "";

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.putString("login", login);
        editor.putString("sm", "");
        editor.apply();

        // Cached trip data must not carry over to the next user.
        ViajePadaraItem.cleanCache(); //Limpio la cache de los viajes.
        logged = false;

        // The location services keep running when ServicioContinuo is set. When the preference is
        // absent it reads as false, while setConf stores true as its default.
        if (context != null) {
            boolean isServicioContinuo = pref.getBoolean("ServicioContinuo", false);

            if (!isServicioContinuo) {
                context.stopService(new Intent(context, LocationService.class));
                context.stopService(new Intent(context, LocationBackgroundService.class));
                context.stopService(new Intent(context, LocationPendingService.class));
            }
        }
    }

    public static Context getAppContext() {
        return UNIApp.context;
    }

    /**
     * The raw JSON is stored as "sm" before hydrating, so onCreate can restore it. It stays stored
     * even if hydration fails.
     */
    private static void setStateMachine(JSONObject stateMachine) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sm", stateMachine.toString());
        editor.apply();
        try {
            maquina.hidrateMaquina(stateMachine);
        } catch (JSONException e) {
            Log.e("Set State Machine", e.getMessage());
        }
    }

    /**
     * This only stores the JSON. getEncuestaCB parses it on demand.
     */
    private static void setEncuestaCB(JSONObject encuesta) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("encuestaCB", encuesta.toString());
        editor.apply();
    }

    /**
     * Getter de la Maquina de Estados
     *
     * @return
     */
    public static Maquina getMaquina() {
        return maquina;
    }

    /**
     * An app is incompatible only when its versionCode is more than 2 below min_app_version. For
     * example, with min_app_version 50, a versionCode of 48 passes and 47 fails. When
     * min_app_version is missing (-1), every code passes. A failed package lookup also counts as
     * compatible.
     */
    private static boolean server_compatible(String version, int min_app_version) {
        // A version equal to NO_CHECKEAR_COMPATIBILIDAD skips the check and returns true. setConf
        // uses "-1" as the default, so a config without "version" is taken as compatible.
        boolean compatible = version.equals(NO_CHECKEAR_COMPATIBILIDAD);
        if (!version.equals(NO_CHECKEAR_COMPATIBILIDAD)) {
            Context context = UNIApp.getAppContext();
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                int version_code = pInfo.versionCode;
                //Tolerancia de -2 entre la version del servidor y la de la app.
                if (version_code < (min_app_version - 2))
                    return compatible;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Versiï¿½n App", e.getMessage());
            }
            compatible = true;
        }

        return compatible;
    }

    /**
     * The checks run in a fixed order: compatibility, then expired password, then parameters and
     * lists. Both exceptions are thrown before any preference is written. Any JSONException stops
     * the remaining steps, and only the edits already applied are kept.
     */
    public static void setConf(JSONObject conf) throws ServerIncompatibleException, PasswordExpiradoException {
        try {
            String unigis_version = conf.optString("version", "-1");
            //Incorporo la versiï¿½n mï¿½nima compatible
            int unigis_min_app_version = conf.optInt("min_app_version", -1);

            if (!server_compatible(unigis_version, unigis_min_app_version))
                throw new ServerIncompatibleException(unigis_version);

            ///Caso expiro la password
            if (conf.optBoolean("modificar_password")) {
                throw new PasswordExpiradoException(conf.optString("modificar_password_reason"));
            }

            ///Caso Vuelve del servidor la colecciï¿½n de parametros
            JSONArray parametros = conf.getJSONArray("parametros");
            if (parametros != null && parametros.length() > 0) {
                for (int i = 0; i < parametros.length(); i++) {
                    JSONObject param = parametros.getJSONObject(i);
                    // Keys are trimmed and compared ignoring case. Unknown keys are ignored.
                    String clave = param.optString("Clave", "").trim();

                    /// Guardamos mensaje que tiene el detalle para la razï¿½n por la cual se saltea el cambio de estado.
                    if (clave.equalsIgnoreCase("CambioEstadoParada_Obs_Default")) {
                        cambio_estado_observacion = param.optString("Valor", "");
                    } else if (clave.equalsIgnoreCase("MaxSessionTime_Minutes")) {
                        String mins = param.optString("Valor", "0");
                        try {
                            // A non-numeric value is logged and leaves the previous
                            // max_session_time_minutes unchanged.
                            max_session_time_minutes = Integer.valueOf(mins);
                        } catch (NumberFormatException e) {
                            Log.e("Conversiï¿½n minutos", e.getMessage());
                        }
                    }
                }
            }

            //Cargo las razones de demora
            JSONArray motivosJson = conf.getJSONArray("motivos_parada_item");
            //Preferencias
            SharedPreferences.Editor editor = pref.edit();
            //Bifurco
            if (motivosJson != null && motivosJson.length() > 0) {
                //Si viene array lo limpio
                motivos.clear();
                //Guardo en String y a la vez parseo en objetos
                for (int i = 0; i < motivosJson.length(); i++) {
                    Motivo motivo = new Motivo(motivosJson.getJSONObject(i));
                    motivos.add(motivo);
                }

                //Guardo el string que me mando el servidor sin parsear
                editor.putString("mo", motivosJson.toString());
            }

            //Cargo las unidades de medida
            if (conf.optJSONArray("unidades_de_medida") != null) {

                JSONArray umJson = conf.getJSONArray("unidades_de_medida");
                //Bifurco
                if (umJson != null && umJson.length() > 0) {
                    //Si viene array lo limpio
                    unidadesMedida.clear();
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < umJson.length(); i++) {
                        UnidadMedida unidadMedida = new UnidadMedida(umJson.getJSONObject(i));
                        unidadesMedida.add(unidadMedida);
                    }
                    //Guardo el string que me mando el servidor sin parsear
                    editor.putString("um", umJson.toString());
                }
            }

            //Estados de Orden
            if (conf.optJSONArray("estadosOrden") != null) {
                JSONArray estadosOrdenJson = conf.getJSONArray("estadosOrden");
                if (estadosOrdenJson != null && estadosOrdenJson.length() > 0) {
                    //Si viene array lo limpio
                    estadosOrden.clear();
                    EstadoOrden eo;
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < estadosOrdenJson.length(); i++) {
                        eo = new EstadoOrden(estadosOrdenJson.getJSONObject(i));
                        // Only barcode states are kept in memory here, but the full array is
                        // stored. onCreate reloads the stored entries with the same check.
                        if (eo.isBarcode()) {
                            estadosOrden.add(eo);
                        }
                    }
                    //Guardo el string que me mando el servidor sin parsear
                    editor.putString("estadosOrden", estadosOrdenJson.toString());
                }
            }

            //Estados de Pedido
            if (conf.optJSONArray("estadosPedido") != null) {
                JSONArray estadosPedidoJson = conf.getJSONArray("estadosPedido");
                if (estadosPedidoJson != null && estadosPedidoJson.length() > 0) {
                    //Si viene array lo limpio
                    estadosPedido.clear();
                    EstadoPedido eo;
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < estadosPedidoJson.length(); i++) {
                        eo = new EstadoPedido(estadosPedidoJson.getJSONObject(i));

                        estadosPedido.add(eo);

                    }
                    //Guardo el string que me mando el servidor sin parsear
                    editor.putString("estadosPedido", estadosPedidoJson.toString());
                }
            }

            // These edits reach the preferences only on the apply below. If a JSONException is
            // thrown before it, none of them are saved.
            editor.putInt("imagen_calidad", conf.optInt("imagen_calidad"));
            editor.putInt("imagen_width", conf.optInt("imagen_width"));
            editor.putInt("imagen_height", conf.optInt("imagen_height"));
            editor.putBoolean("requiere_lectura_online", conf.optBoolean("requiere_lectura_online"));
            editor.putBoolean("modo_offline", conf.optBoolean("modo_offline", false));
            editor.putString("bar_code_email", conf.optString("bar_code_email", ""));
            editor.putString("bar_code_email_user", conf.optString("bar_code_email_user", ""));
            editor.putString("bar_code_email_pass", conf.optString("bar_code_email_pass", ""));
            editor.putString("bar_code_email_host", conf.optString("bar_code_email_host", ""));
            editor.putString("bar_code_email_smtp", conf.optString("bar_code_email_smtp", ""));
            editor.putString("bar_code_email_CT", conf.optString("bar_code_email_CT", "text/html"));
            editor.putString("validacion_regex_codigo", conf.optString("validacion_regex_codigo", ""));
            editor.putInt("IdEstadoViajeActivo", conf.optInt("IdEstadoViajeActivo"));
            editor.putInt("IdEstadoViajeInactivo", conf.optInt("IdEstadoViajeInactivo"));
            // Accuracy is read as a double and truncated, so 150.7 is stored as 150.
            editor.putLong("Accuracy", (long) conf.optDouble("Accuracy", 200));
            editor.putInt("PriorityAccuracy", conf.optInt("PriorityAccuracy", 2));
            editor.putInt("ParadaCampoHora", conf.optInt("ParadaCampoHora", 1));
            editor.putBoolean("parada_item_total", conf.optBoolean("parada_item_total", false));
            editor.putInt("TimeOutServicio",conf.optInt("TimeOutServicio",20));
            editor.putString("etiqueta_viaje",conf.optString("etiqueta_viaje",""));
            editor.putBoolean("ServicioContinuo",conf.optBoolean("ServicioContinuo",true));
            editor.putString("CamposDetalleParada",conf.optString("CamposDetalleParada",""));
            editor.putBoolean("BackupArchivos",conf.optBoolean("BackupArchivos", false));
            editor.putBoolean("SettingsUsuarioProhibido",conf.optBoolean("SettingsUsuarioProhibido", false));
            editor.putBoolean("paradas_agrupadas", conf.optBoolean("ParadasAgrupadas", false));
            editor.putBoolean("reordenar_paradas", conf.optBoolean("OrdenarParadas", false));
            editor.putBoolean("editar_forma_pago", conf.optBoolean("EditarFormaDePago", false));
            editor.putString("formas_de_pago", conf.optString("formas_de_pago", ""));
            editor.putString("version_server",conf.optString("version","-1"));
            editor.putInt("IdEncuestaCB", conf.optInt("IdEncuestaCB", -1));
            editor.putBoolean("RequiereFirmaCB", conf.optBoolean("RequiereFirmaCB", false));
            editor.putBoolean("RequiereCodigoCB", conf.optBoolean("RequiereCodigoCB", false));
            editor.putBoolean("PermiteVacioCB", conf.optBoolean("PermiteVacioCB", false));
            editor.putBoolean("PermiteRepetidosCB", conf.optBoolean("PermiteRepetidosCB", false));
            editor.putBoolean("Nombre_Quien_Firma", conf.optBoolean("Nombre_Quien_Firma", false));
            editor.putBoolean("AgregarItemParada", conf.optBoolean("AgregarItemParada", false));
            editor.putBoolean("EditarItemParada", conf.optBoolean("EditarItemParada", false));
            // The value is in hours and is read by timed_out; the default of 12 gives a 720-minute
            // session.
            editor.putInt("SessionTimeOut", conf.optInt("SessionTimeOut", 12));

            //Aplico los cambios al resto de los datos.
            editor.apply();

            /// parametro TimeOut del servicio. Seteo el valor publico.
            time_out_service = conf.optInt("TimeOutServicio", 10);

            //Obtengo la configuracion "paradas_agrupadas".
            paradasAgrupadas = conf.optBoolean("ParadasAgrupadas", false);

            //Obtengo la config de la Encuesta de CB
            idEncuesta = conf.optInt("IdEncuestaCB", -1);

            /// Parametro reordenar paradas. Seteo el valor publico.
            reordenarParadas = conf.optBoolean("OrdenarParadas", false);

            /// Parametro Editar Forma de Pago. Seteo el valor publico.
            editarFormaDePago = conf.optBoolean("EditarFormaDePago", false);


            /// Parametro parametro Formas de Pago. Cargo las formas de pago.
            cargarFormasDePago(conf.optString("formas_de_pago", ""));

            // getJSONObject throws when "maquina" is missing. The flags and encuestaCB below are
            // then skipped, although the preferences above are already saved.
            setStateMachine(conf.getJSONObject("maquina"));

            /// Guardo la configuracion para saber si se pide el nombre de quien firma
            setNombre_Firma(conf.optBoolean("Nombre_Quien_Firma", false));

            /// Guardo la configuración para saber si en el detalle se pueden agregar items
            setAgregarItemParada(conf.optBoolean("AgregarItemParada", false));

            /// Guardo la configuración para saber si en el detalle se pueden Editar items
            setEditarItemParada(conf.optBoolean("EditarItemParada", false));

            //Guardo la encuesta de CB
            if (conf.has("encuestaCB"))
                setEncuestaCB(conf.getJSONObject("encuestaCB"));

        } catch (JSONException e) {
            Log.e("Set Config", e.getMessage());
        }
        //Registro el evento de logueo
        UNIApp.myCustomLog("LOGIN");
    }

    /**
     * On API 23 and above, the method returns silently without storage read and write permissions.
     * Otherwise it writes only while ServicioContinuo is true.
     */
    public static void myCustomLog(String text) {
        // Desde Android 6 se requieren los permisos de almacenamiento en tiempo de ejecucion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utils utils = new Utils();
            if (!utils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE", UNIApp.getAppContext())
                    || !utils.hasPermission("android.permission.READ_EXTERNAL_STORAGE", UNIApp.getAppContext())) {
                return;
            }
        }

        if (UNIApp.pref.getBoolean("ServicioContinuo", false)) {

            //Directorio
            File logDirectory = null;
            boolean success = true;
            // Below API 19, logDirectory stays null, so the file is resolved from its name alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                logDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/UNIGISMobile");

                // create the folder if it doesn't exist
                if (!logDirectory.exists()) {
                    success = logDirectory.mkdirs();
                }
            }

            //Fecha y nombre del archivo
            File saveFile = null;
            if (success) {

                //Formato para el nombre
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String strDate = sdf.format(new java.util.Date());

                //Nombre del archivo
                String fileName = strDate + "_system.sys";
                saveFile = new File(logDirectory, fileName);

            }

            //Creo el archivo si no existe
            if (saveFile != null && !saveFile.exists()) {
                try {
                    boolean res = saveFile.createNewFile();
                    if (res) {
                        ///El archivo ha sido creado
                        Log.d("Archivo creado", saveFile.getName());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {

                //Fecha Actual
                SimpleDateFormat sdf2 = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ", Locale.getDefault());
                String datetime = sdf2.format(new java.util.Date());

                // Each line has the form "[yyyy/MM/dd HH:mm:ss] login | text". Before any login,
                // getLogin is null and prints as "null".
                String strLog = datetime + UNIApp.getLogin() + " | " + text;

                //Escribo el mensaje
                if (saveFile != null) {
                    //BufferedWriter for performance, true to set append to file flag
                    BufferedWriter buf = new BufferedWriter(new FileWriter(saveFile, true));
                    buf.append(strLog);
                    buf.newLine();
                    buf.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getEtiquetaViaje() {
        return pref.getString("etiqueta_viaje", "Descripcion");
    }

    public static String get_observacion_cambio_estado() {
        return cambio_estado_observacion;
    }

    public static List<Motivo> get_motivos() {
        return motivos;
    }

    public static List<EstadoOrden> get_estadosOrden() {
        return estadosOrden;
    }

    public static List<EstadoPedido> get_estadosPedidos() {
        return estadosPedido;
    }

    /**
     * SessionTimeOut is stored in hours and converted here to minutes, e.g. 12 becomes 720.
     * Whenever it is non-zero it overrides MaxSessionTime_Minutes from setConf, which therefore
     * only applies when SessionTimeOut is 0. A limit of 0 never times out.
     */
    public static boolean timed_out() {
        boolean timedOut = false;

        /// Tiempo establecido en settings
        if (pref.getInt("SessionTimeOut", 0) != 0) {
            int tiempoTimedOut = pref.getInt("SessionTimeOut", 0);
            max_session_time_minutes = tiempoTimedOut * 60;
        }
        ///Pregunto si hay tiempo maximo de sesiï¿½n.
        long millis = pref.getLong("loginTime", 0);
        DateTime theDate = new DateTime(millis);
        if (max_session_time_minutes > 0) {
            Minutes diff = Minutes.minutesBetween(theDate, DateTime.now());
            // The comparison is strict. With a 720-minute limit, exactly 720 elapsed minutes is
            // still valid and 721 is timed out.
            if (diff.getMinutes() > max_session_time_minutes) {
                timedOut = true;
            }

        }
        return timedOut;
    }

    /**
     * This is null until onCreate creates the instance.
     */
    public static ComplexPreferences getComplexPreferences() {
        return (complexPreferences != null) ? complexPreferences : null;
    }

    /**
     * Descriptions are returned in list order. An empty list yields a new empty list, never null.
     */
    public static List<String> getEstadosOrden() {
        List<String> res;

        if (get_estadosOrden() == null || get_estadosOrden().isEmpty()) {
            res = new ArrayList<>();
        } else {
            res = new ArrayList<>();
            for (EstadoOrden eo : get_estadosOrden()) {
                res.add(eo.getDescripcion());
            }
        }
        return res;
    }

    public static List<String> getEstadosPedidos() {
        List<String> res;

        if (get_estadosPedidos() == null || get_estadosPedidos().isEmpty()) {
            res = new ArrayList<>();
        } else {
            res = new ArrayList<>();
            for (EstadoPedido eo : get_estadosPedidos()) {
                res.add(eo.getDescripcion());
            }
        }
        return res;
    }


    /**
     * Carga los vectores con las formas de pago
     *
     * @param listaFormas datos de las formas de pago
     */
    private static void cargarFormasDePago(String listaFormas) {
        try {

            // An empty string leaves the current lists untouched.
            if (!listaFormas.isEmpty()) {

                //Array JSON de las formas de pago del servidor
                JSONArray fpJSON = new JSONArray(listaFormas);

                // Inicializo los vectores
                formas_de_pago = new ArrayList<>();
                cve_formas_de_pago = new ArrayList<>();

                // Cargo el vector con las formas d pago
                if (fpJSON.length() > 0) {
                    for (int i = 0; i < fpJSON.length(); i++) {

                        // Obtengo el item enviado por el servidor
                        JSONObject item = fpJSON.getJSONObject(i);

                        // Cargo los vectores
                        formas_de_pago.add(item.getString("Descripcion"));
                        cve_formas_de_pago.add(item.getString("Clave"));

                    }   // for que recorre el JSON del servidor
                }
            }

        } catch (Exception e) {
            Log.e("Error Formas de Pago", e.getMessage());
        }
    }

    public static String getLogin() {
        return login;
    }

    public static void setLogin(String login) {
        UNIApp.login = login;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("login", login);
        editor.apply();

    }

    public static boolean isFirmaCB() {
        firmaCB = pref.getBoolean("RequiereFirmaCB", false);
        return firmaCB;
    }

    public static boolean isCodigoCB() {
        codigoCB = pref.getBoolean("RequiereCodigoCB", false);
        return codigoCB;
    }

    public static boolean isVacioCB() {
        vacioCB = pref.getBoolean("PermiteVacioCB", false);
        return vacioCB;
    }

    /**
     * The session counts as logged in only when both the token and the state machine are stored.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // joda-time-android 2.12 loads its time zones from a startup provider that this build does not merge.
        try {
            DateTimeZone.setProvider(new ResourceZoneInfoProvider(this));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Foreground.Listener myListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                // A session past its limit is closed when the app returns to the foreground.
                if (UNIApp.timed_out()) {
                    UNIApp.logout();
                }
            }

            @Override
            public void onBecameBackground() {
            }

        };

        //Añado el listener de foreground
        Foreground.get(this).addListener(myListener);

        //Preferencias complejas
        complexPreferences = ComplexPreferences.getComplexPreferences(getBaseContext(), "unigismobile", MODE_PRIVATE);

        //Guardo el contexto
        context = getApplicationContext();

        //Construyo la maquina de estados de paradas
        maquina = new Maquina();

        // Obtengo el Version Name
        try {
            // versionName stays null when the lookup fails.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        //Obtengo preferences simples que usa el login de user/password
        pref = this.getSharedPreferences("user_session", MODE_PRIVATE);

        //Leo el token desde las preferencias
        String t = pref.getString("token", "");

        //Leo la maquina guardada desde las preferencias
        String sm = pref.getString("sm", "");

        //Leo los motivos/razones de demora
        String mo = pref.getString("mo", "[]");

        //Leo las Unidades de Medida
        String um = pref.getString("um", "[]");

        //Leo los Estados de Orden
        String eo = pref.getString("estadosOrden", "[]");

        //Leo los Estados de Pedido
        String ep = pref.getString("estadosPedido", "[]");

        //Leo la configuracion "paradas_agrupadas"
        paradasAgrupadas = pref.getBoolean("paradas_agrupadas", false);

        //Leo la config de la Encuesta
        idEncuesta = pref.getInt("IdEncuestaCB", -1);

        //Leo la configuracion "reordenar_paradas"
        reordenarParadas = pref.getBoolean("reordenar_paradas", false);

        //Leo la configuracion "editar_forma_pago"
        editarFormaDePago = pref.getBoolean("editar_forma_pago", false);

        //Parametro Formas de Pago
        String fp = pref.getString("formas_de_pago", "");
        cargarFormasDePago(fp);

        // Controlo el almacen de datos
        if (t.isEmpty() || sm.isEmpty()) {
            logged = false;
        } else {
            token = t;
            logged = true;
            login = pref.getString("login", "");

            //Hidrato la maquina de estados con los datos guardados
            try {
                maquina.hidrateMaquina(new JSONObject(sm));
            } catch (JSONException e) {
                Log.e("Hidratar mï¿½quina", e.getMessage());
            }

        }

        // Controlo la carga de Datos
        if (!mo.isEmpty()) {
            //Hidrato la maquina con los motivos
            try {
                //Bifurco
                JSONArray motivosJson = new JSONArray(mo);
                if (motivosJson != null && motivosJson.length() > 0) {
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < motivosJson.length(); i++) {
                        Motivo motivo = new Motivo(motivosJson.getJSONObject(i));
                        motivos.add(motivo);
                    }
                }

                JSONArray umJson = new JSONArray(um);
                if (umJson != null && umJson.length() > 0) {
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < umJson.length(); i++) {
                        UnidadMedida unidadMedida = new UnidadMedida(umJson.getJSONObject(i));
                        unidadesMedida.add(unidadMedida);
                    }
                }

                JSONArray estadosOrdenJson = new JSONArray(eo);
                if (estadosOrdenJson != null && estadosOrdenJson.length() > 0) {
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < estadosOrdenJson.length(); i++) {
                        EstadoOrden estado = new EstadoOrden(estadosOrdenJson.getJSONObject(i));
                        // Only barcode states, as setConf keeps them.
                        if (estado.isBarcode()) {
                            estadosOrden.add(estado);
                        }
                    }
                }

                JSONArray estadosPedidosJson = new JSONArray(ep);
                if (estadosPedidosJson != null && estadosPedidosJson.length() > 0) {
                    //Guardo en String y a la vez parseo en objetos
                    for (int i = 0; i < estadosPedidosJson.length(); i++) {
                        EstadoPedido estado = new EstadoPedido(estadosPedidosJson.getJSONObject(i));
                        estadosPedido.add(estado);
                    }
                }
            } catch (JSONException e) {
                Log.e("Hidratar mÃ¡quina", e.getMessage());
            }
        }

        /// Instancio el RequestManager.
        RequestManager.getInstance(getApplicationContext());
    }
}
