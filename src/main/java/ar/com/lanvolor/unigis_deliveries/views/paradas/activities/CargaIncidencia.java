/*
 * Lets the user record an incident for one stop and send it to the server. fillContent loads the
 * incident types from UNIApp's Maquina into a spinner, with a prompt entry at the end. Picking a
 * type runs procesar_tipo_incidencia, after a motive dialog when the type has motives. That method
 * resets the fields seleccionada, seleccionada_valor and IdMotivo and shows only the inputs the
 * type needs. The button runs datos_ok, which may parse the typed amount into seleccionada_valor,
 * and then cargar_incidencia. That builds the body with makeJson and queues an IncidenciaReq,
 * whose listeners end the screen through carga_ok or error.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.states.Maquina.Motivo;
import ar.com.lanvolor.unigis_deliveries.states.Maquina.TipoIncidencia;
import ar.com.lanvolor.unigis_deliveries.states.Maquina.TipoIncidenciaValor;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CargaIncidencia extends Activity {
	
	/**
	 * Holds the incident types followed by one prompt item, which getCount hides from the
	 * dropdown.
	 */
	ArrayAdapter<TipoIncidencia> adapter;
	ArrayAdapter<TipoIncidenciaValor> adapter_valores;
	private int IdParada;
	private Button b_cargar;
	private EditText input_importe;
	private TextView label_importe;
	private Spinner spinner;
	private Spinner combo_valores;
	private EditText carga_incidencia_obs;
	private TextView carga_incidencia_obs_tit;
	private View carga_incidencia_sep_1;
	private View carga_incidencia_sep_2;
	/**
	 * Stays null until a type is processed, and is set back to null when the motive dialog is
	 * cancelled; datos_ok fails while it is null.
	 */
	TipoIncidencia seleccionada = null;
	BigDecimal seleccionada_valor = null;
	String observaciones = "";
	/**
	 * -1 means no motive; makeJson sends IdMotivo only when it is greater than zero.
	 */
	int IdMotivo = -1;
	
	private static final DecimalFormat df = new DecimalFormat("#.##");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carga_incidencia);
		
		// A missing extra leaves -1, which is still sent in both places of the request body.
		IdParada = getIntent().getIntExtra("IdParada", -1);
		
		b_cargar = (Button) findViewById(R.id.b_cargar_incidencia);
		b_cargar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// datos_ok must run first because it can write the parsed amount into
				// seleccionada_valor, which makeJson reads.
				if (datos_ok()) {
					// Disabled until the screen closes, so a second tap sends no second incident.
					b_cargar.setEnabled(false);
					cargar_incidencia();
				} else {
					Toast.makeText(CargaIncidencia.this, "Complete todos los campos.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Holds the fixed values of the current type; procesar_tipo_incidencia clears and refills
		// it.
		adapter_valores = new ArrayAdapter<Maquina.TipoIncidenciaValor>(this, android.R.layout.simple_spinner_dropdown_item) {

		};

		// With 3 types plus the prompt, the list has 4 items and getCount returns 3. The dropdown
		// lists positions 0 to 2, and setSelection(3) still shows the prompt.
		adapter = new ArrayAdapter<TipoIncidencia>(this, android.R.layout.simple_spinner_dropdown_item) {

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = super.getView(position, convertView, parent);
		        // Only the prompt item can reach this, when the spinner shows it selected; its
		        // text is written as both text and hint.
		        if (position == getCount()) {
		            ((TextView)v.findViewById(android.R.id.text1)).setText(getItem(getCount()).toString());
		            ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount()).toString());
		        }
		        return v;
		    }

		    @Override
		    public int getCount() {
		       return super.getCount() - 1; // don't display last item. It is used as hint.
		    }
		};

		spinner = (Spinner) findViewById(R.id.eleccion_tipo_incidencia);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				final TipoIncidencia ti = adapter.getItem(position);
				// The prompt position is ignored, so selecting it again after a cancelled dialog
				// triggers nothing.
				if (position != adapter.getCount()) {
					if (ti.Motivos == null || ti.Motivos.size() <= 0) {
						procesar_tipo_incidencia(ti);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(CargaIncidencia.this);
						// The dialog's which index matches this array, so aMotivos[which] is the
						// chosen description.
						final String[] aMotivos = ti.getMotivosAsArray();
						builder.setTitle(getResources().getString(R.string.parada_item_cantidad_seleccionar_motivo))
						.setItems(aMotivos, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String motivo = aMotivos[which];
								// The dialog returns only the chosen text, so the id is looked up
								// by description after the type is processed, which clears it.
								dialog.dismiss();
								procesar_tipo_incidencia(ti);
								setMotivo(ti.Motivos, motivo);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Without a motive the type is not taken: no type stays chosen and
								// the spinner shows the prompt again.
								seleccionada = null;
								spinner.setSelection(adapter.getCount());
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			});

		label_importe = (TextView) findViewById(R.id.label_importe);
		combo_valores = (Spinner) findViewById(R.id.combo_valores);
		input_importe = (EditText) findViewById(R.id.input_importe);
		carga_incidencia_obs = (EditText) findViewById(R.id.carga_incidencia_obs);
		carga_incidencia_obs_tit = (TextView) findViewById(R.id.carga_incidencia_obs_tit);
		carga_incidencia_sep_1 = (View) findViewById(R.id.carga_incidencia_sep_1);
		carga_incidencia_sep_2 = (View) findViewById(R.id.carga_incidencia_sep_2);

		combo_valores.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing from this combo overwrites the stored value; datos_ok then keeps it,
				// because the amount field is hidden while the combo is in use.
				TipoIncidenciaValor tiv = adapter_valores.getItem(position);
				seleccionada_valor = tiv.Valor;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			});

		// Runs after all views are bound, because it sets the adapters and hides the
		// type-dependent views.
		fillContent();
	}
	
	/**
	 * Scans every motive, so when descriptions repeat the last match wins. With no match IdMotivo
	 * stays -1.
	 */
	private void setMotivo(List<Motivo> motivos, String descripcion) {
		IdMotivo = -1;
		for (Motivo m : motivos) {
			if (m.getDescripcion().equals(descripcion)) {
				IdMotivo = m.getId();
			}
		}
	}

	/**
	 * Caching is off so each send reaches the server; the outcome arrives later through
	 * IncidenciaReq's listeners.
	 */
	protected void cargar_incidencia() {
		IncidenciaReq req = new IncidenciaReq(makeJson());
		req.setShouldCache(false);
		RequestManager.getInstance().queue().add(req);		
	}
	
	/**
	 * The BigDecimal constructor throws NumberFormatException for text it cannot parse, for
	 * example "1,2,3", which becomes "1.2.3".
	 */
	private static BigDecimal ObtenerValorImporte(String input_importe) {
		BigDecimal valor_incidencia;
		// A lone comma separator is converted, so "12,50" becomes 12.50. With both, the points
		// separate thousands and the comma the decimals, so "1.234,50" becomes 1234.50. Text with a
		// lone point or with no separator goes to BigDecimal as typed.
		if (input_importe.indexOf('.') > -1 && input_importe.indexOf(',') == -1) {
			valor_incidencia = new BigDecimal(input_importe);
		}
		else if (input_importe.indexOf('.') == -1 && input_importe.indexOf(',') > -1) {
			valor_incidencia = new BigDecimal(input_importe.replace(',', '.'));
		} else if (input_importe.indexOf('.') > -1 && input_importe.indexOf(',') > -1) {
			valor_incidencia = new BigDecimal(input_importe.replace(".", "").replace(',', '.'));
		} else {
			valor_incidencia = new BigDecimal(input_importe);
		}
		return valor_incidencia;
	}

	/**
	 * True when a type is chosen and, for types that take a value, an amount is picked or typed.
	 */
	protected boolean datos_ok() {
		boolean ok = false;
		if (seleccionada != null) {
			ok = true;
			// A value picked from combo_valores is already in seleccionada_valor. The typed amount
			// is parsed on every check while its field is shown (or when none was picked), and an
			// empty field fails the check.
			if (seleccionada.PermiteValor && (seleccionada_valor == null || input_importe.getVisibility() == View.VISIBLE)) {
				String importe = input_importe.getText().toString();
				if (importe == null || importe.isEmpty()) {
					ok = false;
				} else {
					// This parsed amount is what makeJson sends as Valor.
					seleccionada_valor = ObtenerValorImporte(importe);
				}
			}
		}
		return ok;
	}

	/**
	 * Clears any value, motive and observation left by an earlier type, which is why setMotivo
	 * must be called after this method.
	 */
	private void procesar_tipo_incidencia(TipoIncidencia ti) {
		seleccionada = ti;
		seleccionada_valor = null;
		observaciones = "";
		IdMotivo = -1;
		adapter_valores.clear();
		carga_incidencia_obs.setText("");
		carga_incidencia_obs.setVisibility(View.VISIBLE);
		carga_incidencia_obs_tit.setVisibility(View.VISIBLE);
		carga_incidencia_sep_1.setVisibility(View.VISIBLE);
		carga_incidencia_sep_2.setVisibility(View.VISIBLE);
		if (ti.PermiteValor) {
			String l_importe = "Valor";
			// Falls back to "Valor" when the type has no label or an empty one.
			if (ti.LabelValor != null && !ti.LabelValor.isEmpty()) {
				l_importe = ti.LabelValor;
			}
			label_importe.setText(l_importe);
			label_importe.setVisibility(View.VISIBLE);

			input_importe.setHint(l_importe);

			if (ti.Valores != null && ti.Valores.size() > 0) {
				// Sorts the type's own list in place, so the list stays in Orden order for later
				// selections as well.
				Collections.sort(ti.Valores, BY_ORDEN);
				for (TipoIncidenciaValor tiv: ti.Valores) {
					adapter_valores.add(tiv);
				}
				combo_valores.setVisibility(View.VISIBLE);
				// Hiding the text field tells datos_ok to use the value picked in the combo
				// instead of parsing text.
				input_importe.setVisibility(View.GONE);
			} else {
				input_importe.setText("");
				combo_valores.setVisibility(View.GONE);
				input_importe.setVisibility(View.VISIBLE);
			}
		} else {
			// Types without a value show no value inputs, and makeJson leaves Valor out.
			label_importe.setVisibility(View.GONE);
			combo_valores.setVisibility(View.GONE);
			input_importe.setVisibility(View.GONE);
		}
	}
	/**
	 * Sorts by ascending Orden: with 1 and 3, 1 - 3 = -2, so 1 comes first.
	 */
	private static final Comparator<TipoIncidenciaValor> BY_ORDEN = new Comparator<TipoIncidenciaValor>() {
		@Override
		public int compare(TipoIncidenciaValor lhs, TipoIncidenciaValor rhs) {
			return lhs.Orden - rhs.Orden;
		}
	};
	@Override 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    // Returning true makes the inflated menu show.
	    inflater.inflate(R.menu.main_action_bar, menu);
	    return true;
	}
	
    protected void onStart() {
    	super.onStart();
    	// Runs the session's login check every time the screen starts.
    	SessionManager session = new SessionManager(getApplicationContext());
        session.check_login();	
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Menu handling is delegated to MenuHelper.
	    return MenuHelper.handleOnItemSelected(item, this);
	}
	
	private void fillContent() {
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The prompt is appended only after all real types, so it is always the last item.
		for (TipoIncidencia ti : UNIApp.getMaquina().tipos_incidencia()) {
			adapter.add(ti);
		}
		
		/**
		 * Solucion hint
		 */
		TipoIncidencia dummy_hint = new TipoIncidencia();
		dummy_hint.Descripcion = getResources().getString(R.string.incidencias_tipo);
		adapter.add(dummy_hint);
		spinner.setAdapter(adapter);
		// Index getCount() is the hidden prompt item, so the spinner starts on the prompt and no
		// type is processed.
		spinner.setSelection(adapter.getCount());
		combo_valores.setAdapter(adapter_valores);

		// Value and observation inputs stay hidden until a type is processed.
		label_importe.setVisibility(View.GONE);
		combo_valores.setVisibility(View.GONE);
		input_importe.setVisibility(View.GONE);
		carga_incidencia_obs.setVisibility(View.GONE);
		carga_incidencia_obs_tit.setVisibility(View.GONE);
		carga_incidencia_sep_1.setVisibility(View.GONE);
		carga_incidencia_sep_2.setVisibility(View.GONE);
	}
	
	public void actionEntrega(View v) {
	}
	@Override
	public void finish() {
		super.finish();
	}
	

	private void mostrarCargando(boolean state) {
	}
	/**
	 * Passes the message to the caller in the ErrMsg extra and closes the screen.
	 */
	private void error(String error) {
		mostrarCargando(false);
		Intent data = new Intent();
		data.putExtra("ErrMsg", error);
		// DetalleParada.RES_ERROR with the ErrMsg extra is how failures reach the caller.
		setResult(DetalleParada.RES_ERROR, data);
		finish();
	}
	
	/**
	 * Set by carga_ok to the Maquina entry whose id matches the sent type.
	 */
	TipoIncidencia tipoIncidencia = null;
	private void carga_ok() {
		mostrarCargando(false);
		// Matches by IdTipoIncidencia against the Maquina list; when several match, the last one
		// is kept.
		for (TipoIncidencia ti: UNIApp.getMaquina().tipos_incidencia()) {
			if (ti.IdTipoIncidencia == seleccionada.IdTipoIncidencia) {
				tipoIncidencia = ti;
			}
		}
		// Result REQ_CARGA_SIGNATURE_FOTO tells the caller that a photo or signature may follow.
		// The static flags on DetalleParada carry which one.
		if (tipoIncidencia.PermiteFoto || tipoIncidencia.PermiteFirma) {
	    	DetalleParada.PERMITE_FOTO = tipoIncidencia.PermiteFoto;
	    	DetalleParada.PERMITE_FIRMA = tipoIncidencia.PermiteFirma;
			setResult(DetalleParada.REQ_CARGA_SIGNATURE_FOTO);
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Builds {"Incidencia": {IdTipoIncidencia, Observaciones, IdParada, optional Valor, optional
	 * IdMotivo}, "IdParada": n}. A JSONException is only printed, and whatever was added before it
	 * is returned.
	 */
	private JSONObject makeJson() {
		JSONObject json_params = new JSONObject();
		try {
			// Observations are read from the text field at send time; nothing stores them while
			// the user types.
			observaciones = carga_incidencia_obs.getText().toString();
			JSONObject incidencia = new JSONObject();
			incidencia.put("IdTipoIncidencia", seleccionada.IdTipoIncidencia);
			incidencia.put("Observaciones", observaciones);
			incidencia.put("IdParada", IdParada);
			if (seleccionada.PermiteValor) {
				incidencia.put("Valor", seleccionada_valor);
			}
			if (IdMotivo > 0) {
				incidencia.put("IdMotivo", IdMotivo);
			}
			json_params.put("Incidencia", incidencia);
			json_params.put("IdParada", IdParada);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json_params;
	}

	private class IncidenciaReq extends JSONReq {

		/**
		 * Posts the body to the URL that RequestUtils.makeUrl builds for "guardarIncidencia".
		 */
		public IncidenciaReq(JSONObject jsonRequest) {
			super(	Method.POST,
					RequestUtils.makeUrl("guardarIncidencia"), 
					jsonRequest, 
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject d) {
					RequestUtils.check_response(d);
					// The answer is read from the "d" object; without it the screen closes with
					// "Server error".
					JSONObject result = d.optJSONObject("d");
					if (result == null) {
						error("Server error");
					} else {
						// HasError defaults to false when absent; a missing ErrorMessage becomes
						// "Desconocido".
						boolean error = result.optBoolean("HasError",false);
						if (error) {
							String err_msg = result.optString("ErrorMessage","Desconocido");
							error(err_msg);
						} else {
							carga_ok();
						}
					}
				}
			},
			new Response.ErrorListener() {
				// A timeout with no response gets the no-connection message. Any other failure
				// with no response gets the cannot-reach-server message. A failure that carries a
				// server response gets the server-error message.
				@Override
				public void onErrorResponse(VolleyError err) {
					// Every failure closes the activity with an error for the caller to show.
					if (err.networkResponse == null
							&& err.getClass().equals(TimeoutError.class)) {
						// Show timeout error message
						error("Error - sin conexiÃ³n. IntÃ©ntelo mÃ¡s tarde");
					} else if (err.networkResponse == null) {
						error("No se pudo conectar con el servidor - Intente más tarde.");
					} else {
						error("Error en el Servidor");
					}
				}
			});
		}
	}
}
