package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Clase para crear la pantalla de las alarmas
 */
public class AlarmaActivity extends Activity implements LocationListener,
		android.widget.AdapterView.OnItemClickListener {

	/**
	 * Clase que almacena un tipo de alarma
	 */
	private class TipoAlarma {
		private String idTipoAlarma;
		private String descripcion;

		/**
		 * Missing fields become empty strings rather than null.
		 */
		public TipoAlarma(JSONObject obj) {
			idTipoAlarma = obj.optString("IdTipoAlarma", "");
			descripcion = obj.optString("Descripcion", "");
		}

		public String getIdTipoAlarma() {
			return idTipoAlarma;
		}

		public String getDescripcion() {
			return descripcion;
		}
	}

	private ListView listView;
	private View mContentForm;
	private View mLoadingForm;
	private int idViaje;
	private List<TipoAlarma> listaTipos;

	private String idTipoAlarma;

	/**
	 * Both coordinates start at zero, so an alarm created before any fix arrives is sent with 0.0,
	 * 0.0.
	 */
	private double latitud = 0.0;
	private double longitud;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarma);

		listView = (ListView) findViewById(R.id.list);
		mLoadingForm = findViewById(R.id.alarmas_loading_form);
		mContentForm = findViewById(R.id.alarmas_content_form);

		// Without the "IdViaje" extra, the trip id defaults to 270.
		idViaje = getIntent().getIntExtra("IdViaje", 270);

		obtenerTipos();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_action_bar, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Refresh fetches the types again, which rebuilds the list and requests a new position.
		if (item.getItemId() == R.id.action_bar_refresh) {
			obtenerTipos();
			return true;
		} else {
			return MenuHelper.handleOnItemSelected(item, this);
		}
	}

	/**
	 * Muestra la vista de 'Cargando'
	 * 
	 * @param show
	 *            Mostrar u ocultar
	 */
	private void mostrarCargando(final boolean show) {
		UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
	}

	/**
	 * Obtiene un arreglo de Strings con el nombre de las alarmas para llenar la
	 * tabla en el List View
	 * 
	 * @return Arreglo con las descripciones de los tipos de alarma
	 */
	public String[] getNombresAlarmas() {
		// Call only after listaTipos is set. The order follows listaTipos, so a row's position in
		// the list is also its index there.
		List<String> listTemp = new ArrayList<String>();
		for (TipoAlarma temp : listaTipos) {
			listTemp.add(temp.getDescripcion());
		}
		String[] ret = new String[listTemp.size()];
		listTemp.toArray(ret);
		return ret;
	}

	/**
	 * Obtiene la última posición conocida o solicita una actualización
	 */
	public void obtenerLocation() {
		GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());

		// Get the location manager
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria how to select the location provider -> use
		// default
		Criteria criteria = new Criteria();
		// Only enabled providers are considered. A cached fix is used at once; otherwise one
		// update is requested, and crearAlarma sends the zero or previous coordinates until it
		// arrives. With every provider disabled there is none to ask, and the coordinates stay.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			return;
		}
		Location location = locationManager.getLastKnownLocation(provider);

		if (location != null) {
			onLocationChanged(location);
		} else {
			// A null looper delivers the callback on the calling thread's looper.
			locationManager.requestSingleUpdate(provider, this, null);
		}
	}

	/**
	 * Llena la tabla en el List View
	 */
	public void llenarTabla() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				getNombresAlarmas());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Clase para almacenar la request de las alarmas
	 */
	private class TipoAlarmasReq extends JSONReq {
		public TipoAlarmasReq(JSONObject jsonRequest) {
			super(Method.POST, RequestUtils.makeUrl("tiposAlarma"),
					jsonRequest, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							RequestUtils.check_response(response);
							// Types are loaded first and the position is requested afterwards, so
							// the location lookup starts once per successful load.
							mostrarCargando(false);
							listaTipos = parseTipoAlarmas(response);
							llenarTabla();
							obtenerLocation();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {
							// Every failure shows a message and hides the loading view, so refresh
							// can be tried again.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast.makeText(getApplicationContext(),
											"Sin conexión - Intente más tarde.",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(),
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
							mostrarCargando(false);
						}
					});
		}
	}

	/**
	 * Obtiene los tipos de alarmas
	 */
	public void obtenerTipos() {
		mostrarCargando(true);
		JSONObject json_params = new JSONObject();
		TipoAlarmasReq req = new TipoAlarmasReq(json_params);
		req.setShouldCache(false);
		RequestManager.getInstance().queue().add(req);
	}

	/**
	 * Se parsea la respuesta a un List(TipoAlarma)
	 * 
	 * @param response
	 *            Respuesta en JSON
	 * @return Lista de TipoAlarmas
	 */
	public List<TipoAlarma> parseTipoAlarmas(JSONObject response) {
		List<TipoAlarma> list = new ArrayList<TipoAlarma>();
		try {
			// getJSONArray throws when "d" is missing or not an array. That case and an empty
			// array both yield an empty list, never null.
			if (response != null && response.getJSONArray("d") != null
					&& response.getJSONArray("d").length() != 0) {
				JSONArray array = response.getJSONArray("d");
				for (int i = 0; i < array.length(); i++) {
					TipoAlarma temp = new TipoAlarma(array.optJSONObject(i));
					list.add(temp);
				}
			} else {
				list = new ArrayList<TipoAlarma>(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			list = new ArrayList<TipoAlarma>();
		}
		return list;

	}

	/**
	 * En caso de que el Usuario desee crear una alarma, se crea en el Servidor
	 */
	public void crearAlarma() {
		mostrarCargando(true);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("IdViaje", idViaje);
			json_params.put("IdTipoAlarma", idTipoAlarma);
			json_params.put("Latitud", latitud);
			json_params.put("Longitud", longitud);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CrearAlarmaReq req = new CrearAlarmaReq(json_params);
		req.setShouldCache(false);
		RequestManager.getInstance().queue().add(req);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The type is captured at click time but stored in idTipoAlarma only on "Aceptar";
		// "Cancelar" leaves the previous value.
		final String tipoAlrma = listaTipos.get(position).getIdTipoAlarma();

		new AlertDialog.Builder(this)
				.setMessage("¿Desea crear una nueva alarma?")
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								idTipoAlarma = tipoAlrma;
								crearAlarma();
							}
						})
				.setNegativeButton("Cancelar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/**
	 * Clase que almacena la request de 'Crear Alarma'
	 */
	private class CrearAlarmaReq extends JSONReq {
		public CrearAlarmaReq(JSONObject jsonRequest) {
			super(Method.POST, RequestUtils.makeUrl("crearAlarma"), jsonRequest,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Any successful response shows the success toast and closes the
							// screen; beyond check_response, the body is not inspected here.
							RequestUtils.check_response(response);
							Toast.makeText(getApplicationContext(),
									"Alarma creada de manera exitosa.",
									Toast.LENGTH_SHORT).show();
							mostrarCargando(false);
							AlarmaActivity.this.finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {
							// Every failure shows a message and hides the loading view, so the list
							// is shown again for another try.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									Toast.makeText(getApplicationContext(),
											"Sin conexión - Intente más tarde.",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(),
											"No se pudo conectar con el servidor - Intente más tarde.",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								String err_msg = "Error\n";
								if (err.getMessage() != null) {
									err_msg += err.getMessage();
								}
								Toast.makeText(getApplicationContext(),
										err_msg, Toast.LENGTH_SHORT).show();
							}
							mostrarCargando(false);
						}
					});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites both fields, and the latest one is what crearAlarma sends.
		longitud = location.getLongitude();
		latitud = location.getLatitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
