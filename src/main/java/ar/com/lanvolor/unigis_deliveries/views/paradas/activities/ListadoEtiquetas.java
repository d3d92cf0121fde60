/*
 * Collects label codes for a stop, either by repeatedly launching an external barcode scanner or
 * by typing them into a chain of dialogs, and returns the list to the caller. onCreate reads the
 * stop from the intent, wires the buttons and starts in package mode. In bin mode a typed code is
 * accepted only if it appears in the stop's bin list. Every change to resultados refreshes the
 * item and repeat summary through cargarContador and rebuilds the list adapter, and Continuar
 * returns the labels and the typed package count with RESULT_OK.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.CodigoAdapter;

import java.util.ArrayList;

public class ListadoEtiquetas extends Activity implements View.OnClickListener {

	/**
	 * Intent action handled by the ZXing Barcode Scanner app; results come back in
	 * onActivityResult under request code 0, with the text in the SCAN_RESULT extra.
	 */
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Codes in entry order, duplicates allowed and counted by cargarContador; this same list is
	 * given to each new CodigoAdapter and is returned under "etiquetas".
	 */
	private ArrayList<String> resultados = new ArrayList<String>();
	private ListView listView;
	private CodigoAdapter mAdapter;
	private String mText;
	Activity activity;
	private Vibrator vibrator;
	private AlertDialog alertDialog;
	private Parada mParada;
	/**
	 * When true, typed codes must match one of mParada's bins (see cargarRecurso); scanned codes
	 * are not checked against the bins in either mode.
	 */
	private boolean modoBines;
	/**
	 * Package count returned as "bul"; stays 0 unless the bultos field holds text when Continuar
	 * is pressed.
	 */
	private int bultos;
	private EditText ETBultos;
	private TextView etResumen;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listado_etiquetas);
	listView = (ListView) findViewById(R.id.list_etiquetas);
	activity = this;
	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	mParada= (Parada) getIntent().getSerializableExtra("Parada");
	
	
	//Boton_agregar_etiqueta
	Button bAgregar = (Button) findViewById(R.id.agregarEtiqueta);
	Button bLaser = (Button) findViewById(R.id.laserEtiqueta);
	Button bPaquetes = (Button) findViewById(R.id.modoPaquetes);
	Button bBines = (Button) findViewById(R.id.modoBines);
	ETBultos = (EditText) findViewById(R.id.bultos);
	etResumen = (TextView) findViewById(R.id.textview_resumen_repetidos);

    bAgregar.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
        	escanearYAgregar(null);
        }
    });

    bLaser.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
        	introducirCodigo();
        }
    });

    bPaquetes.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			setModoBines(false);
			
			//Backgrounds
			bBines.getBackground().setAlpha(51);
			bPaquetes.getBackground().setAlpha(255);
		}
	});

    bBines.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			setModoBines(true);
			
			//Backgrounds
			bBines.getBackground().setAlpha(255);
			bPaquetes.getBackground().setAlpha(51);
		}
	});

	llenarTablaYActualizar();
	
	
    
    
    Button bContinuar = (Button) findViewById(R.id.etiqueta_continuar);
    
    bContinuar.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
        	Intent resultIntent = new Intent();
        
        	// An empty field leaves bultos at its current value, so the caller receives 0 when
        	// nothing was typed.
        	if (ETBultos.getText().toString() != null && ! ETBultos.getText().toString().equals("")) {
        	bultos =	Integer.parseInt(ETBultos.getText().toString());
        	}
        	
        	resultIntent.putExtra("bul", bultos);
        	resultIntent.putStringArrayListExtra("etiquetas", resultados);
        	
        	setResult(Activity.RESULT_OK, resultIntent);
        	finish();
        }
    });
    
    setModoBines(false);
    
    }
    
    public void setModoBines (boolean valor) {
    	
    	if (modoBines != valor) {
    		modoBines = valor;
    	}
    }


    private void reset() {
		resultados.clear();
		// Rebuilding the adapter after clearing makes the list show no rows.
		llenarTablaYActualizar();
		ETBultos.setText("");
		bultos = 0;
	}

    /**
	 * Metodo utilizado para llenar y actualizar la tabla
	 */
	public void llenarTablaYActualizar() {
		if (resultados != null){
			// A fresh adapter is built on every call instead of notifying the old one, so the view
			// always reflects the current contents of resultados.
			mAdapter = new CodigoAdapter(this, resultados);
			listView.setAdapter(mAdapter);}
	}
	
	/**
	 * Este metodo llama a la app de escaner de codigo de barras
	 */
	public void escanearYAgregar(View v) {
		try {
			

			// Request code 0 is the one onActivityResult checks; if no app handles the action,
			// starting it throws and the toast below is shown instead.
			Intent next = new Intent(ACTION_SCAN);
		    startActivityForResult(next, 0);
		} catch (Exception e) {
			// En caso de que no tenga instalado el lector de codigos de barras
			Toast.makeText(getApplicationContext(),
					"Error. Asegurese tener instalado un lector de código de barras", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Este metodo se llama cuando el usuario ingresa el resultado de la lectura,
	 * Si resultCode == -1 continua, si es == 0 la tabla no cambia.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String etiqueta = data.getStringExtra("SCAN_RESULT");
				if (etiqueta.equals("")){
					Toast.makeText(getApplicationContext(),
							"Etiqueta Vacia", Toast.LENGTH_SHORT).show();
				}
				else {
				resultados.add(etiqueta);
				cargarContador(resultados);
				// Relaunching the scanner right away turns scanning into a loop: each successful
				// read adds a code and reopens the scanner until the user cancels, which refreshes
				// the table. Scanned codes skip the duplicate check that typed codes go through.
				escanearYAgregar(null);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// El usuario cancelo la lectura de codigos de barras
				llenarTablaYActualizar();
				
			}
		}
	}
	
	

	/**
	 *Cuando se presiona el check en el listview:
	 * Se pide confirmacion y se borra la entrada
	 */
	public void onClick(View v) {
		// The clicked view sits inside a list row, so its parent is the row and the row's list
		// position tells which code to delete; it is final so the dialog callback can use it.
		final int position = listView.getPositionForView((View) v.getParent());
		// Eliminar Codigo
		new AlertDialog.Builder(this)
				.setTitle("¿Desea Borrar la entrada?")
				.setPositiveButton("Borrar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes by index, so with [A, B, A] and position 2 the list
								// becomes [A, B]; the counter and the adapter are then refreshed.
								resultados.remove(position);
								cargarContador(resultados);
								llenarTablaYActualizar();
							}
						}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	
	}
	
	
	/**
	 * Este metodo muestra un cuadro de texto donde el el usuario ingresa el
	 * texto, se cierra y la tabla se actualiza
	 */
	public void introducirCodigo(){
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setTitle("Ingrese una etiqueta");
        // Runs on "Agregar", once the whole label is in. Non-empty text is handled and the dialog
        // is replaced with a fresh one for the next label.
        builder.setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	mText = input.getText().toString();
            	// Empty text only shows a toast; the positive button closes the dialog and no new
            	// one is opened, so this ends the manual-entry loop.
            	if(mText.equals("")){
        			Toast.makeText(getApplicationContext(),
        					"Etiqueta Vacia", Toast.LENGTH_SHORT).show();
        		}
            	else if (resultados.contains(mText)) {
            		// A duplicate is rejected with a 300 ms vibration, and a new dialog still
            		// opens so entry continues.
            		vibrator.vibrate(300);
            		Toast.makeText(getApplicationContext(),
        					"El BIN ya fue escaneado", Toast.LENGTH_SHORT).show();
        			alertDialog.cancel();
                    introducirCodigo();
            	}
            		else {
		            	// In package mode any new code is accepted; in bin mode cargarRecurso
		            	// decides whether it is added.
		            	if (! modoBines){
		            	resultados.add(mText);
		            	cargarContador(resultados);
		    			llenarTablaYActualizar();
		    			alertDialog.cancel();
		                introducirCodigo();
		            	}
		            	else{
		            		cargarRecurso(mText);
		            		alertDialog.cancel();
		                    introducirCodigo();
		            	}
                    }
            	
            }
        });
        // Kept so the "Agregar" handler can cancel this dialog before it opens the next one.
        alertDialog = builder.show();
        }
	
	private void cargarRecurso(String recurso) {
		
		boolean existe= false;
		// With a null code or no bin list, existe stays false and the code is rejected as not
		// found.
		if (recurso != null && mParada.getBines() != null) {
		ArrayList<String>bines =mParada.getBines();
		for(int i=0;i<bines.size();i++){
	        if(bines.get(i).equals(recurso)){
			existe= true;
			break;
		}}
		}
		if(existe){
		resultados.add(recurso);
		cargarContador(resultados);
		llenarTablaYActualizar();
		}
		else{
			vibrator.vibrate(300);
			Toast.makeText(this,"No se encontró un BIN con esa Etiqueta", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts every entry as an item and marks a position as repeated when an equal code appears
	 * later, so each value adds (occurrences − 1) repeats. Example: for [A, B, A, A], position 0
	 * finds a later A, 1 finds none, 2 finds a later A and 3 has nothing after it, giving "Items:
	 * 4 | Repetidos: 2". The work grows with the square of the list size.
	 */
	private void cargarContador(ArrayList<String> listado){
		int items=0;
		int repetido=0;
		
		for (int i=0; i<listado.size();i++){
			boolean esRepetido = false;
			for (int j=i+1;j<listado.size();j++){
				if (listado.get(i).equals( listado.get(j)) ){
					esRepetido= true;

					}
			}
			if (esRepetido) repetido++;
			items ++;
		}
		
		etResumen.setText ("Items: " +items + " | Repetidos: " + repetido );
		
	}
}
