/*
 * Activity that lists the user's trips in a grid and opens the stop screen for the trip the user
 * picks. On create it reads the session preferences. In offline mode it runs cargaOffLine, which
 * downloads every stop and operation through ViajeParadaItemReq, then falls back to the in-memory
 * ViajePadaraItem list or a JSON snapshot saved in ComplexPreferences. Otherwise it posts
 * obtenerViajes through the inner ViajesReq. Every successful path ends in cargarViajes, which
 * stores the list in mViajes and sorts that same list object before handing it to the adapter.
 * Grid clicks and the adapter callback then index mViajes by position.
 */
package ar.com.lanvolor.unigis_deliveries.views.viajes.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.DataCallback;
import ar.com.lanvolor.unigis_deliveries.entities.Viaje;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajeParadaItemReq;
import ar.com.lanvolor.unigis_deliveries.network.Connectivity;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.Callable;
import ar.com.lanvolor.unigis_deliveries.util.ComplexPreferences;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadas;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadasAgrupadas;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadasPendientes;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.Settings;
import ar.com.lanvolor.unigis_deliveries.views.viajes.ViajesGridAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoViajesGrid extends Activity {

	private View mLoadingForm;
	private View mContentForm;
	/**
	 * Read once in onCreate from the "user_session" preferences. It selects both the load path and
	 * whether tapping a trip needs a live connection.
	 */
	private boolean modo_offline = false;
	/**
	 * Static, so it is shared by all instances of this activity and reassigned in every onCreate.
	 */
	private static SharedPreferences pref;

	/**
	 * Holds the list last shown in the grid. Click handlers read it by position, so it must be the
	 * same object the adapter was given.
	 */
	private ArrayList<Viaje> mViajes;

	private GridView grid;
	private TextView tvSinViajes;

	/**
	 * The adapter that binds our data to the grid.
	 */
	private ViajesGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Joda-Time must be initialised before any date handling that runs later in this activity.
		JodaTimeAndroid.init(ListadoViajesGrid.this);
		setContentView(R.layout.activity_listado_viajes_grid);

        // Passing false writes the defaults from R.xml.prefs only once, so values the user already
        // changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        Settings.checkearURLServidor(this);

		mViajes = new ArrayList<>();

		mLoadingForm = findViewById(R.id.viajes_grid_loading_form);
		mContentForm = findViewById(R.id.viajes_grid_content_form);
		tvSinViajes = (TextView) findViewById(R.id.sin_viajes);
		tvSinViajes.setVisibility(View.INVISIBLE);

		grid = (GridView) findViewById(R.id.listado_viajes_grid);
		// llamado is handed to the adapter so that taps inside a grid cell reach
		// dispatchIntentParadas with the cell's position.
		adapter = new ViajesGridAdapter(ListadoViajesGrid.this, getApplicationContext(), llamado);
		grid.setOnItemClickListener(actionObtenerParadas);

		pref = getSharedPreferences("user_session", MODE_PRIVATE);
		modo_offline = pref.getBoolean("modo_offline", false);
		// The service timeout stays global in UNIApp and defaults to 25 when the preference was
		// never saved.
		UNIApp.time_out_service = pref.getInt("TimeOutServicio", 25);

		if (modo_offline) {
			cargaOffLine();
		}else{
			obtener_viajes();
		}

    }

	/**
	 * Used for offline mode at startup and for the refresh menu item. With a connection it
	 * refreshes the stop data from the server; without one it shows whatever was already loaded or
	 * saved.
	 */
	private void cargaOffLine() {

		if (Connectivity.isConnected(getApplication())) {

			mostrarCargando(true);
			//Obtenemos todas la paradas y operaciones para los diferentes viajes que existan
			ViajeParadaItemReq resX = new ViajeParadaItemReq(new DataCallback() {
				@Override
				public void onSuccess(boolean is_success) {
					// On a successful download, the trip list is read back from the static
					// ViajePadaraItem store that the request filled.
					if (is_success) {
						ListadoViajesGrid.this.cargarViajes(ViajePadaraItem.getViajes());
						ListadoViajesGrid.this.mostrarCargando(false);
					} else {

						// When the download fails, an error is shown only if nothing was ever
						// loaded. Otherwise the previously held trips are shown again.
						if (ViajePadaraItem.getViajes() == null) {
							Toast.makeText(getApplicationContext(), "Problemas al cargar viajes - Intente más tarde.", Toast.LENGTH_SHORT).show();
							mostrarCargando(false);

							mContentForm.setVisibility(View.INVISIBLE);
							if (grid.getCount() <= 0) {
								tvSinViajes.setText("Problemas al cargar viajes - Intente más tarde.");
								tvSinViajes.setVisibility(View.VISIBLE);
							}
						}else if (ViajePadaraItem.getViajes() != null) {
							cargarViajes(ViajePadaraItem.getViajes());
						}else if (!getViajesFromJson()) {
							Toast.makeText(getApplicationContext(), "No hay viajes en caché", Toast.LENGTH_SHORT).show();
						}
						ListadoViajesGrid.this.mostrarCargando(false);

					}
				}
			});
			RequestManager.getInstance().queue().add(resX);

		} else {

			// With no connection, trips already held in memory take priority over the saved JSON
			// snapshot.
			if (ViajePadaraItem.getViajes() != null && ViajePadaraItem.getViajes().size() > 0) {
				cargarViajes(ViajePadaraItem.getViajes());
				mostrarCargando(false);
			} else {
				// The empty-state text appears only when both in-memory and saved data are missing
				// and the grid has no items left from before.
				if (!getViajesFromJson()) {
					Toast.makeText(getApplicationContext(), "No hay viajes Offline", Toast.LENGTH_SHORT).show();
					mostrarCargando(false);
					mContentForm.setVisibility(View.INVISIBLE);
					if (grid.getCount() <= 0) {
						tvSinViajes.setText("No hay viajes Offline");
						tvSinViajes.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the trip list from the "JsonOffLine" snapshot. It returns true only when that
	 * yields at least one trip, and in that case it also fills the grid and shows a toast with the
	 * stored "JsonOffLineDate". A JSONException is printed and treated as no data.
	 */
	private boolean getViajesFromJson() {
		boolean isSuccess = false;

		try {
			Boolean flag;
			ComplexPreferences complexPrefer = ComplexPreferences.getComplexPreferences(getBaseContext(), "unigismobile", MODE_PRIVATE);
			JSONObject jsonObject = complexPrefer.getJson("JsonOffLine");
			String JsonOffLineDate = complexPrefer.getObject("JsonOffLineDate", String.class);

			// hydrateArray is expected to fill the static store, which is then read through
			// getViajes.
			ViajePadaraItem.hydrateArray(jsonObject);
			flag = (ViajePadaraItem.getViajes() != null && ViajePadaraItem.getViajes().size() > 0) ? true : false;

			if (flag == false) {
				isSuccess = false;
			} else {
				isSuccess = true;
				Toast.makeText(getApplicationContext(), "Viajes de " + JsonOffLineDate, Toast.LENGTH_LONG).show();
				cargarViajes(ViajePadaraItem.getViajes());
			}

		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}

	private void obtener_viajes_online() {

			this.mostrarCargando(true);
			ViajesReq req = new ViajesReq();
			// Volley response caching is turned off, so each refresh really reaches the server.
			req.setShouldCache(false);
			RequestManager.getInstance().queue().add(req);

	}

	private void obtener_viajes() {

		this.mostrarCargando(true);

		// In offline mode the stop data must download successfully before the online trip list is
		// requested. If it fails, the trip request is never sent.
		if (modo_offline) {
			ViajeParadaItemReq resX = new ViajeParadaItemReq(new DataCallback() {
				@Override
				public void onSuccess(boolean is_success) {
					if (is_success) {
						obtener_viajes_online();
					} else {
						Toast.makeText(getApplicationContext(), "Sin conexión - Intente más tarde.", Toast.LENGTH_SHORT).show();
						ListadoViajesGrid.this.mostrarCargando(false);

						mContentForm.setVisibility(View.INVISIBLE);
						if (grid.getCount() <= 0) {
							tvSinViajes.setText("Sin conexión - Intente más tarde.");
							tvSinViajes.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			RequestManager.getInstance().queue().add(resX);
		} else {
			obtener_viajes_online();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_bar_refresh) {
			// Refresh goes through cargaOffLine whatever the value of modo_offline.
			cargaOffLine();
			return true;
		}else
		if (item.getItemId() == R.id.cambios_pendientes ) {
			// After this screen starts, there is no return, so the same item is still passed to
			// MenuHelper below and its result is returned.
			Intent intent = new Intent(this, ListadoParadasPendientes.class);
			startActivity(intent);
		}
		return MenuHelper.handleOnItemSelected(item, this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		/*******
		 * Validar session
		 *******/
		final SessionManager session = new SessionManager(getApplicationContext());
		// The session is checked on every start, including when the user comes back from another
		// screen.
		session.check_login();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		// The pending-changes entry is forced visible whatever the menu resource declares.
		menu.findItem(R.id.cambios_pendientes).setVisible(true);

		return true;
	}


	/**
	 *
	 * @param viajes list of viajes
	 *
	 * Carga los viajes para realizar la carga de vista
	 */
	private void cargarViajes(List<Viaje> viajes) {

		mostrarCargando(false);
		// There is no early return here. A null or empty list still goes on to construirVista as
		// an empty list, so the grid is rebuilt with no items.
		if (viajes == null || viajes.isEmpty()) {
			Toast.makeText(getApplicationContext(), "El usuario no posee viajes disponibles", Toast.LENGTH_SHORT).show();
			mContentForm.setVisibility(View.INVISIBLE);
			if (grid.getCount() <= 0) {
				tvSinViajes.setText("El usuario no posee viajes disponibles");
				tvSinViajes.setVisibility(View.VISIBLE);
			}
			if (viajes == null) viajes = new ArrayList<Viaje>();
		}
		// From here mViajes and the list sorted in construirVista are the same object.
		mViajes = (ArrayList<Viaje>)viajes;

		construirVista(viajes);

	}

	/**
	 *
	 * @param viajes
	 *
	 * - en {@link #cargarViajes(java.util.List)}
	 */
	private void construirVista(List<Viaje> viajes) {
		// The sort works in place on the list that mViajes also references, so adapter positions
		// and mViajes indexes stay aligned after reordering.
		Collections.sort(viajes, Viaje.BY_ESTADO);

		adapter.setItems(viajes);
		adapter.notifyDataSetChanged();
		grid.invalidateViews();
		// The adapter is set again on each load, so the grid binds to the new items even on the
		// first call.
		grid.setAdapter(adapter);
	}


	/**
	 * Grid positions map directly to mViajes indexes. For example, tapping the third cell opens
	 * the trip at mViajes.get(2).
	 */
	private final AdapterView.OnItemClickListener actionObtenerParadas  = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			dispatchIntentParadas(
					mViajes.get(i).getIdViaje(),
					mViajes.get(i).getIdJornada(),
					mViajes.get(i).getTipoOperacion(),
					mViajes.get(i).getNumeroDeParadas());
		}
	};

	/**
	 *
	 * despacha el intent para obtener los paradas del viaje seleccionado
	 *
	 * - en {@link #actionObtenerParadas}
	 */
	public void dispatchIntentParadas(int idViaje, int idJornada, String tipoOperacion, int cantidad_paradas) {

		// Only online mode needs a live connection to open a trip. In offline mode navigation goes
		// ahead without one, using the stored data.
		if (!modo_offline && !Connectivity.isConnected(getApplication())) {

			// The dialog only informs the user; its button has no action, and no screen is opened.
			new AlertDialog.Builder(this)
		        .setTitle("Sin conexión.")
		        .setMessage("No se encuentran conexiones activas.")
		        .setPositiveButton("Aceptar",  new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            }
		         })
		     .show();	
		}else{

			// The global UNIApp.paradasAgrupadas flag chooses between the grouped and the plain
			// stop list. Both get the same four extras under the same keys.
			if (UNIApp.paradasAgrupadas) {
				Intent intent = new Intent(this, ListadoParadasAgrupadas.class);
				intent.putExtra("IdViaje", idViaje);
				intent.putExtra("IdJornada", idJornada);
				intent.putExtra("TipoOperacion", tipoOperacion);
				intent.putExtra("cantidad_paradas", cantidad_paradas);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, ListadoParadas.class);
				intent.putExtra("IdViaje", idViaje);
				intent.putExtra("IdJornada", idJornada);
				intent.putExtra("TipoOperacion", tipoOperacion);
				intent.putExtra("cantidad_paradas", cantidad_paradas);
				startActivity(intent);
			}
		}

	}

	private void mostrarError() {
	}

	/**
	 * Callback given to the adapter. execute(position) behaves like a grid tap, and the
	 * no-argument form does nothing.
	 */
	public Callable llamado = new Callable() {
		@Override
		public void execute(int position) {			
				dispatchIntentParadas(
						mViajes.get(position).getIdViaje(),
						mViajes.get(position).getIdJornada(),
						mViajes.get(position).getTipoOperacion(),
						mViajes.get(position).getNumeroDeParadas() );
		}

		@Override
		public void execute() { }
	};

	/**
	 * Every call hides the empty-state text, so code that shows that text must run after this
	 * call, as the error paths do.
	 */
	private void mostrarCargando(boolean mostrar) {
		tvSinViajes.setVisibility(View.INVISIBLE);
		UI.mostrarCargando(mostrar, this, mLoadingForm, mContentForm);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	// Request code 5 triggers a full reload of the trips; resultCode and data are not checked.
    	if (requestCode == 5) { 
   			obtener_viajes();
    	}    	
    }

	/**
	 * Request que obtiene los viajes
	 */
	private class ViajesReq extends JSONReq {

		public ViajesReq() {
			super(
					Request.Method.POST,
					RequestUtils.makeUrl("obtenerViajes"),
					new JSONObject(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject d) {
							// The response is passed to check_response before any parsing. The
							// loading view is then hidden whether or not parsing succeeds.
							RequestUtils.check_response(d);
							ListadoViajesGrid.this.mostrarCargando(false);
							try {
								JSONArray resArray = d.getJSONArray("d");
								ListadoViajesGrid.this.cargarViajes(Viaje.hydrateArray(resArray));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError err) {

							ListadoViajesGrid.this.mostrarCargando(false);
                            String text = "";
							// With no HTTP response, a message is shown only for a timeout. Any
							// other error without a response just hides the loading view and
							// leaves the screen as it was.
							if (err.networkResponse == null) {
								if (err.getClass().equals(TimeoutError.class)) {
									text = "Sin conexión - Intente más tarde.";
                                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                                    mContentForm.setVisibility(View.INVISIBLE);
                                    if (grid.getCount() <= 0) {
                                        tvSinViajes.setText(text);
                                        tvSinViajes.setVisibility(View.VISIBLE);
                                    }
								}
							} else {
                                // When the server did answer, the Volley message is shown if it
                                // has one, otherwise a generic load error. The same text also goes
                                // to the empty-state view when the grid has no items.
                                if (err.getMessage() != null) {
                                    text = "Error\n" + err.getMessage();
                                } else {
                                    text = "Error - No pudo cargar los viajes.";
                                }
                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                                mContentForm.setVisibility(View.INVISIBLE);
                                if (grid.getCount() <= 0) {
                                    tvSinViajes.setText(text);
                                    tvSinViajes.setVisibility(View.VISIBLE);
                                }
                            }
                            mostrarError();
						}
					 }
					);
		}
	}




}
