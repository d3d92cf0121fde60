package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Incidencia;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.IncidenciaAdapter;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the incident history of one stop, loaded from the obtenerIncidencias service.
 */
public class HistorialIncidencia extends Activity implements AdapterView.OnItemClickListener{

	private List<Incidencia> mItems;
	private int idParada;
	private View mLoadingForm;
	private View mContentForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial_incidencias);		

		mLoadingForm = findViewById(R.id.historial_incidencias_loading_form);
		mContentForm = findViewById(R.id.historial_incidencias_content_form);

		// If the extra is missing, 270 is sent as the stop id.
		idParada = this.getIntent().getIntExtra("IdParada", 270);

		obtenerIncidencias();
	}

	/** CODIGO DEL ACTION BAR */

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Para el caso especial del del item de refresh
		if (item.getItemId() == R.id.action_bar_refresh) {
			// Refresh sends a new request and shows the loading view again.
			obtenerIncidencias();
			return true;
		} else {
			// delega al MenuHelper
			return MenuHelper.handleOnItemSelected(item, this);
		}
	}

	/**
	 * Controla la visibilidad de la pantalla como "CARGANDO ... ".
	 * @param show premisa de mostrar el loading
	 */
	private void mostrarCargando(boolean show) {
		UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
	}

	// ------------------------- INCIDENCIAS -------------------------//

	/**
	 * Se reciben las incidencias de una parada y se las muestra en la lista
	 * @param res las incidencias
	 */
	public void llenarTablaIncidencias(List<Incidencia> res) {
		mostrarCargando(false);

		mItems = res;
		IncidenciaAdapter adapter = new IncidenciaAdapter(HistorialIncidencia.this, mItems);
		ListView lv = (ListView) findViewById(R.id.historial_incidencias_list);
		// Antes de API 11 se agrega un encabezado a la lista, una sola vez (antes del primer adapter)
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && lv.getHeaderViewsCount() == 0) {
			LayoutInflater inflater = getLayoutInflater();
			View header = inflater.inflate(R.layout.list_header, null);
			((TextView) header.findViewById(R.id.list_header_text)).setText("Items");
			lv.addHeaderView(header);
		}
		lv.setAdapter(adapter);
	}

	/**
	 * Obtiene la lista de incidencias de la parada desde el web service.
	 */
	public void obtenerIncidencias() {
		mostrarCargando(true);

		// PARAMETROS DEL WEB SERVICE
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("IdParada", idParada);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HistorialIncidenciasReq req = new HistorialIncidenciasReq(json_params);
		// Caching is off so every load or refresh goes to the server.
		req.setShouldCache(false);

		// Encolar request
		RequestManager.getInstance().queue().add(req);
	}

	/**
	 * Always returns a list, never null. A null json, a missing "d" (getJSONArray throws) or an
	 * empty "d" all give an empty list.
	 */
	public List<Incidencia> parseIncidencias(JSONObject json){
		List<Incidencia> listaIncidencias = new ArrayList<Incidencia>();
		
		try{
			// Evitar errores cuando la lista esta vacia
			if(json!=null && json.getJSONArray("d")!= null &&json.getJSONArray("d").length() != 0){
				JSONArray array = json.getJSONArray("d");

				// Crear una Incidencia por cada objeto del array "d"
				for(int i = 0; i < array.length(); i++) {
					Incidencia temp = new Incidencia(array.optJSONObject(i));
					listaIncidencias.add(temp);
				}	
			}
			else {
				// Lista Vacia
				listaIncidencias = new ArrayList<Incidencia>(0);
			}
		}
		catch (JSONException e){
			e.printStackTrace();
			listaIncidencias = new ArrayList<Incidencia>();
		}
		return listaIncidencias;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping an incident does nothing.
		return;
		
	}

	/**
	 * El request de incidencias. Controla las respuestas exitosas y con error.
	 * 
	 */
	private class HistorialIncidenciasReq extends JSONReq {

		public HistorialIncidenciasReq(JSONObject json_req) {
			super(Method.POST, RequestUtils.makeUrl("obtenerIncidencias"), json_req, 
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject json) {

							// The response is checked before the loading view is hidden and the
							// table is filled.
							RequestUtils.check_response(json);
							mostrarCargando(false);
							llenarTablaIncidencias(parseIncidencias(json));
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError err) {
							mostrarCargando(false);

							// With no HTTP response, only a timeout shows a message and other
							// network failures are silent. Any server response gets a generic
							// message.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
								}
							} else {
								String err_msg = "Error en el Servidor";
								Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
							}
							// The screen closes on every error, so no empty or stale list is left
							// showing.
							HistorialIncidencia.this.finish();
						}
					});
		}

	}
}
