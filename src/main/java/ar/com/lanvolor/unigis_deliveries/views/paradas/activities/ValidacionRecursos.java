/*
 * Lets the user pick, from a list the server supplies, the resources to collect or deliver for a
 * stop transition, and returns the chosen labels. onCreate reads the stop, transition and mode
 * from the intent, binds an empty multiple-choice list, and calls cargarRecursos, which posts a
 * request whose response fills the adapter. on_click_continuar then collects the checked rows into
 * the result together with the mode.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidacionRecursos extends Activity {
	
	private Parada              mParada;
	private Maquina.Transicion  mTransicion;
	/**
	 * 1 means collection and any other value means delivery; it defaults to 1 when the caller
	 * passes no "Modo".
	 */
	private int 				modo;
	/**
	 * Starts as the adapter's backing list; the response handler later points it at a new list
	 * holding the same labels in the same order.
	 */
	private ArrayList<String>   recursos;
	ListView listview;
	ArrayAdapter<String> arrayAdapter; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_recursos);

        mParada      	= (Parada) this.getIntent().getSerializableExtra("Parada");
        mTransicion  	= (Maquina.Transicion) this.getIntent().getSerializableExtra("Transicion");
        modo		 	= this.getIntent().getIntExtra("Modo", 1);
        
        TextView cambio_estado_recursos_tile = (TextView) findViewById(R.id.cambio_estado_recursos_tile);
        
        if ( modo == 1 )
        	cambio_estado_recursos_tile.setText("Recolección de recursos");
        else
        	cambio_estado_recursos_tile.setText("Entrega de recursos");
        
        recursos = new ArrayList<String>();
        
        listview = (ListView) findViewById(R.id.list_resources);
        
        // Multiple-choice mode lets several rows stay checked, and getCheckedItemPositions in
        // on_click_continuar depends on it.
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listview.setTextFilterEnabled(true);
        
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, recursos);
        
        listview.setAdapter(arrayAdapter);
        
        cargarRecursos();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        new SessionManager(getApplicationContext()).check_login();
    }

    public void on_click_borrar( View v ) {
    	
    }
    
    public void on_click_continuar( View v ) {
    	Intent data = new Intent();
    	// The extra holds the checked resources, in server order.
    	ArrayList<String> elegidos = new ArrayList<String>();
    	// Positions that were never touched are absent from the array, and get returns false for
    	// them, so they are left out.
    	SparseBooleanArray marcados = listview.getCheckedItemPositions();
    	for (int i = 0; i < arrayAdapter.getCount(); i++) {
    		if (marcados.get(i)) elegidos.add(arrayAdapter.getItem(i));
    	}
    	data.putStringArrayListExtra("recursos", elegidos);
    	// The mode is sent back so the caller can tell a collection result from a delivery result.
    	data.putExtra("modo", modo);
    	
        setResult( RESULT_OK, data );
        finish();
    }
    
    public void onListItemClick(ListView parent, View v, int position, long id) {
        CheckedTextView item = (CheckedTextView) v;
        // Reads the field list, which holds the same labels at the same positions as the adapter
        // once loading is done.
        Toast.makeText(this, recursos.get(position) + " checked : " + item.isChecked(), Toast.LENGTH_SHORT).show();
    }

    private void cargarRecursos() {
    	JSONObject json_params = new JSONObject();

    	try {
    		// put can throw JSONException; any failure here is swallowed and the request is still
    		// sent with whatever keys were set.
    		json_params.put("idParada", this.mParada.getIdParada() );
    		json_params.put("idEstadoParadaTransicion", this.mTransicion.getIdEstadoParada() );
    		json_params.put("modo", modo);
    	} catch( Exception e ) {}

    	// The request runs asynchronously, so the list stays empty until the response arrives.
    	JSONReq jsonreq  = new JSONReq( RequestUtils.makeUrl("obtenerRecursosTransicion"), json_params, new Response.Listener<JSONObject>() {
    		@Override
    		public void onResponse(JSONObject response) {
    			try {
    				recursos = new ArrayList<String>();

    				// Expects "d" to be an array of {first: id, second: name} objects. Each is
    				// shown as "name (ID:id)", e.g. "Pallet (ID:12)".
    				// A reply without the array (e.g. an error) throws here and loads nothing.
    				JSONArray resArray = response.getJSONArray("d");
    				for (int i = 0; i < resArray.length(); i++) {
    					JSONObject jsonObject = resArray.getJSONObject(i);
    					// optInt and optString return default values instead of throwing when a
    					// key is missing.
    					int id = jsonObject.optInt("first");
    					String r = jsonObject.optString("second");
    					String recursoToShow = r + " (ID:" + String.valueOf(id) + ")";
    					recursos.add(recursoToShow);
    				}

    				// addAll adds the labels to the adapter's own list and, since notify-on-change
    				// is on by default, refreshes the ListView.
    				arrayAdapter.addAll(recursos);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	});

    	RequestManager.getInstance().queue().add( jsonreq );    	
    }
}
