/*
 * Volley POST with an empty JSON body to the "viajeParadasItems" URL. On success it checks the
 * response and loads it into the ViajePadaraItem cache. It then saves the raw JSON and a timestamp
 * in ComplexPreferences under the JsonOffLine keys and calls back with true. On any error it calls
 * back with false.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.ComplexPreferences;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ViajeParadaItemReq extends JSONReq{

	/**
	 * Volley serves higher-priority requests first, so this request is taken ahead of
	 * normal-priority ones.
	 */
	private Priority priority = Priority.HIGH;

	/**
	 * Static, so the last result is shared by every instance of this request.
	 */
	private static boolean succed = false;

	public  ViajeParadaItemReq (final DataCallback callback){
		super(
				Request.Method.POST,
				RequestUtils.makeUrl("viajeParadasItems"),
				new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject d) {
						// A null response or missing preferences returns without calling the
						// callback at all.
						if(d == null) 
							return ;
						final ComplexPreferences complexPreferences = UNIApp.getComplexPreferences();
						if(complexPreferences == null) 
							return ;
						RequestUtils.check_response(d);
						try {
							// A parse failure is only printed; the response is still stored and
							// the callback still gets true.
							ViajePadaraItem.hydrateArray(d);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						complexPreferences.putJson("JsonOffLine", d);
						complexPreferences.putObject("JsonOffLineDate", Utils.getCurrentTimeStamp());
						complexPreferences.commit();
						
						succed = true;
						
						callback.onSuccess(succed);

					}
				},
				new Response.ErrorListener() {
					@Override 
					public void onErrorResponse(VolleyError err) {
						if(err.networkResponse == null){
							if(err.getClass().equals(TimeoutError.class)){

								String message = "Error\n"
										+ err.getMessage();
							}
							succed = false;
							callback.onSuccess(succed);
						}
						else {
							if(err.getMessage() != null){
								String message = "Error\n"
										+ err.getMessage();
										
							}
							succed = false;
							callback.onSuccess(succed);
						}
					}});
	}

	@Override
	public Priority getPriority() {
		return priority;
	}


}
