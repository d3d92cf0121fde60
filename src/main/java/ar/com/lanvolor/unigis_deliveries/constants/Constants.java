/*
 * Gathers shared string constants in one class: key names grouped as Login and GPS, plus fixed
 * activity labels under a tracking heading. Nothing in the class reads or combines them; it only
 * declares values that other code refers to by name.
 */
package ar.com.lanvolor.unigis_deliveries.constants;

/**
 * Clase para centralizar las constantes usadas en toda la aplicacion.
 */
public final class Constants {

    /** Login **/
    public static final String KEY_URL_SERVER = "_app_server_url";
    public static final String KEY_USER = "_app_user";
    public static final String KEY_PASSWORD = "";
    public static final String KEY_CODEBAR = "_acceso_codebar";
    public static final String KEY_DEPOSITO = "_creacion_viajes_deposito";
    public static final String KEY_GEOCODE = "_acceso_geocode";
    public static final String KEY_VIAJES = "_acceso_viajes";
    public static final String KEY_ENTREGAS = "_acceso_entregas";
    public static final String KEY_REPORTES = "_acceso_reportes";
    public static final String KEY_SUCURSAL = "_barcode_sucursal";
    public static final String KEY_TIPO_OPERACION = "_creacion_viajes_tipo_operacion";
    public static final String KEY_OPERACION = "_barcode_operacion";
    public static final String KEY_ESTADO = "_barcode_estado";
    public static final String KEY_DOMINIO = "_app_dominio";
    public static final String KEY_NUM_SERIE = "_gps_numero_serie";

    /** GPS **/
    public final static String KEY_GPS_URL = "_gps_url";
    public final static String KEY_GPS_MOD = "_gps_mod";
    public final static String KEY_GPS_SEND = "_gps_send_timer";
    public final static String KEY_GPS_REGISTER = "_gps_register_timer";
    public final static String KEY_GPS_LATITUD = "_gps_latitud";
    public final static String KEY_GPS_LONGITUD = "_gps_longitud";
    public final static String KEY_GPS_STATUS = "_gps_status";
    public static final String KEY_CODIGO = "_gps_codigo";

    /** Seguimiento de aplicación**/
    public final static String ACT_LOGIN = "LOGIN";
    public final static String ACT_LOGOUT = "LOG OUT";
    public final static String ACT_DEVON = "DEV. ON";
    public final static String ACT_DEVOFF = "DEV. OFF";
    /**
     * This label ends with a space, so any text concatenated straight after it stays separated
     * from the word.
     */
    public final static String ACT_BAND = "BANDA ";
    public final static String ACT_FORCE = "APP KILLED";
    public final static String ACT_AIRM = "AIRPLANE";
    public final static String ACT_SCROFF = "SCREEN OFF";
    public final static String ACT_SCRLOCK = "SCREEN LOCK";
    public final static String ACT_SCRUNLOCK = "SCREEN UNLOCK";
    public final static String ACT_STRTAUTO = "START IN BACKGROUND";


}
