/*
 * Runs the screen that adds a stop to a trip. onCreate fills a spinner with stop-type descriptions
 * taken from Maquina.tipos_parada in index order and attaches phone formatting to the phone field.
 * The button handler copies the form into the shared parada field. It then checks peso, bultos,
 * volumen and email in that order and stops at the first failure with a toast. If all pass,
 * agregar builds the JSON body and queues a POST through RequestManager. The response listener
 * finishes the activity with RESULT_OK only when the server answers "d" true, and the error
 * listener shows a toast chosen by failure kind.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de la pantalla Agregar Parada a un viaje
 */
public class AgregarParadaActivity extends Activity {
	/** Parada a agregar */
	private Parada parada = new Parada();

	/** Lista de String con la Descripción de los TipoParadas */
	private List<String> tiposParadaSpinner;

	private SharedPreferences sharedPref;
	
	private EditText telefono;
	
	EditText email;

	/** ID Viaje */
	private int idViaje;

	/**
	 * Returns true for a blank or whitespace-only value, so the email is optional; any other text
	 * must match the platform EMAIL_ADDRESS pattern.
	 */
	public static boolean isValidEmail(CharSequence target) {
		return target.toString().trim().equals("")
				|| (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS
						.matcher(target).matches());
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agregar_parada);
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// If the caller passes no "IdViaje" extra, 0 is stored here and later sent both on the
		// parada and at the top level of the request body.
		idViaje = getIntent().getIntExtra("IdViaje", 0);
		
		Spinner spinnerDepositos = (Spinner) findViewById(R.id.agregar_parada_tipo_parada);
		
		// The list is built only once, at creation, and action_agregar_parada maps the selected
		// position back through keyAt. The spinner order therefore has to stay the index order of
		// Maquina.tipos_parada.
		tiposParadaSpinner = getTiposParadas();
		
		telefono = (EditText)findViewById(R.id.agregar_parada_telefono);
		
		email = (EditText)findViewById(R.id.agregar_parada_email);
		
		ArrayAdapter<String> adapterDepositos = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tiposParadaSpinner);
		adapterDepositos
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDepositos.setAdapter(adapterDepositos);
		
		telefono.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	/** Lista de String con Descripción de Tipos de Paradas */
	private List<String> tiposParadaGuardados;

	/**
	 * Obtiene todos los TiposParadas almacenados en la Máquina y los agrega a
	 * una lista de String para llenar el Spinner de la Actividad
	 * 
	 * @return Lista de String con las Descripcion de Tipos de Paradas
	 */
	public List<String> getTiposParadas() {
		// A new list is made on each call. With an empty Maquina.tipos_parada the spinner is
		// empty, and its selected position is then -1.
		tiposParadaGuardados = new ArrayList<String>();
		for (int i = 0; i < Maquina.tipos_parada.size(); i++) {
			int key = Maquina.tipos_parada.keyAt(i);
			tiposParadaGuardados.add(Maquina.tipos_parada.get(key).Descripcion);
		}

		return tiposParadaGuardados;
	}

	/**
	 * Acción del Botón agregar Parada / Se setean todos los atributos de la
	 * parada, se validan los campos y se envía la parada al servidor
	 * 
	 * @param v
	 *            Vista
	 */
	public void action_agregar_parada(View v) {
		EditText ref_ext = (EditText) findViewById(R.id.agregar_parada_ref_ext);

		EditText cliente_ext = (EditText) findViewById(R.id.agregar_parada_ref_clie_ext);

		EditText ref_dom_ext = (EditText) findViewById(R.id.agregar_parada_ref_dom_ext);

		EditText descripcion = (EditText) findViewById(R.id.agregar_parada_descripcion);

		EditText localidad = (EditText) findViewById(R.id.agregar_parada_localidad);

		EditText partido = (EditText) findViewById(R.id.agregar_parada_partido);

		EditText provincia = (EditText) findViewById(R.id.agregar_parada_provincia);

		EditText peso = (EditText) findViewById(R.id.agregar_parada_peso);

		EditText bultos = (EditText) findViewById(R.id.agregar_parada_bultos);

		EditText volumen = (EditText) findViewById(R.id.agregar_parada_volumen);

		parada.setIdViaje(idViaje);
		parada.setClienteRefExt(cliente_ext.getText().toString());
		parada.setReferencia(ref_ext.getText().toString());
		parada.setDireccion(ref_dom_ext.getText().toString());
		parada.setDescripcion(descripcion.getText().toString());
		parada.setLocalidad(localidad.getText().toString());
		parada.setProvincia(provincia.getText().toString());
		parada.setPartido(partido.getText().toString());
		parada.setEmail(email.getText().toString());
		// Spinner position i is the type at keyAt(i) in Maquina.tipos_parada.
		int tipo = ((Spinner) findViewById(R.id.agregar_parada_tipo_parada)).getSelectedItemPosition();
		// If the spinner is empty, the position is -1 (no selection), so no type is set and the
		// parada keeps whatever IdTipoParada it already had.
		if (tipo >= 0) parada.setIdTipoParada(Maquina.tipos_parada.keyAt(tipo));

		// Each number is written to parada as soon as it passes, before the next check. For
		// example, a valid peso with an empty bultos stores peso, shows the bultos toast and never
		// looks at volumen. The shared parada field keeps these values until the next press
		// overwrites them.
		if (validarDouble(peso)) {
			parada.setPeso(Double.parseDouble(peso.getText().toString()));

			if (validarDouble(bultos)) {
				parada.setBultos(Double.parseDouble(bultos.getText().toString()));

				if (validarDouble(volumen)) {
					parada.setVolumen(Double
							.parseDouble(volumen.getText().toString()));
					// Teléfono and coordinates are only set once every check has passed, just
					// before sending.
					if(isValidEmail(email.getText())){
						parada.setTelefono(telefono.getText().toString());
						// The coordinates are read from UNIApp's static fields at send time, so
						// the request carries whatever position those fields hold at that moment.
						parada.setLatitud(UNIApp.latitud);
						parada.setLongitud(UNIApp.longitud);
						agregar();	
					}else{
						Toast.makeText(getApplicationContext(), "E-Mail no válido", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"El campo volumen es incompleto/No válido",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"El campo bultos es incompleto/No válido",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"El campo peso es incompleto/No válido", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Returns true only when Double.parseDouble accepts the text. An empty field throws and yields
	 * false, " 2.5 " passes because surrounding whitespace is ignored, and "1e3", "NaN" or
	 * "Infinity" also pass.
	 */
	private boolean validarDouble(EditText valor) {
		boolean flag = false;
		try {
			Double.parseDouble(valor.getText().toString());
			flag = true;
		} catch (Exception e) {

		}
		return flag;
	}

	/**
	 * Same pattern as validarDouble but for whole numbers, so "3" passes while "2.5" or an empty
	 * field fail.
	 */
	private boolean validarInt(EditText valor) {
		boolean flag = false;
		try {
			Integer.parseInt(valor.getText().toString());
			flag = true;
		} catch (Exception e) {

		}

		return flag;
	}

	/**
	 * Crea un objeto parada en formato JSON y lo envía al servidor
	 */
	private void agregar() {
		// The body has the shape {"IdViaje": n, "paradaJson": {...stop fields...}}, with the trip
		// id carried at the top level.
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("IdViaje", idViaje);
			JSONObject objeto = new JSONObject();
			objeto.put("Descripcion", parada.getDescripcion());
			objeto.put("ReferenciaExterna", parada.getReferencia());
			objeto.put("Direccion", parada.getDireccion());
			objeto.put("Localidad", parada.getLocalidad());
			objeto.put("Peso", parada.getPeso());
			objeto.put("Volumen", parada.getVolumen());
			objeto.put("Bultos", parada.getBultos());
			objeto.put("Telefono", parada.getTelefono());
			objeto.put("Latitud", parada.getLatitud());
			objeto.put("Longitud", parada.getLongitud());
			objeto.put("Partido", parada.getPartido());
			objeto.put("Provincia", parada.getProvincia());
			objeto.put("Email", parada.getEmail());
			objeto.put("IdTipoParada", parada.getIdTipoParada());

			json_params.put("paradaJson", objeto);
		} catch (JSONException e) {
			// org.json rejects NaN and infinite doubles in put. A "NaN" weight that passed
			// validarDouble therefore ends up here, and the request below is still sent with only
			// the keys that were put before the failure.
			Log.e("Error", e.getMessage());
		}

		AgregarParadaREQ activar = new AgregarParadaREQ(json_params);
		// Volley caching is turned off so each press goes to the server instead of being answered
		// from a stored response.
		activar.setShouldCache(false);
		RequestManager.getInstance().queue().add(activar);
	}

	/**
	 * Clase que almacena la request para agregar una Parada
	 */
	private class AgregarParadaREQ extends JSONReq {

		public AgregarParadaREQ(JSONObject jsonRequest) {
			// The request is sent as POST to the endpoint built by RequestUtils.makeUrl from
			// "agregarParada", and the body is the JSONObject made in agregar.
			super(Method.POST, RequestUtils.makeUrl("agregarParada"),
					jsonRequest, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject res) {
							RequestUtils.check_response(res);
							boolean responseOk = false;
							try {
								// Only a true "d" closes the screen; false keeps it open with a
								// message. A missing or non-boolean "d" leaves the screen open
								// with no message.
								responseOk = res.getBoolean("d");
								if (!responseOk) {
									Toast.makeText(getApplicationContext(), "Operación no concretada", Toast.LENGTH_SHORT).show();
									return;
								}
								Toast.makeText(getApplicationContext(),
										"Operación OK", Toast.LENGTH_SHORT)
										.show();

								// The result is set before finish so that the calling activity
								// receives RESULT_OK in its onActivityResult.
								setResult(RESULT_OK);
								AgregarParadaActivity.this.finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {
							// A null networkResponse means no HTTP answer arrived. The exact-class
							// comparison picks the TimeoutError message, and any other error
							// without a response gets the generic connection message. When a
							// response did arrive, the server message, if present, is added to the
							// toast.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast.makeText(getApplicationContext(),
											"Sin conexión - Intente más tarde.",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											getApplicationContext(),
											"No se pudo conectar con el servidor - Intente más tarde.",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								String err_msg = "Error en el Servidor ";
								if (err.getMessage() != null) {
									err_msg += err.getMessage();
								}
								Toast.makeText(getApplicationContext(),
										err_msg, Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}
}
