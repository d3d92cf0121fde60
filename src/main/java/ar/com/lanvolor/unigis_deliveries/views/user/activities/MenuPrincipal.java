/*
 * Builds the main menu from per-feature access flags in the default shared preferences, listing
 * only the enabled features in a fixed order: deliveries, geocoding, barcode, reports, trip
 * creation. When exactly one feature is enabled, its screen is opened at once, but the menu is
 * still built behind it. Tapping an entry compares the row's label text with the localized menu
 * strings to choose which activity to start. If the "user_session" preferences enable continuous
 * service, a screen-state receiver is registered in onCreate and released in onDestroy.
 */
package ar.com.lanvolor.unigis_deliveries.views.user.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.user.MenuPrincipalGridAdapter;
import ar.com.lanvolor.unigis_deliveries.util.myMultiBroadcastReceiver;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.BinActivity;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.CodigoBarrasActivity;
import ar.com.lanvolor.unigis_deliveries.views.creacionviajes.activities.CreacionViajesActivity;
import ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities.GeocodificacionActivity;
import ar.com.lanvolor.unigis_deliveries.views.viajes.activities.ListadoViajesGrid;

import java.util.ArrayList;
import java.util.List;

public class MenuPrincipal extends Activity {

	// Esta es la constante con el titulo de la instancia dentro del registro de preferencias
	static final String KEY_ENTREGAS = "_acceso_entregas";
	/**
	 * When a key is absent, only the deliveries flag defaults to enabled; the others default to
	 * disabled.
	 */
	static final String KEY_GEOCODE  = "_acceso_geocode";
	static final String KEY_CODEBAR  = "_acceso_codebar";
	static final String KEY_REPORTES = "_acceso_reportes";
	static final String KEY_VIAJES   = "_acceso_viajes";

	/**
	 * Default shared preferences holding the access flags, assigned in onCreate.
	 */
	private SharedPreferences sharedPref;

	/**
	 * Non-null only when continuous service was enabled at creation; onDestroy checks this before
	 * unregistering.
	 */
	private myMultiBroadcastReceiver lockScreenReceiver;

	private ListView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout
		setContentView(R.layout.activity_menu_principal);

		// Collects the labels of the enabled features, and its order decides the menu positions,
		// not the indices of the array below.
		List<String> list = new ArrayList<String>();
		String menu_confirmacion_entrega 	= getResources().getString(R.string.menu_principal_confirmacion_entregas);
		String menu_geocodificacion 		= getResources().getString(R.string.menu_principal_geocodificacion);
		String menu_codigo_barra 			= getResources().getString(R.string.menu_principal_codigo_barras);
		String menu_reporte 				= getResources().getString(R.string.menu_principal_reportes);
		String menu_creacion_viaje 			= getResources().getString(R.string.menu_principal_cracion_viajes);
		// Indices 0 to 4 are fixed here, and the access checks below use them to pick labels.
		String[] items_menu = {menu_confirmacion_entrega, menu_geocodificacion, menu_codigo_barra, menu_reporte, menu_creacion_viaje};

		sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
		// With no stored values, only the deliveries entry is added, so the menu has one item and
		// the single-option path below opens the trip list directly.
		boolean access_entregas = sharedPref.getBoolean(KEY_ENTREGAS, true);
		boolean access_geocode 	= sharedPref.getBoolean(KEY_GEOCODE , false);
		boolean access_codebar 	= sharedPref.getBoolean(KEY_CODEBAR , false);
		boolean access_reportes = sharedPref.getBoolean(KEY_REPORTES, false);
		boolean access_viajes   = sharedPref.getBoolean(KEY_VIAJES  , false);

		TextView version = (TextView) findViewById(R.id.settings_version);
		try {
			// Shows the installed package's versionName; if the lookup fails, the stack trace is
			// printed and the label keeps its layout text.
			version.setText("Versión: "+this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (access_entregas){
			list.add(items_menu[0]);
		}
		if (access_geocode) {
			list.add(items_menu[1]);
		}
		if (access_codebar) {
			list.add(items_menu[2]);
		}
		if (access_reportes) {
			list.add(items_menu[3]);
		}
		if (access_viajes) {
			list.add(items_menu[4]);
		}

		// Example: with deliveries and barcode enabled, this is a two-element array where position
		// 0 is deliveries and position 1 is barcode.
		String[] itemsEnMenu = list.toArray(new String[list.size()]);

		// Con una unica opcion habilitada se abre directamente
		if (itemsEnMenu.length == 1) {
			// No branch matches the reports label, so if reports is the only enabled feature
			// nothing is launched here and the user sees the one-item menu.
			String unicaOpcion = itemsEnMenu[0];

			if (unicaOpcion.equals(menu_confirmacion_entrega)) {
				Intent next = new Intent(MenuPrincipal.this,ListadoViajesGrid.class);
				// startActivity does not end this method, so the grid below is still set up and
				// leaving the opened screen returns to this menu.
				startActivity(next);
			} else if (unicaOpcion.equals(menu_geocodificacion)){
				Intent next = new Intent(MenuPrincipal.this,GeocodificacionActivity.class);
				startActivity(next);
			} else if (unicaOpcion.equals(menu_codigo_barra)){
				Intent next = new Intent(MenuPrincipal.this,CodigoBarrasActivity.class);
				startActivity(next);
			} else if (unicaOpcion.equals(menu_creacion_viaje)) {
				Intent next = new Intent(MenuPrincipal.this,CreacionViajesActivity.class);
				startActivity(next);
			}
		}

		grid =(ListView) findViewById(R.id.menu_principal_grid);
		grid.setAdapter(new MenuPrincipalGridAdapter(this, itemsEnMenu));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

			// The tapped position is turned back into its label by asking the adapter for the row
			// view and reading its title text, which the branches then compare with the localized
			// strings captured above.
			MenuPrincipalGridAdapter adaptador = (MenuPrincipalGridAdapter)parent.getAdapter();
			View vista = adaptador.getView(position, v, parent);
			TextView tituloView = (TextView) vista.findViewById(R.id.item_menu_principal_label);
			String titulo = tituloView.getText().toString();

			if (titulo.equals(menu_confirmacion_entrega)) {

				Intent next = new Intent(MenuPrincipal.this,ListadoViajesGrid.class);
				startActivity(next);
			}else if (titulo.equals(menu_geocodificacion)) {
				Intent next = new Intent(MenuPrincipal.this,GeocodificacionActivity.class);
				startActivity(next);
			}else if (titulo.equals(menu_codigo_barra)) {
				Intent next = new Intent(MenuPrincipal.this,CodigoBarrasActivity.class);
				startActivity(next);
			}else if (titulo.equals(menu_creacion_viaje)) {
				Intent next = new Intent(MenuPrincipal.this,CreacionViajesActivity.class);
				startActivity(next);
			} else {
				Intent next = new Intent(MenuPrincipal.this,BinActivity.class);
				startActivity(next);
				}
			}
		});

		final String PREFS_NAME = "user_session";
	    SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

	    // Read from the private "user_session" preferences, not from the default preferences that
	    // hold the access flags.
	    if (pref.getBoolean("ServicioContinuo", false)) {
        	lockScreenReceiver = new myMultiBroadcastReceiver();

    		// Screen-on, screen-off and user-present broadcasts reach the receiver from
    		// registration until onDestroy.
    		final IntentFilter lockFilter = new IntentFilter();

    		lockFilter.addAction(Intent.ACTION_SCREEN_ON);
    		lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
    		lockFilter.addAction(Intent.ACTION_USER_PRESENT);
    		registerReceiver(lockScreenReceiver, lockFilter);
         }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		// Oculto el icono de sincronización para el menu principal
		MenuItem sync = menu.findItem(R.id.action_bar_refresh);
		// The refresh action of the shared action-bar menu is hidden on this screen only.
		sync.setVisible(false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu selections are delegated to MenuHelper, which receives this activity as its
		// context.
		return MenuHelper.handleOnItemSelected(item, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		// Guarded because the receiver is registered only when continuous service was enabled, and
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		if (lockScreenReceiver != null)
			unregisterReceiver(lockScreenReceiver);
		super.onDestroy();
	}
}
