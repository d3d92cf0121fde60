package ar.com.lanvolor.unigis_deliveries.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SharedPreferences file that also stores JSON objects and Gson-serialized objects as strings.
 * Writes take effect on commit().
 */
public class ComplexPreferences {

    private static final Gson GSON = new Gson();
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
        return new ComplexPreferences(context, name, mode);
    }

    public void putJson(String key, JSONObject json) {
        editor.putString(key, json.toString());
    }

    public void putObject(String key, Object object) {
        editor.putString(key, GSON.toJson(object));
    }

    public void commit() {
        editor.commit();
    }

    /**
     * An empty JSONObject when the key is absent or its value is not a JSON object.
     */
    public JSONObject getJson(String key) {
        String s = preferences.getString(key, null);
        if (s == null) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * null when the key is absent.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String s = preferences.getString(key, null);
        return s == null ? null : GSON.fromJson(s, clazz);
    }
}
