/*
 * Shows the departure depots in a spinner so one can be picked, and hands the choice to the host
 * through returnDeposito. Each onCreateView queues a POST for the depot list and inflates a new
 * layout. The response is parsed into Deposito items and set as the spinner's adapter, and the
 * depot given to setUltimoUsado is selected if it was set earlier. Errors vibrate and show a toast
 * that separates timeouts, other connection failures and server errors.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Deposito;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeleccionDepositoFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Set by onCreateView and used by the response callbacks as their context.
     */
    View view;
    private LinearLayout ll;
    private Vibrator vibrator;
    /**
     * Last depot used; its description picks the row to select when the list arrives.
     */
    private Deposito depositoAnterior;

    /**
     * Spinner holding the depots, filled only by cargarDepositos.
     */
    Spinner sp;

    public SeleccionDepositoFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     * The parameters are not used.
     */
    public static SeleccionDepositoFragment newInstance(String param1, String param2) {
        SeleccionDepositoFragment fragment = new SeleccionDepositoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The request is queued before the layout is inflated. Volley delivers responses on the
        // main thread, so the callback runs after this method has set view and sp. Caching is off,
        // and a new request goes out on every call.
        JSONObject json_params = new JSONObject();
        DepositosReq depositosReq = new SeleccionDepositoFragment.DepositosReq(json_params);
        depositosReq.setShouldCache(false);
        RequestManager.getInstance().queue().add(depositosReq);
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_seleccion_deposito, container, false);
        vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        sp = (Spinner) view.findViewById(R.id.spinner_selection_deposito);

        return view;
    }

    /**
     * Each element of "d" becomes one Deposito, in array order. A null response or an empty array
     * gives an empty list. org.json's getJSONArray throws when "d" is missing or not an array, and
     * that also ends in an empty list.
     */
    private List<Deposito> parseDepositosJson(JSONObject response){
        List<Deposito> depositoMaquinaList = new ArrayList<Deposito>();
        try{
            if(response == null || response.getJSONArray("d") == null || response.getJSONArray("d").length() == 0){
                depositoMaquinaList = new ArrayList<Deposito>(0);
            }else{
                JSONArray jarray = response.getJSONArray("d");
                Deposito dom;
                for(int i=0; i<jarray.length(); i++){
                    dom = new Deposito(jarray.optJSONObject(i));
                    depositoMaquinaList.add(dom);
                }
            }
        }catch(JSONException ex){
            ex.printStackTrace();

            return new ArrayList<Deposito>();
        }

        return depositoMaquinaList;
    }

    /**
     * An empty list still installs an empty adapter after a vibration and a toast; only a null
     * list leaves the spinner untouched.
     */
    private void cargarDepositos(List<Deposito> l){
        if (l != null){
            if(l.size() <= 0 ){
                vibrator.vibrate(300);
                Toast.makeText(view.getContext(), "No se encontraron Depósitos de Salida.",
                        Toast.LENGTH_SHORT).show();
            }
            ArrayAdapter<Deposito> spinnerArrayAdapter = new ArrayAdapter<Deposito>(
                    view.getContext(), android.R.layout.simple_spinner_item,l); //selected item will look like a spinner set from XML
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(spinnerArrayAdapter);

            // setUltimoUsado changes the selection only if it ran before the response is loaded
            // here.
            if (depositoAnterior != null){
                sp.setSelection(getIndex(sp, depositoAnterior.getDescripcion()));
            }
        }
    }

    /**
     * Returns the first position whose item text (its toString) equals myString ignoring case, or
     * 0 when none does. With rows "Norte" and "Sur" and a previous depot "SUR", the result is 1.
     * With "Oeste", nothing matches and row 0 is selected.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * POST to the obtenerDepositos endpoint with the given body, which is empty as built in
     * onCreateView.
     */
    private class DepositosReq extends JSONReq {
        private DepositosReq(JSONObject jsonRequest) {
            super(Request.Method.POST, RequestUtils.makeUrl("obtenerDepositos"), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            RequestUtils.check_response(response);
                            cargarDepositos(parseDepositosJson(response));
                        }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // When there is no network response, timeouts and other connection errors
                    // are reported apart.
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), "Sin conexión - Intente más tarde.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), "No se pudo conectar con el servidor - Intente más tarde.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String err_msg = "Error en el Servidor al obtener los Depósitos.";
                        // The error message, when present, is appended directly after the fixed
                        // text with no separator.
                        if (error.getMessage() != null){
                            err_msg += error.getMessage();
                        }
                        vibrator.vibrate(300);
                        Toast.makeText(view.getContext(), err_msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Null while the spinner has no rows, for instance before the response arrives or when no
     * depots came back.
     */
    public Deposito returnDeposito() {
        return (Deposito) sp.getSelectedItem();
    }

    /**
     * Stores the depot to preselect; see cargarDepositos for when it is applied.
     */
    public void setUltimoUsado(Deposito d) {
        depositoAnterior = d;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
