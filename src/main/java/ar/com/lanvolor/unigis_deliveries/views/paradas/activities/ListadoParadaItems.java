/*
 * Shows the items of one stop, identified by the IdParada extra. obtener_items shows the loading
 * view, then either queues a ParadaItemReq on the shared RequestManager queue or, when the saved
 * session flag modo_offline is set, filters the in-memory ViajePadaraItem items by stop id. Both
 * paths end in on_carga, which hides the loading view and binds a ParadaItemAdapter. The action
 * bar can open ParadaItemActivity to add an item, and a successful add closes this screen with
 * RESULT_OK.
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
import android.widget.ListView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemAdapter;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemReq;

import java.util.ArrayList;
import java.util.List;

public class ListadoParadaItems extends Activity {

    /**
     * Request code used to recognise the result of ParadaItemActivity in onActivityResult.
     */
    private int ADD_PARADAITEM = 123;
    
    private List<ParadaItem> mItems;
    private int IdParada;
    /**
     * Order type from the "tipo_orden" extra; the add-item action can appear only when it is "P".
     */
    private String TipoParada;
    private View mContentForm;
    private View mLoadingForm;
    private String IdentificacionParada;
    private SharedPreferences sharedPref;
    
    /**
     * Callback shared by the online request and the offline path, so both fill the list the same
     * way.
     */
    private ParadaItemReq.ICargarItems on_carga = new ParadaItemReq.ICargarItems() {

        @Override
        public void cargarItems(List<ParadaItem> items) {
            mostrarCargando(false);
            mItems = items;
            
            // Find the ListView resource.
            ParadaItemAdapter adapter = new ParadaItemAdapter(ListadoParadaItems.this, mItems);

            ListView list = (ListView) findViewById(R.id.list_parada_items_main);

            // Before Honeycomb there is no action bar to carry the "Items" subtitle, so a header
            // row is added to the list instead, before setAdapter as older ListView versions
            // require.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                LayoutInflater inflater = getLayoutInflater();
                View header = inflater.inflate(R.layout.list_header, null);
                TextView textViewHeader = (TextView) header.findViewById(R.id.list_header_text);
                textViewHeader.setText("Items");
                list.addHeaderView(header);
            }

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
        TipoParada = getIntent().getStringExtra("tipo_orden");
        IdentificacionParada =  getIntent().getStringExtra("DescripcionParada");
        
        obtener_items();
    }
    
    private void obtener_items() {
        mostrarCargando(true);
        sharedPref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
        // Defaults to online mode when the flag has never been saved.
        boolean modo_offline = sharedPref.getBoolean("modo_offline", false);
        
        if(modo_offline){
            ItemsOffReq();
        }else{
            ParadaItemReq req = new ParadaItemReq(IdParada, on_carga);
            RequestManager.getInstance().queue().add(req);
        }
    }
    
    /**
     * Offline path: runs synchronously on the UI thread and calls the callback directly, so the
     * list is filled before onCreate returns. Example: with stored items for stops 5, 7 and 5 and
     * IdParada 5, two items are shown.
     */
    private void ItemsOffReq(){
        
        List<ParadaItem> item = new ArrayList<ParadaItem>();
        
        for (int i = 0; i < ViajePadaraItem.getParadaItems().size(); i++) {
            if(ViajePadaraItem.getParadaItems().get(i).getIdParada() == IdParada){
                item.add(ViajePadaraItem.getParadaItems().get(i));
            }
        }
        
        on_carga.cargarItems(item);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from ParadaItemActivity, so the session is
        // checked each time the screen becomes visible.
        new SessionManager(getApplicationContext()).check_login();
    }


    // Controles de menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_add_paradaitem){
            Intent i = new Intent(this, ParadaItemActivity.class);
            i.putExtra("idParada",  IdParada);           
            startActivityForResult(i, ADD_PARADAITEM);
        }
        // The add action still falls through to MenuHelper, which decides the return value for
        // every menu item.
        return MenuHelper.handleOnItemSelected(item, this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled add, leaves the screen open with its current
        // list.
        if (requestCode == ADD_PARADAITEM && resultCode == RESULT_OK) {
            // Un item nuevo fue agregado a la parada: salir con RESULT_OK
            this.setResult(Activity.RESULT_OK);
            this.finish();
        } 
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);
        
        // Mostramos la opcion de agregar si el usuario puede agregar item
        MenuItem agregar_item = menu.findItem(R.id.action_add_paradaitem);

        agregar_item.setVisible(UNIApp.isAgregarItemParada() && TipoParada.equals("P"));
        MenuItem action_bar_refresh = menu.findItem(R.id.action_bar_refresh);
        // The refresh action from the shared menu is hidden on this screen.
        action_bar_refresh.setVisible(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setTitle(IdentificacionParada);
            getActionBar().setSubtitle("Items");
        }
        return true;
    }
    
    private void mostrarCargando(boolean show) {
        UI.mostrarCargando(show, this, mLoadingForm, mContentForm);
    }
}
