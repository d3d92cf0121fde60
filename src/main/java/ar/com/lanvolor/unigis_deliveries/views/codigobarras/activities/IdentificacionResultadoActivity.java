/*
 * Sends a scanned label with the saved branch and operation to the buscarEtiqueta endpoint and
 * lists the matches it returns. onCreate reads the label from the "contents" extra, builds the
 * JSON body and queues an uncached POST through the shared RequestManager; without extras nothing
 * is sent. On success each element of the response's "d" array becomes an IdentificacionResultado
 * row shown through IndentificacionAdapter. On failure a toast reports a timeout or a server
 * error.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.IdentificacionResultado;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.IndentificacionAdapter;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentificacionResultadoActivity  extends Activity
{

	String barcode_sucursal;
	String barcode_operacion;
	/**
	 * Same key strings as CodigoRegistroActivity in the same default preferences, so this reads
	 * the branch and operation saved there.
	 */
	static final String KEY_SUCURSAL = "_barcode_sucursal";
	static final String KEY_OPERACION = "_barcode_operacion";
	private SharedPreferences sharedPref;
	/**
	 * Rows built from the response; the list adapter is created over this list.
	 */
	private ArrayList<IdentificacionResultado> resultadosIdentificados;
	private View mLoadingForm;
	private View mContentForm;
	private IndentificacionAdapter mAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultado_identificacion);
		 
		resultadosIdentificados = new ArrayList<IdentificacionResultado>();
		 
		mLoadingForm = findViewById(R.id.identificados_loading_form);
		mContentForm = findViewById(R.id.identificados_content_form);
		Bundle extras = getIntent().getExtras();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
		barcode_sucursal = sharedPref.getString(KEY_SUCURSAL, "");
		barcode_operacion = sharedPref.getString(KEY_OPERACION, "");
		
		// Without extras no request is queued and the list stays empty.
		if(extras !=null)
		{
			JSONObject json_params = new JSONObject();
			try {
				json_params.put("etiqueta",extras.getString("contents") );
				json_params.put("sucursal",barcode_sucursal);
				json_params.put("operacion",barcode_operacion);
			} 
			catch (JSONException e) {e.printStackTrace();}	
			
			IdentificarEtiquetaReq req = new IdentificarEtiquetaReq(json_params);
			// Caching is turned off, so each lookup goes to the server.
			req.setShouldCache(false);
			RequestManager.getInstance().queue().add(req);	
		}
		
		
	}
	
	/**
	 * Switches between the loading view and the content view through UI.mostrarCargando.
	 */
	private void mostrarCargando(boolean show) {
		UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
	}
	
	public void regresarMenuPrincipal(View v)
	{
		Intent intent = new Intent(this, MenuPrincipal.class);
		// Clears the task, so the main menu becomes the only activity in it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
		
	}
	private void cargarResultados(List<IdentificacionResultado> resultados)
	{
		ListView list  = (ListView) findViewById(R.id.list_identificados_main);
		mAdapter = new IndentificacionAdapter(this, resultados);
		list.setAdapter(mAdapter);
		
	}
	/**
	 * Volley JSON POST whose listeners, being inner-class code, update this activity's list and
	 * views directly.
	 */
	private class IdentificarEtiquetaReq extends JSONReq
	{

		@SuppressWarnings("deprecation")
		public IdentificarEtiquetaReq(JSONObject jsonRequest) 
		{
			super(Method.POST, RequestUtils.makeUrl("buscarEtiqueta"), jsonRequest, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					
					RequestUtils.check_response(response);
					mostrarCargando(false);
					
					JSONArray response_arr =new JSONArray();
					try 
					{
						// Each element's "Object" supplies the reference, description, address and
						// locality, and the fifth field is always empty. A missing "d" throws and
						// skips the loop, but cargarResultados still runs.
						response_arr = response.getJSONArray("d");
						for(int i = 0; i < response_arr.length(); ++i)
						{
							JSONObject temp = (JSONObject) response.getJSONArray("d").get(i);
							
							resultadosIdentificados.add(new IdentificacionResultado(temp.optJSONObject("Object").optString("RefOrdenExterna"), temp.optJSONObject("Object").optString("Descripcion"),temp.optJSONObject("Object").optString("Direccion"),temp.optJSONObject("Object").optString("Localidad"),""));
						}
						
					} 
					catch (JSONException e) 
					{
						
						e.printStackTrace();
					}
					cargarResultados(resultadosIdentificados);
					
					
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError err) 
				{
			  		 
			  		 // A null network response means no HTTP reply arrived; only a timeout shows a
			  		 // message, and other such errors stay silent.
			  		 if(err.networkResponse==null){
							if(err.getClass().equals(TimeoutError.class)) {
								Toast.makeText(getApplicationContext(),"Sin conexi\u00c3\u00b3n - Intente m\u00c3\u00a1s tarde.", Toast.LENGTH_SHORT).show();
							}					
						}
						else{
							// With an HTTP reply, the toast names a server error and adds the
							// exception message when there is one.
							String err_msg = "Error en el Servidor ";
							if(err.getMessage()!=null)
								err_msg = err_msg + err.getMessage();
							Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
						}
					
									
				}
			});
			
		}
		
	}


}
