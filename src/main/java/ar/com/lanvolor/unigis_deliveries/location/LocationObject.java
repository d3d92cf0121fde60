package ar.com.lanvolor.unigis_deliveries.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pending location as stored in the database: row id and JSON payload.
 */
public class LocationObject {

    private int id;
    private JSONObject data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setData(String dataJson) {
        try {
            // Malformed JSON leaves data null and only prints the stack trace.
            this.data = new JSONObject(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData() {
        return data;
    }
}
