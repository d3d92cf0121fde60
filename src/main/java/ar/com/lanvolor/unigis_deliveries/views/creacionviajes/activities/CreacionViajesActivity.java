/*
 * Builds the form for creating a trip: a dominio text field and two spinners, for depósito and
 * operation type, filled from JSON lists kept in the default shared preferences. Each spinner's
 * labels sit in a list that runs parallel to a value list (ids or tiposOperacionGuardados), so the
 * spinner's selected position is used to look up the value that is sent on. On create, the last
 * saved dominio, depósito and operation type are selected again. Scanned codes arrive through
 * onActivityResult with request code 0 and are collected into resultados. The collected codes are
 * finally passed, with the selections, to ResumenRegistroActivity.
 */
package ar.com.lanvolor.unigis_deliveries.views.creacionviajes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities.ResumenRegistroActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreacionViajesActivity  extends Activity {

	/**
	 * Intent action for an external barcode scanner; each launch uses request code 0, and the
	 * result is read in onActivityResult.
	 */
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * Preference keys for JSON objects whose "d" array holds the records shown in the spinners.
	 */
	static final String KEY_DEPOSITOS = "Depositos";
    static final String KEY_OPERACION = "TiposOperacion";
    static final String KEY_DOMINIO = "_app_dominio";
    /**
     * Stored values are compared with the spinner labels, not with ids: for operations the label
     * has the form Descripcion(ReferenciaExterna).
     */
    public static final String KEY_DEPOSITO = "_creacion_viajes_deposito";
    public static final String KEY_TIPO_OPERACION = "_creacion_viajes_tipo_operacion";

    /**
     * Deposit ids by spinner position: position i maps to ids.get(i). The list is appended to by
     * getDepositosGuardados.
     */
    private ArrayList<Integer> ids;
    /**
     * Scanned codes in arrival order; duplicates are kept.
     */
    private List<String> resultados;
    private List<String> tiposOperacionSpinner;
    /**
     * ReferenciaExterna values by spinner position, rebuilt on each call to
     * getTiposOperacionSpinner.
     */
    private List<String> tiposOperacionGuardados;
    private List<String> depositosGuardados;
    private SharedPreferences sharedPref;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creacion_viajes);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(UNIApp.getAppContext());
        resultados  = new ArrayList<String>();
        ids  = new ArrayList<Integer>();

        // An empty default means nothing was saved, and the matching prefill step is skipped.
        String app_dominio = sharedPref.getString(KEY_DOMINIO, "");
        String creacion_viajes_deposito = sharedPref.getString(KEY_DEPOSITO,"");
        String creacion_viajes_tipo_operacion = sharedPref.getString(KEY_TIPO_OPERACION, "");

        if (!app_dominio.isEmpty()) {
            EditText et = (EditText) findViewById(R.id.creacion_viajes_dominio_edittxt);
            et.setText(app_dominio);
        }
		//Carga la lista de Depositos en el Spinner
		Spinner spinnerDepositos = (Spinner) findViewById(R.id.creacion_viajes_spinner_deposito);

		// Must run before the adapter is built, because it fills both the labels and the ids list
		// they line up with.
		depositosGuardados = getDepositosGuardados();

        tiposOperacionSpinner = getTiposOperacionSpinner();


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, depositosGuardados);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDepositos.setAdapter(dataAdapter);

        Spinner spinnerTipoOperacion = (Spinner) findViewById(R.id.creacion_viajes__spinner_tipooperacion);

        depositosGuardados = getDepositosGuardados();

        tiposOperacionSpinner = getTiposOperacionSpinner();


        ArrayAdapter<String> dataAdapterTipoOperacion = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, tiposOperacionSpinner);
        dataAdapterTipoOperacion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoOperacion.setAdapter(dataAdapterTipoOperacion);


        // If no label equals the stored text, the loop finds nothing and the spinner stays at its
        // default first item.
        if (!creacion_viajes_deposito.isEmpty()) {
            Spinner spinner = (Spinner) findViewById(R.id.creacion_viajes_spinner_deposito);
            Adapter adap = spinner.getAdapter();
            for(int i = 0; i < adap.getCount(); i++){
                if(creacion_viajes_deposito.equals(adap.getItem(i).toString())){
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        // For example, Descripcion "Retiro" with ReferenciaExterna "R1" is labelled "Retiro(R1)",
        // so that full string has to be stored for a match.
        if (!creacion_viajes_tipo_operacion.isEmpty()) {
            Spinner spinner = (Spinner) findViewById(R.id.creacion_viajes__spinner_tipooperacion);
            Adapter adap = spinner.getAdapter();
            for(int i = 0; i < adap.getCount(); i++){
                if(creacion_viajes_tipo_operacion.equals(adap.getItem(i).toString())){
                    spinner.setSelection(i);
                    break;
                }
            }
        }

	}




	/**
	 * Requires a non-empty dominio and saved depósitos and operation types. When they are present,
	 * this opens the summary directly with the codes collected so far and the selected depósito and
	 * operation type.
	 */
	public void iniciarScanner(View v)
	{

		// Chequea que el campo "Dominio" no este vacio

		if(((EditText) findViewById(R.id.creacion_viajes_dominio_edittxt)).getText().toString().equals(""))
		{			
			//Muestra mensaje de error
			Toast toast= Toast.makeText(this, "Dominio est\u00c3\u00a1 vac\u00c3\u00ado, llene el campo por favor "	,Toast.LENGTH_LONG);
			// Only an exactly empty field is rejected; text made only of spaces passes.
			toast.show();
		}
		else if (ids.isEmpty() || tiposOperacionGuardados.isEmpty())
		{
			// Sin depositos o tipos de operacion guardados los spinners quedan vacios
			Toast.makeText(this, "No hay Depósitos o Tipos de Operación cargados", Toast.LENGTH_LONG).show();
		}
		else
		{

            // The summary receives the depósito as an Integer id and the operation type as its
            // ReferenciaExterna string; selecting the second depósito means position 1 and
            // therefore ids.get(1).
            Intent resumen = new Intent(this, ResumenRegistroActivity.class);
            Spinner spinnerDepositos = (Spinner) findViewById(R.id.creacion_viajes_spinner_deposito);
            Spinner spinnerTipoOperacion = (Spinner) findViewById(R.id.creacion_viajes__spinner_tipooperacion);

            resumen.putExtra("crearViaje", true);
            resumen.putExtra("crear_viaje_dominio", ((EditText) findViewById(R.id.creacion_viajes_dominio_edittxt)).getText().toString());
            resumen.putExtra("crear_viaje_deposito", ids.get(spinnerDepositos.getSelectedItemPosition()));
            resumen.putExtra("crear_viaje_tipo_operacion", tiposOperacionGuardados.get(spinnerTipoOperacion.getSelectedItemPosition()));
            // The cast holds because onCreate creates resultados as an ArrayList.
            resumen.putStringArrayListExtra("resultados", (ArrayList<String>) resultados);
            startActivity(resumen);



        }
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Results for other request codes are ignored.
		if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	            String contents = intent.getStringExtra("SCAN_RESULT");
	            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
	            // Handle successful scan
	            
	            
	          Toast toast= Toast.makeText(this, " Content:" + contents +" Format:"+ format   ,Toast.LENGTH_LONG);
	          toast.show();
	          
	          // Each code is stored before the scanner is opened again, so scanning continues one
	          // code after another until the user cancels.
	          resultados.add(contents);
	                   
	          //Call again Scanner Activity
	          Intent next = new Intent(ACTION_SCAN);
	          startActivityForResult(next, 0);
	  
	            
	        } else if (resultCode == RESULT_CANCELED) {
	        	//Si no hay resultados no muestra el dialog
	        	if(resultados.size()>0){
	        		// A cancel with no codes collected returns to the form without any dialog.
	        		showEndDialog(this);
	        	}
	        	
	        		
	        }
	    }
	}
	/**
	 * Builds a yes/no dialog; yes opens a store search for the scanner app, and
	 * ActivityNotFoundException is caught so the screen does not crash when no store app can
	 * handle the link.
	 */
	private static AlertDialog showInstallDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
	  AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
	  downloadDialog.setTitle(title);
	  downloadDialog.setMessage(message);
	  downloadDialog.setPositiveButton(buttonYes, new OnClickListener() {
	    public void onClick(DialogInterface dialogInterface, int i) {
	      Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
	      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	      try {
	        act.startActivity(intent);
	      } catch (ActivityNotFoundException e) {
	    	  
	      // Market is not installed
	      }
	    }
	  });
	  downloadDialog.setNegativeButton(buttonNo, new OnClickListener() {
	    public void onClick(DialogInterface dialogInterface, int i) {
	    }
	  });
	  return downloadDialog.show();
	}
	
	/**
	 * Shown after the user cancels the scanner with codes collected; the title reports how many
	 * codes have been gathered.
	 */
	private AlertDialog showEndDialog(final Activity act) {
		  AlertDialog.Builder endDialog = new AlertDialog.Builder(this);
		  endDialog.setTitle(  resultados.size() +  " items registrados. \u00c2\u00bfDesea finalizar captura?");			  
		  
		  
		  endDialog.setPositiveButton("Finalizar", new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
                    // The same guard as in iniciarScanner, so the position lookups below never
                    // index into an empty list.
                    if (ids.isEmpty() || tiposOperacionGuardados.isEmpty()) {
                        Toast.makeText(act, "No hay Depósitos o Tipos de Operación cargados", Toast.LENGTH_LONG).show();
                        return;
                    }
					Intent resumen = new Intent(act, ResumenRegistroActivity.class);
                    Spinner spinnerDepositos = (Spinner) findViewById(R.id.creacion_viajes_spinner_deposito);
                    Spinner spinnerTipoOperacion = (Spinner) findViewById(R.id.creacion_viajes__spinner_tipooperacion);

                    resumen.putExtra("crearViaje", true);
                    resumen.putExtra("crear_viaje_dominio", ((EditText) findViewById(R.id.creacion_viajes_dominio_edittxt)).getText().toString());
                    resumen.putExtra("crear_viaje_deposito", ids.get(spinnerDepositos.getSelectedItemPosition()));
                    resumen.putExtra("crear_viaje_tipo_operacion", tiposOperacionGuardados.get(spinnerTipoOperacion.getSelectedItemPosition()));
                    resumen.putStringArrayListExtra("resultados", (ArrayList<String>) resultados);
                    startActivity(resumen);
				}});
		  // Resumes the scan loop, and new codes are added to those already collected.
		  endDialog.setNeutralButton("Continuar", new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	      Intent next = new Intent(ACTION_SCAN);
		          startActivityForResult(next, 0);
	    }
	  });
		  
	  // Closes the dialog and keeps the collected codes in resultados.
	  endDialog.setNegativeButton("Cancelar", new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    }
	  });
	  
	 
	  
	  return endDialog.show();
	}


    /**
     * Expects {"d":[{"Descripcion":..., "IdDeposito":...}]}; a record without IdDeposito gets 0
     * from optInt. With nothing stored, the empty string makes the JSONObject constructor throw,
     * so the list comes back empty.
     */
    public List<String> getDepositosGuardados(){
        List<String> res = new ArrayList<String>();
        String depositosJSONString = sharedPref.getString(KEY_DEPOSITOS, "");
        try {
            JSONObject jObject = new JSONObject(depositosJSONString);
            JSONArray json = jObject.getJSONArray("d");
            for (int i = 0; i < json.length(); i++) {
                res.add(json.optJSONObject(i).optString("Descripcion", ""));
                ids.add(json.optJSONObject(i).optInt("IdDeposito"));
            }
        } catch (JSONException e) {
            // JSON invalido o ausente: se devuelve lo leido hasta el momento
        }
        return res;
    }

    /**
     * Each record adds a label "Descripcion(ReferenciaExterna)" to the returned list and its bare
     * ReferenciaExterna to tiposOperacionGuardados at the same index.
     */
    public List<String> getTiposOperacionSpinner(){
        List<String> res = new ArrayList<>();

        // Reset on every call, so repeated calls do not pile up stale references.
        tiposOperacionGuardados = new ArrayList<>();

        String tipoOperacionsJSONString = sharedPref.getString(KEY_OPERACION, "");
        try {
            JSONObject jObject = new JSONObject(tipoOperacionsJSONString);
            JSONArray json = jObject.getJSONArray("d");
            for (int i = 0; i < json.length(); i++) {
                res.add(json.optJSONObject(i).optString("Descripcion", "") + "("+json.optJSONObject(i).optString("ReferenciaExterna","") + ")");
                tiposOperacionGuardados.add(json.optJSONObject(i).optString("ReferenciaExterna",""));
            }
        } catch (JSONException e) {
            // JSON invalido o ausente: se devuelve lo leido hasta el momento
        }
        return res;
    }

}
