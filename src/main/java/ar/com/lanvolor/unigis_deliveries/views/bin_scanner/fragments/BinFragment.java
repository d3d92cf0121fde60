/*
 * Lets the user enter a code in the bin field, either typed or scanned, and pick an order type
 * from a spinner filled from the server. The first onCreateView inflates the layout and wires the
 * add button to the scanner. It also queues a POST whose response is parsed into TipoOrden items
 * and set as the spinner's adapter, preselecting the type passed to setUltimoUsado. A successful
 * scan writes the code into the field and calls the hosting BinActivity's siguiente, and onResume
 * empties the field each time the fragment resumes. The host reads the results through obtenerBin
 * and returnTipoOrden.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.TipoOrden;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.BinActivity;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinFragment extends Fragment {

    private EditText bin;
    private Spinner spinnerTipoOrden;
    /**
     * Last order type used; when the list arrives, its description picks the spinner row to
     * select.
     */
    private TipoOrden tipoOrdenAnterior;
    private View view;
    private Vibrator vibrator;

    private OnFragmentInteractionListener mListener;

    /**
     * Intent action that starts a barcode scanner app for a result, which is read back from its
     * SCAN_RESULT extra.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public BinFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Runs only while no view is cached, so inflation, listener setup and the order type
            // request happen on the first call only; later calls reuse the same view.
            view = inflater.inflate(R.layout.fragment_bin, container, false);
            vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);

            Button botonAgregarBin = (Button) view.findViewById(R.id.button_agregar_bin);
            bin = (EditText) view.findViewById(R.id.input_text_bin);
            spinnerTipoOrden = (Spinner) view.findViewById(R.id.spinner_tipo_orden);
            bin.setFocusable(true);

            botonAgregarBin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    escanearYAgregar();
                }
            });

            // All three callbacks are empty, so typing in the field triggers nothing here.
            bin.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });

            // The request is an inner class, so its callbacks use this fragment's view, vibrator
            // and spinner. Caching is off, so the server is asked again whenever a new view is
            // built.
            TiposOrdenReq tiposOrdenReqReq = new BinFragment.TiposOrdenReq();
            tiposOrdenReqReq.setShouldCache(false);
            RequestManager.getInstance().queue().add(tiposOrdenReqReq);
        }
        // Runs on every call, whether the view was just built or reused.
        bin.requestFocus();
        return view;
    }

    /**
     * Each element of the "d" array becomes one TipoOrden, in array order. A null response or an
     * empty array gives an empty list. org.json's getJSONArray throws when "d" is absent or not an
     * array, and the catch turns that into an empty list as well.
     */
    private List<TipoOrden> parseTiposOrdenJson(JSONObject response){
        List<TipoOrden> tipoOrdenList = new ArrayList<TipoOrden>();
        try{
            if(response == null || response.getJSONArray("d") == null || response.getJSONArray("d").length() == 0){
                tipoOrdenList = new ArrayList<TipoOrden>(0);
            }else{
                JSONArray jarray = response.getJSONArray("d");
                TipoOrden tipoOrden;
                for(int i=0; i<jarray.length(); i++){
                    tipoOrden = new TipoOrden(jarray.optJSONObject(i));
                    tipoOrdenList.add(tipoOrden);
                }
            }
        }catch(JSONException ex){
            ex.printStackTrace();

            return new ArrayList<TipoOrden>();
        }

        return tipoOrdenList;
    }

    /**
     * An empty list still replaces the adapter, leaving the spinner with no rows, after a
     * vibration and a toast. Only a null list leaves the spinner as it was.
     */
    private void cargarTiposOrden(List<TipoOrden> tipoDemandasList){
        if (tipoDemandasList != null){
            if(tipoDemandasList.size() <= 0 ){
                vibrator.vibrate(300);
                Toast.makeText(view.getContext(), "No se encontraron Tipos Orden",
                        Toast.LENGTH_SHORT).show();
            }
            ArrayAdapter<TipoOrden> spinnerArrayAdapter = new ArrayAdapter<TipoOrden>(
                    getActivity(), android.R.layout.simple_spinner_item,tipoDemandasList); //selected item will look like a spinner set from XML
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerTipoOrden.setAdapter(spinnerArrayAdapter);

            // setUltimoUsado affects the selection only if it was called before the response is
            // loaded here; a later call changes nothing on screen.
            if (tipoOrdenAnterior != null){
                spinnerTipoOrden.setSelection(getIndex(spinnerTipoOrden, tipoOrdenAnterior.getDescripcion()));
            }
        }
    }

    /**
     * Returns the first position whose item text (its toString) equals myString ignoring case, or
     * 0 when none does. With rows "Retiro", "Entrega" and "entrega", looking up "ENTREGA" gives 1.
     * Looking up "Canje" gives 0, so the first row is selected.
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

    /**
     * Stores the type to preselect; see cargarTiposOrden for when it is applied.
     */
    public void setUltimoUsado(TipoOrden t) {
        tipoOrdenAnterior = t;
    }

    /**
     * Forwards only while a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Launches with request code 0. If no installed app handles the scan action, the launch
     * throws, and the catch only vibrates and logs.
     */
    public void escanearYAgregar() {
        try {
            Intent intent = new Intent(ACTION_SCAN);
            startActivityForResult(intent, 0);
        }catch (Exception e){
            vibrator.vibrate(300);
            Log.e("Error", "TestError");

        }
    }

    /**
     * A scanned bin takes the typed path: it fills the field and advances before onResume clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled scan, leaves the field unchanged and does not
        // advance. The cast requires the host activity to be a BinActivity.
        if (resultCode == Activity.RESULT_OK) {
            bin.setText(data.getStringExtra("SCAN_RESULT"));
            ((BinActivity) getActivity()).siguiente();
        }
    }

    /**
     * Returns the field's current text, which is an empty string once onResume has cleared it.
     */
    public String obtenerBin() {
        return bin.getText().toString();
    }

    /**
     * Spinner.getSelectedItem gives null while the spinner has no rows, so callers can receive
     * null before the order types load or when the server returned none.
     */
    public TipoOrden returnTipoOrden() {
        return (TipoOrden) spinnerTipoOrden.getSelectedItem();
    }

    public void onResume()
    {
        super.onResume();
        // Looks up the field again from the cached view and clears it on each resume, including
        // the return from the scanner.
        bin = (EditText) view.findViewById(R.id.input_text_bin);
        bin.setText("");
    }

    /**
     * POST to the obtenerTiposOrdenNivelSuperior endpoint with an empty JSON body; on success the
     * response passes check_response, then parsing, then loading into the spinner.
     */
    private class TiposOrdenReq extends JSONReq {
        private TiposOrdenReq() {
            super(Method.POST, RequestUtils.makeUrl("obtenerTiposOrdenNivelSuperior"), new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            RequestUtils.check_response(response);
                            cargarTiposOrden(parseTiposOrdenJson(response));
                        }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // With no network response, only a timeout produces feedback. With a server
                    // response, the toast appears only when the error carries a message, which is
                    // appended to the fixed text.
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), "Sin conexiÃ³n - Intente mÃ¡s tarde.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String err_msg = "Error en el Servidor al obtener los Tipo Orden";
                        if (error.getMessage() != null){
                            err_msg += error.getMessage();
                            vibrator.vibrate(300);
                            Toast.makeText(view.getContext(), err_msg, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
