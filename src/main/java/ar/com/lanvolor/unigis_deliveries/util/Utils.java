package ar.com.lanvolor.unigis_deliveries.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import ar.com.lanvolor.unigis_deliveries.UNIApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern FECHA_NET = Pattern.compile("/Date\\((-?\\d+)");

    public Utils() {
    }

    public boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the permissions not yet granted; the answer reaches the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public void checkForPermission(String[] permissions, int requestCode, Context context, Activity activity) {
        List<String> faltantes = new ArrayList<>();
        for (String p : permissions) {
            if (!hasPermission(p, context)) faltantes.add(p);
        }
        if (!faltantes.isEmpty()) {
            ActivityCompat.requestPermissions(activity, faltantes.toArray(new String[0]), requestCode);
        }
    }

    /**
     * The most accurate last known fix among the enabled providers, or null when there is none or
     * location permission is missing.
     */
    public Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) UNIApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        Location mejor = null;
        for (String provider : lm.getProviders(true)) {
            Location l;
            try {
                l = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (l != null && (mejor == null || l.getAccuracy() < mejor.getAccuracy())) mejor = l;
        }
        return mejor;
    }

    public boolean isThePackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * 930 gives "09:30", 0 gives "00:00".
     */
    public static String militaryToOrdinaryTime(int hora) {
        return String.format(Locale.US, "%02d:%02d", hora / 100, hora % 100);
    }

    /**
     * "WIFI", "4G", "3G" or "2G"; "-" with no connected network and "?" for any other type.
     */
    public static String getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "-";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return "?";
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            // 5G (NR) counts as "4G" too, so callers treat it as a good network.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            default:
                return "?";
        }
    }

    /**
     * "/Date(ms)/" or an ISO date ("yyyy-MM-dd...") as "dd/MM/yyyy". null gives ""; anything else
     * is returned as is.
     */
    public static String formatearFechaJornada(String fecha, Context context) {
        if (fecha == null) return "";
        SimpleDateFormat salida = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Matcher m = FECHA_NET.matcher(fecha);
        if (m.find()) return salida.format(new Date(Long.parseLong(m.group(1))));
        if (fecha.length() >= 10) {
            try {
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                iso.setLenient(false);
                return salida.format(iso.parse(fecha.substring(0, 10)));
            } catch (ParseException e) {
                return fecha;
            }
        }
        return fecha;
    }

    public static String _string(String s) {
        return s == null ? "" : s;
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
