/*
 * Shows the items of one stop ahead of an alternative transition, and ends by returning a result
 * to the caller. Items load online through a queued ParadaItemReq, or, when the saved modo_offline
 * flag is set, by filtering the ViajePadaraItem items by IdParada. Both paths end in
 * on_carga_alternativo, which binds the list and adds a footer whose button is labelled with the
 * TransicionAlternativaDescripcion extra. confirmar and an empty item list both finish with
 * RESULT_OK, and cancelar finishes with RESULT_CANCELED; each sends an empty intent.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemAlternativoAdapter;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemReq;

import java.util.ArrayList;
import java.util.List;

public class ListadoParadaItemsAlternativo extends Activity {

    
    private List<ParadaItem> mItems;
    private int IdParada;
    private View mContentForm;
    private View mLoadingForm;
    private String IdentificacionParada;
    private SharedPreferences sharedPref;
    /**
     * Text from the intent that labels the footer button; it is read in onCreate, before any load
     * can finish.
     */
    private String transicionAlternativaDescripcion;

    
    private ParadaItemReq.ICargarItems on_carga_alternativo = new ParadaItemReq.ICargarItems() {

        @Override
        public void cargarItems(List<ParadaItem> items) {
            
            // With no items the screen returns RESULT_OK at once, the same result as continuing.
            // finish() only schedules the close, so the rest of this method still runs and builds
            // the list.
            if(items.isEmpty()){
                Intent data = new Intent();
                ListadoParadaItemsAlternativo.this.setResult(Activity.RESULT_OK, data);
                finish();
            }
            
            mostrarCargando(false);
            mItems = items;
            
            // Find the ListView resource.
            ParadaItemAlternativoAdapter adapter = new ParadaItemAlternativoAdapter(ListadoParadaItemsAlternativo.this, mItems);

            ListView list = (ListView) findViewById(R.id.list_parada_items_main);

            
            LayoutInflater inflater = getLayoutInflater();

            // Before Honeycomb the "Items" subtitle has no action bar to sit in, so it becomes a
            // list header row instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                View header = inflater.inflate(R.layout.list_header, null);
                TextView textViewHeader = (TextView) header.findViewById(R.id.list_header_text);
                textViewHeader.setText("Items");
                list.addHeaderView(header);
            }

            // The footer is added before setAdapter, as older ListView versions require.
            View footer = inflater.inflate(R.layout.list_footer_alternativo, null);
            Button btnEstadoAlternativo = (Button) footer.findViewById(R.id.b_footer_cancelar);
            btnEstadoAlternativo.setText(transicionAlternativaDescripcion.toString());
            list.addFooterView(footer);
            
            
            list.setAdapter(adapter);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_parada_items);
        
        mLoadingForm = findViewById(R.id.parada_items_loading_form);
        mContentForm = findViewById(R.id.parada_items_content_form);
        // A missing extra gives stop id 0.
        IdParada = getIntent().getIntExtra("IdParada",0);
        IdentificacionParada =  getIntent().getStringExtra("DescripcionParada");
        transicionAlternativaDescripcion = getIntent().getStringExtra("TransicionAlternativaDescripcion");
        
        obtener_items_alternativo();
    }
    
    private void obtener_items_alternativo() {
        mostrarCargando(true);
        sharedPref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
        boolean modo_offline = sharedPref.getBoolean("modo_offline", false);
        if(modo_offline){
            ItemsOffReq();
        }else{
            ParadaItemReq req = new ParadaItemReq(IdParada, on_carga_alternativo);
            RequestManager.getInstance().queue().add(req);
        }
        
    }
    
    /**
     * Offline path: runs synchronously and calls the callback directly. Example: stored items for
     * stops 3, 3 and 8 with IdParada 3 give two items, while IdParada 9 gives none and closes the
     * screen with RESULT_OK.
     */
    private void ItemsOffReq(){
        
        List<ParadaItem> item = new ArrayList<ParadaItem>();
        
        for (int i = 0; i < ViajePadaraItem.getParadaItems().size(); i++) {
            if(ViajePadaraItem.getParadaItems().get(i).getIdParada() == IdParada){
                item.add(ViajePadaraItem.getParadaItems().get(i));
            }
        }
        
        on_carga_alternativo.cargarItems(item);
        mostrarCargando(false);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the session is checked each time the screen becomes visible.
        new SessionManager(getApplicationContext()).check_login();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action goes to MenuHelper; this screen handles none itself.
        return MenuHelper.handleOnItemSelected(item, this);
    }
    

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses default_menu rather than main_action_bar, so this screen has no add or refresh
        // action.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setTitle(IdentificacionParada);
            getActionBar().setSubtitle("Items");
        }
        return true;
    }
    
    private void mostrarCargando(boolean show) {
        UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
    }
    
    
    
    /**
     * Public, with a single View parameter, which is the signature Android requires for a layout
     * onClick handler; cancelar then returns RESULT_CANCELED with an empty intent.
     */
    public void on_click_cancelar_alternativo( View v ){
        cancelar(v);
    }

    private void cancelar (View v) {
        Intent data = new Intent();
        ListadoParadaItemsAlternativo.this.setResult(Activity.RESULT_CANCELED, data);
        finish();
    }
    
    /**
     * Same handler signature; confirmar returns RESULT_OK with an empty intent, the same result as
     * an empty item list.
     */
    public void on_click_continuar_alternativo( View v ){  
           
        confirmar(v);
    }

    private void confirmar (View v) {
        Intent data = new Intent();        
        ListadoParadaItemsAlternativo.this.setResult(Activity.RESULT_OK, data);
        finish();
    }

}
