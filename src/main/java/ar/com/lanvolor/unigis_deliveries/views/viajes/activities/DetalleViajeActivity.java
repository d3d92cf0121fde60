/*
 * Shows one trip's details taken from the launching Intent's extras and lets the user change the
 * trip's state on the server. fillContent fills the text fields and colors the current-state badge
 * from Maquina. Depending on RequestUtils.isMajor(5, 161), it then either builds a two-column
 * table of possible next states, each wired to actionEstado, which posts to cambiarEstadoViaje, or
 * shows a single activate/finish button that calls ActivarViaje, which posts to
 * activarFinalizarViaje. Both requests are uncached Volley JSON POSTs added to the shared
 * RequestManager queue. Their success listeners toast on the boolean "d" field and then close the
 * activity.
 */
package ar.com.lanvolor.unigis_deliveries.views.viajes.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleViajeActivity extends Activity {

	/**
	 * Static, so it is shared by every instance; it is reassigned from the "user_session"
	 * preferences on each fillContent call.
	 */
	private static SharedPreferences pref;
    /**
     * Set from the IdViaje extra in fillContent (111 when absent) and read later by both click
     * handlers, so it must be filled before any click.
     */
    int idViaje;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detalle_viaje);

		fillContent();
	}

	private void fillContent() {

		// On HONEYCOMB or later the layout's first child is removed; on older versions it stays
		// and gets the header text instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout parent_layout = (LinearLayout) findViewById(R.id.detalle_viaje_layout);
			parent_layout.removeViewAt(0);
		} else {
			TextView header_text = (TextView) findViewById(R.id.list_header_text);
			header_text.setText("Detalle Viaje");
		}

		TextView id_viaje = (TextView) findViewById(R.id.item_viaje_detalle_id);
		TextView id_jornada = (TextView) findViewById(R.id.item_viaje_detalle_id_jornada);
		TextView fecha_jornada_ = (TextView) findViewById(R.id.item_viaje_detalle_fecha_jornada);
		TextView tipo_operacion_ = (TextView) findViewById(R.id.item_viaje_detalle_tipo_operacion);
		TextView paradas_ = (TextView) findViewById(R.id.item_viaje_detalle_paradas);
		TextView estado_viaje = (TextView) findViewById(R.id.item_viaje_detalle_estado_viaje);
		TextView DepositoSalidaDes = (TextView) findViewById(R.id.item_viaje_detalle_deposito_salida_des);
		TextView DepositoLlegadaDes = (TextView) findViewById(R.id.item_viaje_detalle_deposito_llegada_des);
		TextView FechaInicioPlan = (TextView) findViewById(R.id.item_viaje_detalle_fecha_inicio_plan);
		TextView bultos = (TextView) findViewById(R.id.item_viaje_detalle_bultos);
		TextView volumen = (TextView) findViewById(R.id.item_viaje_detalle_volumen);
		TextView peso = (TextView) findViewById(R.id.item_viaje_detalle_peso);
		TextView vehiculo = (TextView) findViewById(R.id.item_viaje_detalle_vehiculo);

		// Integer extras are turned into text by concatenation; when an extra is absent, the
		// defaults 111, 222 and 0 are shown.
		id_viaje.setText("" + getIntent().getIntExtra("IdViaje", 111));
		id_jornada.setText("" + getIntent().getIntExtra("IdJornada", 222));
		fecha_jornada_.setText(getIntent().getStringExtra("FechaJornada"));
		tipo_operacion_.setText(getIntent().getStringExtra("TipoOperacion"));
		paradas_.setText("" + getIntent().getIntExtra("CantParadas", 0));
		estado_viaje.setText(getIntent().getStringExtra("Estado"));
		DepositoSalidaDes.setText(getIntent().getStringExtra("DepositoSalidaDesc"));
		DepositoLlegadaDes.setText(getIntent().getStringExtra("DepositoLlegadaDesc"));
		FechaInicioPlan.setText(getIntent().getStringExtra("FechaInicioPlan"));
		// "#.##" keeps at most two decimals and drops trailing zeros, so 3.5 shows as "3.5" and
		// 2.0 as "2".
		DecimalFormat df = new DecimalFormat("#.##");

		bultos.setText(df.format(getIntent().getDoubleExtra("Bultos", 0.0)));
		volumen.setText(df.format(getIntent().getDoubleExtra("Volumen", 0.0)) + " m3");
		peso.setText(df.format(getIntent().getDoubleExtra("Peso", 0.0)) + " kg");

        // Without a VehiculoRefExt extra only the label is hidden; the value view is still given
        // that null text on the next line.
        if(getIntent().getStringExtra("VehiculoRefExt") == null){
            findViewById(R.id.item_viaje_detalle_vehiculo_label).setVisibility(View.GONE);
        }
		vehiculo.setText(getIntent().getStringExtra("VehiculoRefExt"));


        // Defaults to 0 when no active-trip state is stored; compared below with this trip's state
        // to choose between finishing and activating.
        pref = getSharedPreferences("user_session", MODE_PRIVATE);
        int IdEstadoViajeActivo = pref.getInt("IdEstadoViajeActivo", 0);
		int idEstadoViaje = Integer.valueOf("" + getIntent().getIntExtra("IdEstadoViaje", 111));
        idViaje = Integer.valueOf("" + getIntent().getIntExtra("IdViaje", 111));
        Integer.valueOf("" + getIntent().getIntExtra("IdViajeActivo", 0));

		//estados
		View background_estado = (View) findViewById(R.id.estado_viaje_background_bandera);
		// The cast requires the badge's background in the layout to be a GradientDrawable shape.
		GradientDrawable b = (GradientDrawable) background_estado.getBackground();

		// Maps the numeric state to the EstadoViaje that supplies the badge color and description.
		Maquina.EstadoViaje estadoViaje = Maquina.getEstadoViaje(idEstadoViaje);

		b.setColor(Parser.parse_color(estadoViaje.getColor()));

		TextView estado_viaje_actual = (TextView) findViewById(R.id.estado_viaje_actual);
		estado_viaje_actual.setText(estadoViaje.getDescripcion());

		TableLayout tl = (TableLayout) findViewById (R.id.table_estados_viajes_posibles);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Clears any previous rows so the table holds only this trip's transitions.
		tl.removeAllViews();

		TableRow tr = null;

		int count = 0;

        // Chooses between the transition-table mode and the single-button mode below.
        if (RequestUtils.isMajor(5, 161)) {
				    for (Maquina.EstadoViaje ev : Maquina.getEstadoViajeTransiciones(idEstadoViaje)) {
					count++;

					// A null row means a new TableRow is started; it is reset after every second
					// cell, so three transitions give rows [1, 2] and [3].
					if (tr == null) {
						tr = new TableRow(this);
						tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}

					View v_estado = inflater.inflate(R.layout.item_estado, null);
					TextView estado_descripcion = (TextView) v_estado.findViewById(R.id.estado_text_estado);
					View background = (View) v_estado.findViewById(R.id.estado_background_bandera);

					// mutate() lets this cell's color change without affecting other views that
					// share the same drawable state.
					GradientDrawable b_tr = (GradientDrawable) background.getBackground().mutate();
					// If the color cannot be parsed, the stack trace is printed and the cell keeps
					// its layout color.
					try{
						b_tr.setColor(Parser.parse_color(ev.getColor()));
					}catch(Exception e){
						e.printStackTrace();
					}
					estado_descripcion.setText(ev.getDescripcion());
					// The tag carries the target state to actionEstado, which reads it back on
					// click.
					v_estado.setTag(ev);
					v_estado.setOnClickListener(actionEstado);
					tr.addView(v_estado);
					if (count % 2 == 0) {
						tr = null;
					}
				}
		}else {
            // Single-button mode hides the transition table and its state labels, leaving only the
            // activate/finish button.
            Button bActivarViaje = (Button) findViewById(R.id.bActivarViaje);
			bActivarViaje.setVisibility(View.VISIBLE);
            bActivarViaje.setEnabled(true);
            tl.setVisibility(View.GONE);
            estado_viaje_actual.setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.cambio_estado_actual_estado);
            tv.setVisibility(View.GONE);
            TextView tv2 = (TextView) findViewById(R.id.cambio_estado_viaje_nuevo_estado);
            tv2.setVisibility(View.GONE);
			LinearLayout fl = (LinearLayout) findViewById(R.id.frameLayout_activarViaje2);
			fl.setVisibility(View.GONE);

			// When this trip's state equals the stored active-trip state, the button finishes the
			// trip; otherwise it activates it.
			if (idEstadoViaje == IdEstadoViajeActivo) {
				bActivarViaje.setText("Finalizar Viaje");
				bActivarViaje.setBackgroundColor(Color.parseColor("#FFD32F2F"));
			}else{
				bActivarViaje.setText("Activar Viaje");
				bActivarViaje.setBackgroundColor(Color.parseColor("#388E3C"));
			}
			bActivarViaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

					// Finishing sends (0, idViaje), which activates none and deactivates this
					// trip; activating trip 42 sends (42, 0).
					if(idEstadoViaje == IdEstadoViajeActivo) {
						ActivarViaje(0, idViaje);
					}else {
						ActivarViaje(idViaje, 0);
					}

					// Result code 5 is set as soon as the request is queued, before the server
					// answers, so the caller gets it even if the request later fails.
					setResult(5);
                }
            });
        }
	}

	/**
	 * Reads the target EstadoViaje from the clicked view's tag and posts {IdEstado, IdViaje} to
	 * cambiarEstadoViaje.
	 */
	private View.OnClickListener actionEstado = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any exception here, such as a tag that is not an EstadoViaje, ends the click
			// silently with no request and no message.
			try {

				Maquina.EstadoViaje tr = (Maquina.EstadoViaje) v.getTag();
				JSONObject json_params = new JSONObject();
				// A JSONException is only logged; the request is still sent with whatever keys
				// were added.
				try {
					json_params.put("IdEstado", tr.getIdEstadoViaje());
					json_params.put("IdViaje", idViaje);
				} catch (JSONException e) {
					Log.e("Error", e.getMessage());
				}

				CambiarEstadoViajeReq activar = new CambiarEstadoViajeReq(json_params);
				activar.setShouldCache(false);
				RequestManager.getInstance().queue().add(activar);


			} catch (Exception e) {
				return;
			}
		}
	};

	/**
	 * Re-checks the login each time the activity becomes visible, including when it first opens.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionManager session = new SessionManager(getApplicationContext());
		session.check_login();
	}

	/**
	 * Builds the activate/deactivate body; callers pass 0 for whichever side is not used.
	 */
	private void ActivarViaje(int IdViajeActivar, Integer IdviajeDesactivar) {

		JSONObject json_params = new JSONObject();
		try {
			json_params.put("IdViajeActivar", IdViajeActivar);
			json_params.put("IdviajeDesactivar", IdviajeDesactivar);
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
		}


		ActivarFinalizarViajeReq activar = new ActivarFinalizarViajeReq(json_params);
		activar.setShouldCache(false);
		RequestManager.getInstance().queue().add(activar);

	}

	/**
	 * Activate/finish request; its listeners report the outcome with toasts, and a successful HTTP
	 * response closes the activity.
	 */
	private class ActivarFinalizarViajeReq extends JSONReq {

		public ActivarFinalizarViajeReq(JSONObject jsonRequest) {
			super(Request.Method.POST
					, RequestUtils.makeUrl("activarFinalizarViaje")
					, jsonRequest
					,new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject res) {

					RequestUtils.check_response(res);

						try {
						// getBoolean throws when "d" is missing or not a boolean; then only the
						// stack trace is printed, no toast appears and the activity stays open.
						if (res.getBoolean("d")) {
							Toast toast = Toast.makeText(getApplicationContext(), "Operación OK", Toast.LENGTH_SHORT);
							toast.show();
							} else {
							Toast toast = Toast.makeText(getApplicationContext(), "Operación no concretada", Toast.LENGTH_SHORT);
							toast.show();
							}
						// Closes the detail screen whether the server reported true or false.
						finish();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError err) {
							// With no HTTP response, a timeout gets its own message and any other
							// failure a generic connection message; with a response, the text
							// "Error en el Servidor " is followed by the error message when there
							// is one.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast toast = Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT);
									toast.show();
								} else {
									Toast toast = Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente m?s tarde.", Toast.LENGTH_SHORT);
									toast.show();
								}
							} else {
								String err_msg = "Error en el Servidor ";
								if (err.getMessage() != null) {
									err_msg += err.getMessage();
								}
								Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					});
		}
	}

	/**
	 * Same response and error handling as ActivarFinalizarViajeReq, but posts to
	 * cambiarEstadoViaje with the state-change body built by actionEstado.
	 */
	private class CambiarEstadoViajeReq extends JSONReq {

		public CambiarEstadoViajeReq(JSONObject jsonRequest) {
			super(Request.Method.POST
					, RequestUtils.makeUrl("cambiarEstadoViaje")
					, jsonRequest
					, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject res) {

					RequestUtils.check_response(res);

					try {
						if (res.getBoolean("d")) {
							Toast toast = Toast.makeText(getApplicationContext(), "Operación OK", Toast.LENGTH_SHORT);
							toast.show();
						} else {
							Toast toast = Toast.makeText(getApplicationContext(), "Operación no concretada", Toast.LENGTH_SHORT);
							toast.show();
						}
						finish();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError err) {
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast toast = Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT);
									toast.show();
								} else {
									Toast toast = Toast.makeText(getApplicationContext(), "No se pudo conectar con el servidor - Intente más tarde.", Toast.LENGTH_SHORT);
									toast.show();
								}
							} else {
								String err_msg = "Error en el Servidor ";
								if (err.getMessage() != null) {
									err_msg += err.getMessage();
								}
								Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					});
		}
	}
}
