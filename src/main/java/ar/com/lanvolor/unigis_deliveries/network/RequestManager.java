package ar.com.lanvolor.unigis_deliveries.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley queue. UNIApp.onCreate creates it with the application context.
 */
public class RequestManager {

    private static RequestManager instance;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) instance = new RequestManager(context);
        return instance;
    }

    public static synchronized RequestManager getInstance() {
        return instance;
    }

    public RequestQueue queue() {
        return requestQueue;
    }
}
