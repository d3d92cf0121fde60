/*
 * Lets the user draw a signature on a gesture pad for a stop and hands the result back to the
 * calling screen. onCreate reads the stop and the code summary from the intent extras and fills
 * the header texts. actionContinuar decides what to return: result 200 with no data when codes
 * exist but nothing was drawn. Otherwise it may first ask for the signer's name and then calls
 * actContinuar, which saves the drawing as a JPEG and returns result 100 with its path and the
 * name. onStart checks the session every time the screen is shown.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.fs.pictures.Album;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Firma extends Activity {

    private GestureOverlayView mGestureView;
    private Parada mParada;
    private boolean permiteVacio;
    /**
     * Number of distinct codes from the "cantidadDistintas" extra, 0 when the extra is absent. A
     * nonzero value changes the header text and makes an empty pad end the screen with result 200.
     */
    private int cantidadDistintas;
    private List<String> respuestas;
    private Button boton_ocultar;
    private LinearLayout mas_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firma);

        mGestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
        // actContinuar builds its bitmap from getDrawingCache, so the cache must be on before
        // anything is drawn.
        mGestureView.setDrawingCacheEnabled(true);
        mGestureView.setGestureStrokeWidth(0.7f);

        // Recuperar datos de la parada
        mParada = (Parada) getIntent().getSerializableExtra("Parada");

        // HIDE THE BUTTON IF THERE IS NO PARADA
        boton_ocultar = (Button) findViewById(R.id.boton_ocultar);
        // INVISIBLE keeps the button's space in the layout. Without a stop, the detail texts below
        // keep whatever the layout gives them.
        if(mParada == null) {
            boton_ocultar.setVisibility(View.INVISIBLE);
        }

        // Poner los valores del pedido
        TextView documento = (TextView)findViewById(R.id.documento);
        TextView cliente = (TextView)findViewById(R.id.cliente);
        TextView domicilio = (TextView)findViewById(R.id.domicilio);
        TextView items = (TextView)findViewById(R.id.items);
        if (mParada != null) {
            documento.setText(mParada.getReferencia());
            cliente.setText(mParada.getDescripcion());
            domicilio.setText(mParada.getDireccion());
            items.setText(Integer.toString(mParada.getCantidadItems()));
        }

        // Mensaje de cantidad de bines
        TextView cambio_estado_tile = (TextView)findViewById(R.id.cambio_estado_tile);
        cantidadDistintas = this.getIntent().getIntExtra("cantidadDistintas",0);
        permiteVacio = this.getIntent().getBooleanExtra("permiteVacio",false);

        // With neither flag set, the layout's own text stays in the header.
        if (permiteVacio || cantidadDistintas != 0) {
            String titulo = "Cantidad de Códigos " + cantidadDistintas;

            if(this.getIntent().getStringArrayListExtra("respuestas") != null){
                respuestas = this.getIntent().getStringArrayListExtra("respuestas");
            }

            // respuestas stays null when the "respuestas" extra is missing, so this check covers
            // both the missing and the empty case.
            if (respuestas != null && !respuestas.isEmpty()) {
                for (String res : respuestas) {
                    // Each entry is split at its first '-'. For example "A12-OK" adds
                    // "<br/><b>A12</b> OK", giving "Cantidad de Códigos 1<br/><b>A12</b> OK".
                    String output = res.substring(0, res.indexOf('-'));
                    String output2 = res.substring(res.indexOf('-') + 1);

                    titulo = (titulo + "<br/><b>" + output + "</b> " + output2);
                }
            }

            cambio_estado_tile.setText(Html.fromHtml(titulo + "<br/><br/> FIRME EN EL RECTANGULO:"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        SessionManager smgr = new SessionManager(getApplicationContext());

        smgr.check_login();
    }

    public void actionBorrar(View v){
        mGestureView.cancelClearAnimation();
        mGestureView.clear(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }

    public void actionContinuar(View v){

        // Si hay codigos de barras y no se firmó, entonces no continuar
        if(cantidadDistintas != 0) {
        	
			// With codes present, no gesture or a zero-length gesture counts as no signature. That
			// happens when nothing was drawn or after actionBorrar cleared the pad.
			if (mGestureView.getGesture() == null
					|| mGestureView.getGesture().getLength() <= 0) {
				Intent data = new Intent();
				// Result 200 carries no extras. The early return skips both the name dialog and
				// the file save.
				setResult(200, data);
				finish();
				return;
			}
		}
        
        // An application-wide flag decides whether the signer's name is asked before saving.
        if(!UNIApp.isNombre_Firma())
        	actContinuar("");
        else { // Se pide Nombre
        	AlertDialog.Builder builder = new AlertDialog.Builder(Firma.this);
            builder.setTitle("Nombre de quien firma");
            
            // Set up the input
            final EditText input = new EditText(Firma.this);
            // El campo espera el nombre de una persona
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            builder.setView(input);
            
         // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed and uppercased, so "  abc " is saved as "ABC".
                    String nombre = input.getText().toString().trim().toUpperCase();
                    
                    // An empty name saves nothing. The dialog closes and the user stays on this
                    // screen.
                    if(!nombre.isEmpty())
                    	actContinuar(nombre);
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

	/**
	 * nombreFirma is "" when no name was asked. If any step throws, the error is logged, no result
	 * is set and the activity stays open.
	 */
	public void actContinuar(String nombreFirma) {
		FileOutputStream out = null;
		// Sacar el dibujo del widget
		// y grabarlo en un directorio
		try {
			Bitmap bm = Bitmap.createBitmap(mGestureView.getDrawingCache());
			File f = null;

			// create a file to write bitmap data
			f = Album.createSignatureFile();

			out = new FileOutputStream(f);

			// Grabar el bitmap como JPEG
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			// The stream is closed before the path is returned, so the file is complete. The
			// finally block closes it again, and that also covers an exception thrown before this
			// line.
			out.close();

			Intent data = new Intent();
			data.putExtra("PATH_FIRMA", f.getAbsolutePath());
			data.putExtra("nombreFirma", nombreFirma);

			// Result 100 is the success code, paired with the PATH_FIRMA and nombreFirma extras.
			setResult(100, data);
			finish();
		} catch (Exception e) {
			Log.e("Gestures", e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Toggles the extra-details section. The button shows "-" while the section is visible and "+"
     * while it is hidden.
     */
    public void action_ocultar_rectangulo (View v){
        LinearLayout mas_info = (LinearLayout)findViewById (R.id.mas_datos);
        boton_ocultar = (Button)findViewById (R.id.boton_ocultar);
            if(mas_info.getVisibility() == View.GONE){
                mas_info.setVisibility(View.VISIBLE);
                boton_ocultar.setText("-");
            }
            else{
                mas_info.setVisibility(View.GONE);
                boton_ocultar.setText("+");
            }
    }
}
