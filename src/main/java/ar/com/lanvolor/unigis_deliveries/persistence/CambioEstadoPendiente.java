/*
 * Holds one queued state change as read from the local store: its row id, a JSON object payload
 * and a JSON array of files. The setters take raw strings and parse them. Malformed text is only
 * logged and leaves the field at its previous value, which is null on a new instance.
 */
package ar.com.lanvolor.unigis_deliveries.persistence;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CambioEstadoPendiente implements Serializable{

    private int id;
    private JSONObject data;
    private JSONArray files;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFiles(String dataJson) {
        try {
            this.files = new JSONArray(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(String dataJson) {
        try {
            this.data = new JSONObject(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData() {
        return data;
    }

    public JSONArray getFiles() {
        return files;
    }
}
