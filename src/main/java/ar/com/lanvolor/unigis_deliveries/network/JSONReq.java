/*
 * A Volley JSON object request used for the app's service calls. Every constructor sets a
 * per-attempt timeout of UNIApp.time_out_service seconds with no backoff growth. Every request
 * sends an Application header, plus a Token header while the user is logged in.
 */
package ar.com.lanvolor.unigis_deliveries.network;

import android.util.Log;

import ar.com.lanvolor.unigis_deliveries.UNIApp;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONReq extends JsonObjectRequest{

    public JSONReq(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // No retries: with time_out_service at 30, a call fails after one 30000 ms attempt.
        this.setRetryPolicy(new DefaultRetryPolicy(
                UNIApp.time_out_service*1000,
                0,
                0.0F));
    }

    public JSONReq(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // POST with Volley's default retry count; a backoff multiplier of 0 keeps each retry's
        // timeout unchanged.
        super(Request.Method.POST, url, jsonRequest, listener, errorListener);
        this.setRetryPolicy(new DefaultRetryPolicy(
                UNIApp.time_out_service*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0.0F));
    }

    public JSONReq(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener) {
        // The error listener only logs the failure message and cause.
        super(Request.Method.POST, url, jsonRequest, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error service response", error.getMessage(), error.getCause());
            }
        });
        this.setRetryPolicy(new DefaultRetryPolicy(
                UNIApp.time_out_service*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The returned map is the whole header set for the request.
        Map<String, String> pms = new HashMap<>();
        if(UNIApp.isLogged())pms.put("Token", UNIApp.getToken());
        pms.put("Application",UNIApp.getApplicationName());
        return pms;
    }

}
