/*
 * Lets the user pick one of four barcode-capture modes, fill in the fields that mode needs, and
 * pass everything to ResumenRegistroActivity as Intent extras. onCreate restores the branch,
 * operation, state, trip/route and order-state values from the default SharedPreferences and fills
 * the two state spinners. It then calls tooglear to show the layout sections of the saved mode.
 * iniciarScanner, a view click handler, reads the spinners and text fields, writes the mode,
 * trip/route and order state back to preferences, checks the inputs and starts the summary screen.
 * onActivityResult and showEndDialog handle results returned by an external scan intent and
 * collect the scanned contents in resultados.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;

public class CodigoRegistroActivity extends Activity {

	/**
	 * Intent action the Continuar dialog button starts; its result comes back to onActivityResult
	 * with request code 0.
	 */
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Scanned contents collected across scan results; sent as the "resultados" extra and counted
	 * in the end dialog title.
	 */
	private List<String> resultados;

	//activity_codigo_registro.xml
	LinearLayout ll_codigo, ll_operacion, ll_sucursal, ll_pedido,ll_estados_orden,ll_viaje_ruta;
	RadioGroup radioGroup;


	ToggleButton tb_standard,tb_pedidos,tb_control_cargas, tb_standard2;
	
	private SharedPreferences sharedPref;
	private boolean hayDatosGuardados;
	private String barcode_sucursal;
	private String barcode_operacion;
	private String barcode_estado;
	private String viaje_ruta;
	private String estado_pedido;
    private boolean requiere_lectura_online;

	/**
	 * Order states shown in the state spinner; if empty when onCreate runs, entries are appended
	 * from the session JSON.
	 */
	private List<String> estadosOrden = UNIApp.getEstadosOrden();
	private List<String> estadosPedido = Maquina.getEstadosPedidos();
	/**
	 * Keys into the default preferences; the same key strings are read by
	 * IdentificacionResultadoActivity.
	 */
	static final String KEY_SUCURSAL = "_barcode_sucursal";
	static final String KEY_OPERACION = "_barcode_operacion";
	public static final String KEY_ESTADO = "_barcode_estado";
	static final String KEY_ESTADO_PEDIDO = "_barcode_estado_pedido";
	static final String KEY_VIAJE_RUTA = "_barcode_viaje_ruta";
	/**
	 * Key for the last selected mode index; also reused as the Intent extra name for that index.
	 */
	static final String KEY_OPTIONS_BCS_SELECTED = "_barcode_option_selected";

	/**
	 * Mode index matching tb_standard (0), tb_control_cargas (1), tb_standard2 (2) and tb_pedidos
	 * (3); only tooglear changes it.
	 */
	private int optionBCSSelected = 0;
	private static SharedPreferences pref;
	/**
	 * Sent as the "opcionCC" extra; only onRadioButtonClicked changes it.
	 */
	private int modoCC = 0; //0 - Viaje   /    1  - Ruta

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codigo_registro);
		this.resultados = new ArrayList<String>();
		// Default preferences hold the values this screen restores and saves; a missing key yields
		// an empty string or 0.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
		this.barcode_sucursal = sharedPref.getString(KEY_SUCURSAL, "");
		this.barcode_operacion = sharedPref.getString(KEY_OPERACION, "");
		this.barcode_estado = sharedPref.getString(KEY_ESTADO, "");
		this.viaje_ruta = sharedPref.getString(KEY_VIAJE_RUTA,"");
		this.estado_pedido = sharedPref.getString(KEY_ESTADO_PEDIDO,"");

		// A separate preferences file from the default one above; it holds the online-reading flag
		// and the order-state JSON.
		pref = getSharedPreferences("user_session", MODE_PRIVATE);
		requiere_lectura_online = pref.getBoolean("requiere_lectura_online", false);
		optionBCSSelected = sharedPref.getInt(KEY_OPTIONS_BCS_SELECTED,0);

		// Refills the list from the stored JSON array, keeping entries whose Barcode flag is true
		// or absent; for [{Descripcion:A},{Descripcion:B,Barcode:false}] only A is added.
		if ( (estadosOrden == null || estadosOrden.isEmpty()) )
		{
			  try {
				  JSONArray jsonEstadosOrden = new JSONArray(pref.getString("estadosOrden", "[]"));
				  for (int i = 0; i < jsonEstadosOrden.length(); ++i) {
						if( jsonEstadosOrden.getJSONObject(i).optBoolean("Barcode", true) )
						{
							estadosOrden.add(jsonEstadosOrden.getJSONObject(i).getString("Descripcion"));
						}
					}	
			  } catch (Exception e) {
					e.printStackTrace();
					}
		}
		
		// With states available the spinner is used; otherwise the branch below swaps it for a
		// free-text field.
		if (estadosOrden != null && !estadosOrden.isEmpty()) {
			Spinner spinnerEstadosOrden = (Spinner) findViewById(R.id.estadosOrdenRegistro_list);
			ArrayAdapter<String> adapterEstadosOrden = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, estadosOrden);
			adapterEstadosOrden
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerEstadosOrden.setAdapter(adapterEstadosOrden);
			
		}
		else //Si no hay estados cargados, se activa el campo de entrada para introducir el estado manualmente
		{
			((EditText) findViewById(R.id.codigo_estado_edittxt)).setVisibility(View.VISIBLE);
			((Spinner) findViewById(R.id.estadosOrdenRegistro_list)).setVisibility(View.GONE);
		}
		
		// No else branch here, so with no order states the order spinner keeps no adapter, which
		// iniciarScanner checks for.
		if (estadosPedido != null && !estadosPedido.isEmpty()) {
			Spinner spinnerEstadosPedidos = (Spinner) findViewById(R.id.estadosPedidoRegistro_list);
			ArrayAdapter<String> adapterEstadosPedidos = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, estadosPedido);
			adapterEstadosPedidos
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerEstadosPedidos.setAdapter(adapterEstadosPedidos);
			
		}

		// A saved branch hides its title and input, so the branch comes only from preferences; the
		// same holds for the operation below.
		if (barcode_sucursal.isEmpty()) {
			hayDatosGuardados = false;
		} 
		else {
			hayDatosGuardados = true;
			findViewById(R.id.codigo_sucursales_title).setVisibility(View.GONE);
			findViewById(R.id.codigo_sucursal_edittxt).setVisibility(View.GONE);
		}
		if (!barcode_operacion.isEmpty()) {
			findViewById(R.id.codigo_operacion_title).setVisibility(View.GONE);
			findViewById(R.id.codigo_operacion_edittxt).setVisibility(View.GONE);
		}
		if (!barcode_estado.isEmpty()) {
				
			// Checks UNIApp.get_estadosOrden(), which is a different accessor from the
			// getEstadosOrden() used to fill the spinner.
			if (UNIApp.get_estadosOrden() != null && !UNIApp.get_estadosOrden().isEmpty()) 
			{
				Spinner s = (Spinner)findViewById(R.id.estadosOrdenRegistro_list);
				Adapter ad = s.getAdapter();
				// Linear search by string equality; if no item matches, the spinner keeps its
				// default position.
				for(int i=0; i< ad.getCount();++i)
				{
					if(barcode_estado.equals(ad.getItem(i).toString()))
					{
						s.setSelection(i);
						break;
					}
				}
			}	
			else //EL estado es escrito por teclado
			{
				  EditText et = (EditText)findViewById(R.id.codigo_estado_edittxt);
				  et.setText(barcode_estado);
			}
		}

		tb_standard = (ToggleButton)findViewById(R.id.tb_standard);
		tb_control_cargas = (ToggleButton)findViewById(R.id.tb_control_cargas);
		tb_standard2 =(ToggleButton)findViewById(R.id.tb_standard_2);
		tb_pedidos = (ToggleButton)findViewById(R.id.tb_estado_pedido);
		 ll_viaje_ruta =  (LinearLayout)findViewById(R.id.ll_viaje_ruta);
		 ll_codigo = (LinearLayout)findViewById(R.id.ll_codigo);
		 ll_estados_orden = (LinearLayout)findViewById(R.id.ll_estados_orden);
		 ll_operacion = (LinearLayout)findViewById(R.id.ll_operacion);
		 ll_sucursal = (LinearLayout)findViewById(R.id.ll_sucursal);
		ll_pedido = (LinearLayout)findViewById(R.id.ll_pedido);
		radioGroup = (RadioGroup)findViewById(R.id.radioGroupCC);
		if(!viaje_ruta.isEmpty())
		{
			EditText et = (EditText)findViewById(R.id.viaje_ruta_id);
		    et.setText(viaje_ruta);
		}

				
		// Must run after every toggle and section above is looked up, because tooglear
		// dereferences all of them.
		tooglear(optionBCSSelected);
				
		tb_standard.setOnClickListener(new View.OnClickListener() {									
					@Override
					public void onClick(View view) {
						tooglear(0);								
					}
		});
				
		tb_control_cargas.setOnClickListener(new View.OnClickListener() {									
					@Override
					public void onClick(View view) {
						tooglear(1);								
					}
		});
		
		tb_standard2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
						tooglear(2);
				
			}
		});
		
		
		tb_pedidos.setOnClickListener(new View.OnClickListener() {									
					@Override
					public void onClick(View view) {
						tooglear(3);								
					}
		});
		
		// With tb_standard2 hidden, mode 2 is reachable only through a saved option value.
		tb_standard2.setVisibility(View.GONE);
	}

	/**
	 * Click handler for the trip/route radio buttons: radioButtonRuta sets modoCC to 1 and
	 * radioButtonViaje sets it to 0. A click that leaves a button unchecked changes nothing.
	 */
	public void onRadioButtonClicked(View v)
	{
	    boolean checked = ((RadioButton) v).isChecked();

	    // Check which radio button was clicked
	    
	    switch(v.getId()) {
	        case R.id.radioButtonRuta:
	            if (checked)
	               modoCC = 1;
	                break;
	        case R.id.radioButtonViaje:
	            if (checked)
	                modoCC = 0;
	                break;
	    }
	}
	
	/**
	 * Applies a mode by checking one toggle, unchecking the other three, showing that mode's
	 * sections and recording the index. Modes 0 and 2 show the same sections, and any index
	 * outside 0 to 3 changes nothing.
	 */
	private void tooglear(int index)
	{
		switch (index) {
			case 0: {
				tb_standard.setChecked(true);
				tb_control_cargas.setChecked(false);
				tb_standard2.setChecked(false);
				tb_pedidos.setChecked(false);
				ll_viaje_ruta.setVisibility(View.GONE);
				ll_codigo.setVisibility(View.VISIBLE);
				ll_estados_orden.setVisibility(View.VISIBLE);
				ll_operacion.setVisibility(View.VISIBLE);
				ll_sucursal.setVisibility(View.VISIBLE);
				ll_pedido.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
				optionBCSSelected = 0;
				break;
			}

		// Mode 1 shows only the trip/route field and the radio group that picks between trip and
		// route.
		case 1: {
			tb_standard.setChecked(false);
			tb_control_cargas.setChecked(true);
			tb_standard2.setChecked(false);
			tb_pedidos.setChecked(false);
			ll_viaje_ruta.setVisibility(View.VISIBLE);
			ll_codigo.setVisibility(View.GONE);
			ll_estados_orden.setVisibility(View.GONE);
			ll_operacion.setVisibility(View.GONE);
			ll_sucursal.setVisibility(View.GONE);
			ll_pedido.setVisibility(View.GONE);
			radioGroup.setVisibility(View.VISIBLE);
			optionBCSSelected = 1;
			break;
		}
			
		case 2: {
			tb_standard.setChecked(false);
			tb_control_cargas.setChecked(false);
			tb_standard2.setChecked(true);
			tb_pedidos.setChecked(false);
			ll_viaje_ruta.setVisibility(View.GONE);
			ll_codigo.setVisibility(View.VISIBLE);
			ll_estados_orden.setVisibility(View.VISIBLE);
			ll_operacion.setVisibility(View.VISIBLE);
			ll_sucursal.setVisibility(View.VISIBLE);
			ll_pedido.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			optionBCSSelected = 2;
			break;
		}

		// Mode 3 shows only the order-state section.
		case 3:
		{
			tb_standard.setChecked(false);
			tb_control_cargas.setChecked(false);
			tb_standard2.setChecked(false);
			tb_pedidos.setChecked(true);
			ll_viaje_ruta.setVisibility(View.GONE);
			ll_codigo.setVisibility(View.GONE);
			ll_estados_orden.setVisibility(View.GONE);
			ll_operacion.setVisibility(View.GONE);
			ll_sucursal.setVisibility(View.GONE);
			ll_pedido.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.GONE);
			optionBCSSelected = 3;
			break;
		}

		default:
			break;
		}
	}
	// Para el boton con imagen
	public void iniciarScanner(View v) {
		
		 // State comes from the spinner when the order-state list has entries, else from the
		 // manual text field.
		 String estado = "";
		
		  if (estadosOrden != null && !estadosOrden.isEmpty()) 
		  {
			  Adapter adap = ((Spinner) findViewById(R.id.estadosOrdenRegistro_list)).getAdapter();
			  if(adap != null)
			  		estado = (String) ((Spinner) findViewById(R.id.estadosOrdenRegistro_list))
						.getSelectedItem();
		  }
		  else
		  	{
		   		EditText estadoEt = (EditText) findViewById(R.id.codigo_estado_edittxt);
		   		  estado = estadoEt.getText().toString();
		  	}
		  String codigo = ((EditText) findViewById(R.id.codigo_edittxt)).getText().toString();
		
		  Intent resumen = new Intent(this, ResumenRegistroActivity.class);

		  
		  // The cast works because resultados is always created as an ArrayList in onCreate.
		  resumen.putStringArrayListExtra("resultados", (ArrayList<String>) this.resultados);
		  resumen.putExtra("sucursal", this.barcode_sucursal);
		  resumen.putExtra("operacion", this.barcode_operacion);
		  resumen.putExtra("estado", estado);
		  resumen.putExtra("requiere_lectura_online", requiere_lectura_online);
		  // The mode and trip/route are saved before validation, so they persist even when the
		  // checks below block navigation.
		  sharedPref
	      	.edit()
	      	.putInt(KEY_OPTIONS_BCS_SELECTED,optionBCSSelected)
	      	.commit();
		  
		  viaje_ruta = ((EditText)findViewById(R.id.viaje_ruta_id)).getText().toString();
		  sharedPref
	      	.edit()
	      	.putString(KEY_VIAJE_RUTA, viaje_ruta)
	      	.commit();
		  	resumen.putExtra("viaje_ruta", viaje_ruta);
		  	

		  resumen.putExtra("opcionCC", modoCC);


		  // Without an adapter on the order spinner, estado_pedido keeps the value loaded from
		  // preferences.
		  if (((Spinner) findViewById(R.id.estadosPedidoRegistro_list)).getAdapter() != null) {
			  estado_pedido = (String) ((Spinner) findViewById(R.id.estadosPedidoRegistro_list))
					  .getSelectedItem();
		  }
		  sharedPref
				  .edit()
				  .putString(KEY_ESTADO_PEDIDO,estado_pedido)
				  .commit();



		//Estandarizo hora inicia escaneo
		  DateTime nowInUTC = DateTime.now(DateTimeZone.UTC);
		  // Joda prints the UTC time in ISO-8601 ending in Z; removing the Z sends the timestamp
		  // without a zone marker.
		  String hora_inicio_escaneo  = (nowInUTC+"").replace("Z", "");


		  resumen.putExtra("estado_pedido",estado_pedido);
		  resumen.putExtra("codigo", codigo);
		  resumen.putExtra("hora_inicio_escaneo",hora_inicio_escaneo);
		  // The mode index travels under the preference key name, so the receiver must read it
		  // with that same key.
		  resumen.putExtra( KEY_OPTIONS_BCS_SELECTED,optionBCSSelected);
		  
		  // The code is required only in mode 0, and only when UNIApp.isCodigoCB() returns true.
		  if(UNIApp.isCodigoCB() && codigo.equals("") && optionBCSSelected == 0)
		  {
			    Toast toast = Toast.makeText(this, "El campo codigo es obligatorio",
						Toast.LENGTH_LONG);
				toast.show();
		  }
		  else
		  {
			    // In mode 1 the trip/route text must pass Utils.isNumeric before the summary
			    // opens; modes 2 and 3 reach startActivity without either check.
			    if(optionBCSSelected == 1 && !Utils.isNumeric(viaje_ruta) )
			    {
			    	Toast toast = Toast.makeText(this, "El Vaje / Ruta debe ser un Id Valido",
							Toast.LENGTH_LONG);
					toast.show();
			    }
			    else
			    	startActivity(resumen);
		  }
		  

	}

	/**
	 * Shows a Yes/No dialog whose Yes button opens a market search for the scanner package. If no
	 * app can handle that URI the exception is ignored, and No only closes the dialog.
	 */
	private static AlertDialog showInstallDialog(final Activity act,	CharSequence title, CharSequence message, CharSequence buttonYes,	CharSequence buttonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int i) {
												Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												try {
													act.startActivity(intent);
												} 
												catch (ActivityNotFoundException e) { }
											}
										});
		downloadDialog.setNegativeButton(buttonNo,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int i) {}
										});
		return downloadDialog.show();
	}

	/**
	 * Shown after a cancelled scan when items were collected. Finalizar opens the summary with the
	 * collected results, Continuar starts another scan with request code 0, and Cancelar only
	 * closes the dialog.
	 */
	private AlertDialog showEndDialog(final Activity act) {
		AlertDialog.Builder endDialog = new AlertDialog.Builder(this);
		endDialog.setTitle(resultados.size()+ " items registrados. \u00c2\u00bfDesea finalizar captura?");
		//Finalizar
		endDialog.setPositiveButton("Finalizar",new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface	dialogInterface, int i) 
					 {
							String estado = "";
							  if (estadosOrden != null && !estadosOrden.isEmpty()) 
							  {
								  Adapter adap = ((Spinner) findViewById(R.id.estadosOrdenRegistro_list)).getAdapter();
								  if(adap != null)
								  		estado = (String) ((Spinner) findViewById(R.id.estadosOrdenRegistro_list))
											.getSelectedItem();
							  }
							  else
							  	{
							   		  estado = ((EditText) findViewById(R.id.codigo_estado_edittxt)).getText().toString();
							  	}
							

							  // Only results, branch, operation and state are passed here, without
							  // the trip/route, mode or timestamp extras that iniciarScanner adds.
							  Intent resumen = new Intent(act, ResumenRegistroActivity.class);
							  resumen.putStringArrayListExtra("resultados", (ArrayList<String>) resultados);
							  resumen.putExtra("sucursal", barcode_sucursal);
							  resumen.putExtra("operacion", barcode_operacion);
							  resumen.putExtra("estado", estado);
							  startActivity(resumen);
					       }
        			 });

		//Continuar
		endDialog.setNeutralButton("Continuar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent next = new Intent(ACTION_SCAN);
						startActivityForResult(next, 0);
					}
		});

		//Cancelar
		endDialog.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return endDialog.show();
	}
	/**
	 * Handles request code 0 only. On success the content is appended and the summary opens; on
	 * cancel the end dialog appears if at least one item was collected. Other result codes are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

				Toast toast = Toast.makeText(this," Content:" + contents + " Format:" + format, Toast.LENGTH_LONG);
				toast.show();

				// State is read from the manual text field here, even when the spinner is the
				// visible input.
				String estado = ((EditText) findViewById(R.id.codigo_estado_edittxt)).getText().toString();
				Intent resumen = new Intent(this, ResumenRegistroActivity.class);

				resultados.add(contents);
				// The whole list gathered so far is sent, so each new scan resends all earlier
				// contents too.
				resumen.putStringArrayListExtra("resultados", (ArrayList<String>) resultados);
				resumen.putExtra("sucursal", this.barcode_sucursal);
				resumen.putExtra("operacion", this.barcode_operacion);
				resumen.putExtra("estado", estado);
				startActivity(resumen);

			} else if (resultCode == RESULT_CANCELED) {
				// Handle cancel

				if (resultados.size() > 0)
					showEndDialog(this);

			}
		}
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Uses the shared action bar menu but hides its refresh item on this screen.
		inflater.inflate(R.menu.main_action_bar, menu);
		MenuItem item = menu.findItem(R.id.action_bar_refresh);
		item.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu actions are delegated to MenuHelper, which decides whether the item was handled.
		return MenuHelper.handleOnItemSelected(item, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Cada que se presiona el boton BACK/ATRAS, se redirige al menu principal.
		boolean resultado = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent registro = new Intent(this, MenuPrincipal.class); 
			startActivity(registro);
			resultado = true;
		}else{
			// Keys other than BACK get the default Activity handling.
			resultado = super.onKeyDown(keyCode, event);
		}
				
		return resultado;
		 
		
	}
	
	/**
	 * Clears the code field on every resume, so the next submission starts with an empty code.
	 */
	public void onResume()
	{
		super.onResume();
		
	    EditText textbox = (EditText)findViewById(R.id.codigo_edittxt);
	    textbox.setText("");
	    
	}
	
}
