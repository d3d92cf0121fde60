/*
 * Volley POST to the "obtenerItems" endpoint with a JSON body carrying the stop id. On success the
 * response goes through RequestUtils.check_response. It is then hydrated into a ParadaItem list
 * and handed to the ICargarItems callback. On failure a toast may be shown through the application
 * context, and the callback is not called. The callback and stop id are fixed at construction, so
 * each request serves one stop.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas;

import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParadaItemReq extends JSONReq{

    public ParadaItemReq(int IdParada, ICargarItems on_carga){

        super(Request.Method.POST, RequestUtils.makeUrl("obtenerItems"), makeJson(IdParada),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject d) {
                        // The response is checked before hydration, so items are built and handed
                        // on only after this call returns normally.
                        RequestUtils.check_response(d);
                        on_carga.cargarItems(ParadaItem.hydrateArray(d));
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        // Without a network response, only a timeout produces a message. Other
                        // failures of that kind end silently, and the callback is not invoked.
                        if(err.networkResponse == null){
                            if(err.getClass().equals(TimeoutError.class)){
                                Toast.makeText(UNIApp.getAppContext(), "Sin conexi\u00c3\u00b3n - Intente m\u00c3\u00a1s tarde.", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            String err_msg;
                            // When the server did answer, its message is shown if present,
                            // otherwise a generic failure text.
                            if(err.getMessage() != null) err_msg =  "Error\n" + err.getMessage();
                            else err_msg = "Error - No pudo cargar los items.";

                             Toast.makeText(UNIApp.getAppContext(), err_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    public interface ICargarItems{
        void cargarItems(List<ParadaItem> items);
    }

    public interface IOnErr {
        void on_error();
    }

    /**
     * Static because it is called inside the super(...) arguments, before the instance exists. A
     * JSONException is only printed, leaving the body without "IdParada".
     */
    private static JSONObject makeJson(int IdParada){
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("IdParada", IdParada);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_params;
    }
}
