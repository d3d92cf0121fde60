/*
 * Volley request that POSTs the given JSON to the cambiarFormaDePago endpoint built by
 * RequestUtils.makeUrl. Both the success and error listeners report back only through a long Toast
 * on the application context, and nothing is returned to the caller. The getPriority override
 * marks the request as high priority.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class FormasDePagoReq extends JSONReq {
	
	private static boolean succed = false;
	
	private Request.Priority priority = Request.Priority.HIGH;

	public FormasDePagoReq(JSONObject jsonRequest) {
		super(Request.Method.POST, RequestUtils.makeUrl("cambiarFormaDePago"), jsonRequest,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A null response shows no toast at all.
				if (response != null) {
					
					String msg = "";
					
					// The success text appears when HasError is false or absent, because
					// optBoolean defaults to false. Otherwise the server's ErrorMessage is shown,
					// or an empty string if that key is missing.
					if (!response.optBoolean("HasError")) {
						msg = "Forma de pago cambiada exitosamente";
					} else {
						msg = response.optString("ErrorMessage");
					}
					
					Toast.makeText(UNIApp.getAppContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				String err_msg = "";
				
				// Without a network response, a timeout shows its own text and any other error
				// the generic one.
				if (err.networkResponse == null) {
					if (err.getClass().equals(TimeoutError.class)) {
						err_msg = "Error\n" + err.getMessage();
					} else {
						err_msg = "Error - No pudo cambiar la forma de pago.";
					}
				} else {
					// When the server did answer, its error message is preferred, and the generic
					// text is only a fallback for a null message.
					if (err.getMessage() != null) {
						err_msg = "Error\n" + err.getMessage();
					} else {
						err_msg = "Error - No pudo cambiar la forma de pago.";
					}
				}
				Toast.makeText(UNIApp.getAppContext(), err_msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public Request.Priority getPriority() {
		return priority;
	}
}
