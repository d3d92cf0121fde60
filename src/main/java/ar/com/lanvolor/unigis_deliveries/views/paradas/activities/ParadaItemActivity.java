/*
 * A form screen for adding an item to the stop whose id arrives in the "idParada" intent extra.
 * The container spinner is filled from UNIApp.getUnidadesMedida(), and edits to quantity, length,
 * width or height recompute the read-only volume field through calculaVolumen(). The save button
 * runs nuevoItem(), which re-parses the fields and checks them. It posts a JSON body to
 * "guardarParadaItem" through the shared request queue. A true "d" in the reply sets RESULT_OK and
 * closes the screen; any other outcome shows a toast and leaves the form open.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;
import ar.com.lanvolor.unigis_deliveries.entities.UnidadMedida;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParadaItemActivity extends Activity{

    private EditText txtCantidad, txtPeso, txtLargo, txtAncho, txtAlto, txtVolumen;
    private Spinner txtEnvase;
    private Button btnGuardar;
    private int idParada;
    private List<ParadaItem> item = new ArrayList<ParadaItem>();
    /**
     * Holds the spinner's entries in adapter order, so nuevoItem() reads the chosen description by
     * the spinner's selected position.
     */
    List<String> umArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parada_item);
        // A missing extra gives -1, and nuevoItem() requires idParada > 0, so without a valid id
        // every save is refused.
        idParada = getIntent().getIntExtra("idParada", -1);

        txtCantidad = (EditText) findViewById(R.id.agregar_item_cantidad);
        txtEnvase = (Spinner) findViewById(R.id.agregar_item_envase);
        txtPeso = (EditText) findViewById(R.id.agregar_item_peso);
        txtLargo = (EditText) findViewById(R.id.agregar_item_largo);
        txtAncho = (EditText) findViewById(R.id.agregar_item_ancho);
        txtAlto = (EditText) findViewById(R.id.agregar_item_alto);
        txtVolumen = (EditText) findViewById(R.id.agregar_item_volumen);

        btnGuardar = (Button) findViewById(R.id.guardar_parada_item_boton);

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nuevoItem();
            }
        });


        // One entry per unit of measure, in the order UNIApp returns them; this list is the
        // spinner's data.
        umArray = new ArrayList<String>();
        for (UnidadMedida um: UNIApp.getUnidadesMedida()) {
            umArray.add(um.getDescripcion());
        }

        ArrayAdapter<String> umAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, umArray);
        umAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtEnvase.setAdapter(umAdapter);

        // Listener para controlar el calculo de Volumen
        txtCantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculaVolumen();
            }
        });

        // Listener para controlar el calculo de Volumen
        txtLargo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculaVolumen();
            }
        });

        // Listener para controlar el calculo de Volumen
        txtAncho.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculaVolumen();
            }
        });

        // Listener para controlar el calculo de Volumen
        txtAlto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculaVolumen();
            }
        });

        //Campo no editable
        txtVolumen.setFocusable(false);
        // The user cannot type here; only calculaVolumen() writes this field.
        txtVolumen.setClickable(false);




    }

    /**
     * Calcula el volumen multiplicando la cantidad de items * largo * ancho * alto
     *
     */
    @SuppressLint("DefaultLocale")
    private void calculaVolumen() {

        // A field that is blank or not a valid number keeps 0 and the product becomes 0, instead
        // of an exception reaching the text watcher.
        float f_cantidad = 0, f_largo = 0, f_ancho = 0, f_alto = 0, res = 0;

        if(!txtCantidad.getText().toString().trim().equals(""))
            try {
                f_cantidad = Float.parseFloat(txtCantidad.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtLargo.getText().toString().trim().equals(""))
            try {
                f_largo = Float.parseFloat(txtLargo.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtAncho.getText().toString().trim().equals(""))
            try {
                f_ancho = Float.parseFloat(txtAncho.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtAlto.getText().toString().trim().equals(""))
            try {
                f_alto = Float.parseFloat(txtAlto.getText().toString());

            }catch (NumberFormatException e) {
            }

        // Example: cantidad 2, largo 0.5, ancho 0.4, alto 0.3 gives 0.12, shown as "0.12"; a blank
        // largo gives "0.00".
        res = f_largo*f_ancho*f_alto*f_cantidad;

        // Formato con punto decimal para que nuevoItem() pueda volver a leerlo
        txtVolumen.setText(String.format(Locale.US, "%.2f",res));


    }

    /**
     * Se recuperan y convierten los valores del item agregado (si es posible), y se
     * verifica que no posea ningún campo vacío.
     * La operación para agregar el item se realiza por medio de una llamada al servicio
     * web.
     */
    private void nuevoItem() {

        // Parsing repeats calculaVolumen()'s rules, with peso added; blank or unparsable text
        // leaves the value at 0, which the check below refuses.
        float f_cantidad = 0, f_peso = 0, f_largo = 0, f_ancho = 0, f_alto = 0, f_volumen = 0;

        if(!txtCantidad.getText().toString().trim().equals(""))
            try {
                f_cantidad = Float.parseFloat(txtCantidad.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtPeso.getText().toString().trim().equals(""))
            try {
                f_peso = Float.parseFloat(txtPeso.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtLargo.getText().toString().trim().equals(""))
            try {
                f_largo = Float.parseFloat(txtLargo.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtAncho.getText().toString().trim().equals(""))
            try {
                f_ancho = Float.parseFloat(txtAncho.getText().toString());

            }catch (NumberFormatException e) {
            }

        if(!txtAlto.getText().toString().trim().equals(""))
            try {
                f_alto = Float.parseFloat(txtAlto.getText().toString());

            }catch (NumberFormatException e) {
            }

        // Volume is the same product calculaVolumen() shows, taken unrounded, so a small item's
        // volume below 0.005 (shown as 0.00) is neither refused nor sent as 0.
        f_volumen = f_largo*f_ancho*f_alto*f_cantidad;

        // las validaciones deberian ser verificadas segun los tipos de campos
        // ejemplo: debe ser (-?)[\d]+? * si es entero y para double suponiendo(#.#) (-?)[\d]*(.)[\d]*
        if(
                idParada > 0 &&
                !umArray.get(txtEnvase.getSelectedItemPosition()).equals("") &&
                f_cantidad != 0 &&
                f_largo != 0 &&
                f_ancho != 0 &&
                f_alto != 0 &&
                f_volumen != 0 &&
                f_peso != 0
            )
        {
            // Built only after every check passes; the keys carry the parsed floats, and largo is
            // sent as "Profundidad".
            JSONObject objeto = new JSONObject();
            try {
                objeto.put("IdParadaItem", -1);
                objeto.put("IdParada", idParada);
                // The description sent is the spinner's text, taken again by the selected
                // position.
                objeto.put("Descripcion", umArray.get(txtEnvase.getSelectedItemPosition()));
                objeto.put("Cantidad", f_cantidad);
                objeto.put("Profundidad", f_largo);
                objeto.put("Ancho", f_ancho);
                objeto.put("Alto", f_alto);
                objeto.put("Volumen", f_volumen);
                objeto.put("Peso", f_peso);
            } catch (JSONException e) {
                // If a put fails (e.g. a number too large, read as infinity), nothing is sent.
                Log.e("Error", e.getMessage());
                Toast.makeText(this, "Error al crear el nuevo Item.", Toast.LENGTH_SHORT).show();
                return;
            }

            AgregarParadaItemREQ agregarParadaItemREQ = new AgregarParadaItemREQ(objeto);
            // Caching is off so each save reaches the server as a new POST.
            agregarParadaItemREQ.setShouldCache(false);
            RequestManager.getInstance().queue().add(agregarParadaItemREQ);
        }
        else {
            // Only zero is tested, so this same message covers a blank field, an unparsable value,
            // a zero and a missing stop id.
            Toast.makeText(this, "Los campos son obligatorios, ninguno debe permanecer vacío", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Volley POST to "guardarParadaItem" that carries the body built in nuevoItem(); its listeners
     * close the activity on success and otherwise report the outcome with toasts.
     */
    private class AgregarParadaItemREQ extends JSONReq {
        public AgregarParadaItemREQ(JSONObject jsonRequest) {
            super(Method.POST, RequestUtils.makeUrl("guardarParadaItem"), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject res) {
                            RequestUtils.check_response(res);
                            try {
                                // getBoolean throws JSONException if "d" is missing or not a
                                // boolean; the catch below only prints it, so no toast appears and
                                // the form stays open.
                                if(res.getBoolean("d")) {

                                    Toast.makeText(getApplicationContext(), "Operación OK", Toast.LENGTH_SHORT).show();
                                    // The result is set before finish() so the launching screen
                                    // receives RESULT_OK.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "Error al crear el nuevo Item.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // A null networkResponse means no HTTP reply arrived. A timeout gets
                            // the "Sin conexión" text, and any other failure the "No se pudo
                            // conectar" text.
                            if (err.networkResponse == null) {
                                if( err.getClass().equals( TimeoutError.class ))
                                    Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente más tarde.", Toast.LENGTH_SHORT).show();
                            } else {
                                // A reply with an error status shows this prefix, plus Volley's
                                // message when it has one.
                                String err_msg = "Error en el Servidor ";
                                if(err.getMessage() != null)
                                    err_msg += err.getMessage();
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }
    }
}
