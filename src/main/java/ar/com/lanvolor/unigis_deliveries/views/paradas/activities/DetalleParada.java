/*
 * Shows the details of one stop (Parada) passed in the launching Intent and drives every follow-up
 * screen from it: state change, incidents, items, map, files, phone call and photo/signature
 * capture. fillContent fills and hides views once in onCreate; each user action starts another
 * activity with a request code, and onActivityResult routes the answer by that code. Incident,
 * photo, preview and signature screens chain through onActivityResult until guardarArchivos
 * uploads the stored images. The finish override sends the possibly updated Parada, its list
 * position and a force flag back to the caller, but only when estado_cambiado is set.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.DataCallback;
import ar.com.lanvolor.unigis_deliveries.entities.FormasDePagoReq;
import ar.com.lanvolor.unigis_deliveries.entities.Imagen;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.entities.ViajeParadaItemReq;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.Connectivity;
import ar.com.lanvolor.unigis_deliveries.network.PostImg;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.util.fs.pictures.Album;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleParada extends Activity {

    /**
     * Request code for the items list; an OK result marks the stop as changed and asks the caller
     * to reload through force_req.
     */
    final static int ADD_PARADAITEM   = 300;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle_parada);
		
		// The launching Intent must carry the Parada, since almost every method reads mParada
		// without a null check; Posicion defaults to 0 and is only echoed back in finish.
		mParada = (Parada)getIntent().getSerializableExtra("Parada");
		Posicion = getIntent().getIntExtra("Posicion", 0);
		// A camera result may reach a screen the system rebuilt while the camera was in front.
		if(savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("PhotoPath");
        // modo_offline is read once here; the action methods use this value to skip the
        // connectivity check.
        pref = getSharedPreferences("user_session", MODE_PRIVATE);
        modo_offline = pref.getBoolean("modo_offline", false);
        fillContent();
	}


	/**
	 * Static, so all instances share one handle; several methods reassign it from the same
	 * "user_session" file before reading settings.
	 */
	private static SharedPreferences pref;
	/**
	 * Formats quantities with at most two decimals and no trailing zeros, so 10.0 shows as "10"
	 * and 3.5 as "3.5".
	 */
	private static final DecimalFormat df = new DecimalFormat("#.##");

	private Integer Posicion;

    private Parada mParada;
	/**
	 * Used for both the incident form and the incident history, so both results pass through the
	 * same branch in onActivityResult.
	 */
	public static final int REQ_CARGA_INCIDENCIA = 1;
	public static final String PATH_SIGNATURE = "PATH_FIRMA";
	/**
	 * Result code, not a request code: the incident screen returns it on failure, together with an
	 * "ErrMsg" extra.
	 */
	public static final int RES_ERROR = 123421;
	/**
	 * Also a result code from the incident screen; receiving it starts the photo or signature
	 * capture chain.
	 */
	public static final int REQ_CARGA_SIGNATURE_FOTO = 4000;

	/**
	 * This class only reads these two flags, when an incident result asks for a photo or
	 * signature.
	 */
	public static boolean PERMITE_FOTO = false;
	public static boolean PERMITE_FIRMA = false;

	static final int REQ_TAKE_PHOTO              = 4001;
	static final int REQ_SHOW_PHOTO              = 4002;
	static final int REQ_TAKE_SIGNATURE          = 4003;

	/**
	 * Result codes from the photo preview and signature screens: CODE_CONTINUE moves on,
	 * CODE_REPEAT retakes the photo.
	 */
	static final int CODE_CONTINUE = 100;
	static final int CODE_REPEAT = 200;
	/**
	 * Holds the camera output file between dispatchTakePictureIntent and recibirFoto; saved in
	 * onSaveInstanceState.
	 */
	private String mCurrentPhotoPath;
	private boolean modo_offline = false;


	/**
	 * Reports whether a quantity field is listed in the "CamposDetalleParada" setting, rereading
	 * the preference on each call.
	 */
	private boolean verificarVisibilidad(String campo){
		campos_mostrar = pref.getString("CamposDetalleParada", "peso,volumen,pallets,bultos");
		// A stored value equal to the key name itself is treated as unset and replaced by the
		// default list.
		if (campos_mostrar.equals("CamposDetalleParada")) {
			campos_mostrar = "peso,volumen,pallets,bultos";
		}
		String[] palabras = campos_mostrar.split(",");

		for (String i: palabras){
			// Tokens must match whole and case-insensitively, and spaces are not trimmed, so
			// "Peso" matches in "peso,volumen" but "volumen" does not match in "peso, volumen".
			if (i.toLowerCase().equals(campo.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detalle_parada, menu);
		
		//Para compatibilidad con Android < 3.0
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11+ the stop identification goes to the action bar, which is why fillContent
			// removes the in-layout header there.
			getActionBar().setTitle(mParada.getIdentificacion());
		}

        // The files entry stays visible only when RequestUtils.isMajor(5, 170) holds.
        if (!RequestUtils.isMajor(5, 170)) {
            menu.findItem(R.id.action_ver_archivos).setVisible(false);
        }
		
		return true;
	}
	
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("PhotoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the login is checked again whenever the screen comes back into
		// view.
		SessionManager sm = new SessionManager(getApplicationContext());
		sm.check_login();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		Intent i;
		// Each entry starts its screen with the stop id; items not matched here fall through to
		// MenuHelper.
		if (item.getItemId() == R.id.action_bar_incidencia) {
			i = new Intent(this, CargaIncidencia.class);
			i.putExtra("IdParada", mParada.getIdParada());
			startActivityForResult(i, REQ_CARGA_INCIDENCIA);
            handled = false;
		} else if (item.getItemId() == R.id.action_bar_historial_incidencia) {
			i = new Intent(this, HistorialIncidencia.class);
			i.putExtra("IdParada", mParada.getIdParada());
			startActivityForResult(i, REQ_CARGA_INCIDENCIA);
		} else if (item.getItemId() == R.id.action_ver_archivos) {
			i = new Intent(this, ParadasArchivos.class);
			i.putExtra("idParada", mParada.getIdParada());
			startActivity(i);
		} else {
            handled = MenuHelper.handleOnItemSelected(item, this);
        }

        return handled;
	}

    private TextView Varchar1;

    /**
     * Fills the view once from mParada; quantities can be hidden by two independent filters, the
     * field list setting and a zero-or-negative value.
     */
    private void fillContent() {
		// LLenamos el contenido, tanto de la v2 como de la v3
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            TextView header_text = ((TextView)findViewById(R.id.list_header_text));
		    header_text.setText(mParada.getIdentificacion());
		}
        else {
            LinearLayout root = (LinearLayout) findViewById(R.id.detalle_parada_layout);
		    // Drops the first child of the root layout, the header that older devices use to show
		    // the title.
		    root.removeViewAt(0);
		}
		
		TextView ref = (TextView)findViewById(R.id.parada_list_row_referencia);
		TextView desc = (TextView)findViewById(R.id.parada_list_row_descripcion);
		TextView dir = (TextView)findViewById(R.id.parada_list_row_direccion);
		TextView loc = (TextView)findViewById(R.id.parada_list_row_localidad);
		TextView horario = (TextView)findViewById(R.id.parada_list_row_horario);
		Varchar1 = (TextView)findViewById(R.id.parada_list_row_varchar1);
		
		TextView cornerEdo = (TextView)findViewById(R.id.paradas_list_row_estado);
		cornerEdo.setVisibility(View.VISIBLE);
		cornerEdo.setText(mParada.getEstadoParadaDesc());
		
		ref.setText(mParada.getReferencia());
		desc.setText(mParada.getDescripcion());
		// The direction line takes the locality after the address when there is one; that is why
		// the separate locality view is hidden.
		if(mParada.getLocalidad() != null && !mParada.getLocalidad().equals(""))
			dir.setText(mParada.getDireccion() + ", " + mParada.getLocalidad());
		else
			dir.setText(mParada.getDireccion());
		loc.setText(mParada.getLocalidad());
        loc.setVisibility(View.GONE);
		horario.setText(mParada.getHorarioPlanificado());
		
		View background_estado = findViewById(R.id.background_parada_bandera);
		GradientDrawable bandera = (GradientDrawable)background_estado.getBackground();
		bandera.setColor(Parser.parse_color(mParada.getColor()));
		
		ImageView t_orden = (ImageView) findViewById(R.id.img_tipoOrden);
        t_orden.setImageResource(R.drawable.parada_entrega);
		// Order type "P" swaps the default delivery icon for the pickup one; any other value keeps
		// delivery.
		if(mParada.getTipo_Orden().equals("P"))
			t_orden.setImageResource(R.drawable.parada_recoleccion);


		
		Varchar1.setText(mParada.getVarchar1());

		// The payment method is hidden when empty, when it holds the text "null", or when editing
		// is disabled.
		boolean ocultar_forma_de_pago = mParada.getVarchar1().trim().equals("")
									 || mParada.getVarchar1().trim().toLowerCase().equals("null")
									 || !UNIApp.editarFormaDePago;
		if (ocultar_forma_de_pago) {
			Varchar1.setVisibility(View.GONE);
		}
		// Only with editing enabled does tapping the payment method open the chooser, which also
		// reads Varchar1's current text.
		if(UNIApp.editarFormaDePago) {
			Varchar1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog dialog = elegirFormaDePago();
					dialog.show();
				}
			});
		}
		
		TextView t_bultos;
		TextView t_peso;
		TextView t_volumen;
		TextView t_pallets;
		TextView t_items;
		TextView t_parcial;
		TextView bultos;
		TextView peso;
		TextView volumen;
		TextView pallets;
		TextView items; 
		TextView items_Parcial; 

		t_bultos = (TextView)findViewById(R.id.detalle_parada_bultos);
		t_peso = (TextView)findViewById(R.id.detalle_parada_peso);
		t_volumen = (TextView)findViewById(R.id.detalle_parada_volumen);
		t_pallets = (TextView)findViewById(R.id.detalle_parada_pallets);
		t_items = (TextView)findViewById(R.id.detalle_parada_items);
		t_parcial = (TextView)findViewById(R.id.detalle_parada_parciales);
		
		bultos = (TextView)findViewById(R.id.detalle_parada_text_bultos);
		peso = (TextView)findViewById(R.id.detalle_parada_text_peso);
		volumen = (TextView)findViewById(R.id.detalle_parada_text_volumen);
		pallets = (TextView)findViewById(R.id.detalle_parada_text_pallets);
		items = (TextView)findViewById(R.id.detalle_parada_text_items);
		items_Parcial = (TextView)findViewById(R.id.detalle_parada_text_items_parcial);
		
		bultos.setText("" + df.format(mParada.getBultos()));
		peso.setText(df.format(mParada.getPeso()) + " kg");
		volumen.setText(df.format(mParada.getVolumen()) + " m3");
		pallets.setText("" + df.format(mParada.getPallets()));
		items.setText("" + mParada.getCantidadItems());
		// The partial count falls back to the total item count when it is 0, e.g. 0 partial and 5
		// items shows "5".
		items_Parcial.setText(mParada.getCantidadItemsCantidad() == 0
								? "" + mParada.getCantidadItems()
								: "" + mParada.getCantidadItemsCantidad());

    	// First filter: fields missing from the setting are hidden; this does not add to
    	// cont_no_visibles.
    	if (!verificarVisibilidad("bultos")) {
    		bultos.setVisibility(View.GONE);
    		findViewById(R.id.detalle_parada_bultos).setVisibility(View.GONE);
    	}
    	if (!verificarVisibilidad("peso")) {
    		peso.setVisibility(View.GONE);
    		findViewById(R.id.detalle_parada_peso).setVisibility(View.GONE);
    	}
    	
    	if (!verificarVisibilidad("volumen")) {
    		volumen.setVisibility(View.GONE);
    		findViewById(R.id.detalle_parada_volumen).setVisibility(View.GONE);
    	}
    	if (!verificarVisibilidad("pallets")) {
    		pallets.setVisibility(View.GONE);
    		findViewById(R.id.detalle_parada_pallets).setVisibility(View.GONE);
    	}
		
		// Counts the fields hidden for zero values: bultos, peso, volumen, pallets, items, partial
		// items and, below, importe.
		int cont_no_visibles = 0;
		if (mParada.getBultos() <= 0){
			t_bultos.setVisibility(View.GONE);
			bultos.setVisibility(View.GONE);
            cont_no_visibles++;
		}

		if (mParada.getPeso() <= 0){
			t_peso.setVisibility(View.GONE);
			peso.setVisibility(View.GONE);
            cont_no_visibles++;
		}
		
		if (mParada.getVolumen() <= 0){
			t_volumen.setVisibility(View.GONE);
			volumen.setVisibility(View.GONE);
            cont_no_visibles++;
		}

		if (mParada.getPallets() <= 0){
			t_pallets.setVisibility(View.GONE);
			pallets.setVisibility(View.GONE);
            cont_no_visibles++;
		}

    	
    	if (mParada.getCantidadItems() <= 0){
			t_items.setVisibility(View.GONE);
			items.setVisibility(View.GONE);
            cont_no_visibles++;
		}
    	
    	if (items_Parcial.getText().equals("0")) {
			items_Parcial.setVisibility(View.GONE);
			t_parcial.setVisibility(View.GONE);
            cont_no_visibles++;
		}
    	
		TextView planificado = (TextView)findViewById(R.id.detalle_parada_text_plan);
		TextView real = (TextView)findViewById(R.id.detalle_parada_text_real);
		TextView obs = (TextView)findViewById(R.id.detalle_parada_observaciones_text);
		
		obs.setText(mParada.getObservaciones());
		planificado.setText(mParada.getHorarioPlanificado());
		real.setText(mParada.getHorarioReal());
		String referencia;
		// An empty reference falls back to the stop id, e.g. "Id: 42", overwriting the reference
		// set earlier.
		if(!mParada.getReferencia().equals(""))
			referencia = mParada.getReferencia();
		else{
			referencia = "Id: " + Integer.toString(mParada.getIdParada());
		}
		ref.setText(referencia);


		TextView tipo = (TextView) findViewById(R.id.parada_list_row_tipo);
		TextView orden = (TextView) findViewById(R.id.parada_list_row_orden);
		orden.setText(Integer.toString(mParada.getOrden()));
		
		if(mParada.mostrarTipoParada()){
			tipo.setText(mParada.getTipoParada());
			tipo.setVisibility(View.VISIBLE);
		}else{
			tipo.setText("");
			tipo.setVisibility(View.GONE);
		}
		
		TextView franja_horaria = (TextView)findViewById(R.id.parada_franja_horaria);
		String inicioHora1 = Utils.militaryToOrdinaryTime(mParada.getInicioHorario1());
		String finhora1 = Utils.militaryToOrdinaryTime(mParada.getFinHorario1());
		franja_horaria.setText(" "+inicioHora1+ " a "+finhora1);
		
		// A second time window is appended only when its start or end is positive, giving "start1
		// a end1 - start2 a end2".
		if(mParada.getInicioHorario2()>0||mParada.getFinHorario2()>0){
			String inicioHora2 = Utils.militaryToOrdinaryTime(mParada.getInicioHorario2());
			String finhora2 = Utils.militaryToOrdinaryTime(mParada.getFinHorario2());
			 franja_horaria.setText(franja_horaria.getText()+" - "+inicioHora2+ " a "+finhora2);
		}
		







/* BEGIN IMPORTE */

		TextView t_importe;
		TextView importe;

		t_importe = (TextView)findViewById(R.id.detalle_parada_importe);
		importe = (TextView)findViewById(R.id.detalle_parada_text_importe);

		importe.setText(df.format(mParada.getImporte()));

		// The amount counts as the seventh zero-value field.
		if (mParada.getImporte() <= 0){
            t_importe.setVisibility(View.GONE);
            importe.setVisibility(View.GONE);
            cont_no_visibles++;
        }



/* END IMPORTE */
        if(cont_no_visibles == 7){
            // All seven counted fields are hidden, so the items icon is hidden as well.
            ImageView imgItems = (ImageView)findViewById(R.id.imageView1);
            imgItems.setVisibility(View.GONE);
        }


	}
	
	public void actionMapa(View v){
		Intent i = new Intent(this, Map.class);
		i.putExtra("Parada", mParada);
		startActivity(i);
	}

	boolean estado_cambiado = false;
    private boolean new_item = false;
	/**
	 * Blocks the change with a dialog when the stop has no transitions, or when online mode has no
	 * connection; otherwise opens CambioEstadoParada with request code 4.
	 */
	public void actionEntrega(View v){

		// Veo si tiene transiciones para cambiar. Si las tiene, abro el Activity,
		// sino muestro un dialog.
		if (!mParada.tieneTransiciones()) {
			new AlertDialog.Builder(this)
				.setTitle("No puede cambiar estado")
				.setMessage("No hay transiciones disponibles para cambiar el estado '"
							+ mParada.getEstado() +
							"' de esta Parada.")
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) {}
				 })
				.show();
		}
		else if (!modo_offline && ! Connectivity.isConnected(getApplication())) {
			new AlertDialog.Builder(this)
				.setTitle("Sin conexión.")
				.setMessage("No puede cambiar el estado de la Parada porque no se encuentran conexiones activas.")
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) {}
				 })
				.show();
		} else {
			Intent i = new Intent(this, CambioEstadoParada.class);
			i.putExtra("Parada", mParada);
			startActivityForResult(i, 4);
		}
	}

	/**
	 * The caller gets RESULT_OK with the Parada, its position and force_req only when
	 * estado_cambiado is set; otherwise RESULT_CANCELED.
	 */
	@Override
	public void finish() {
		//Return intent
		if(estado_cambiado){
			Intent data = new Intent();
			data.putExtra("Parada", mParada);
			data.putExtra("Posicion", Posicion);
            data.putExtra("force_req", new_item);
			setResult(RESULT_OK, data);
		}
		else
			setResult(RESULT_CANCELED);
		
		super.finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reset on every result so force_req is true only after an items-screen OK in this same
        // pass.
        new_item = false;

        if(requestCode == 4){
			if(resultCode == RESULT_OK){
				if(data != null){

					// The mode is read again from preferences into a local, which shadows the
					// field for this block.
					pref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
					boolean modo_offline = pref.getBoolean("modo_offline", false);
					if (modo_offline) {
						Bundle extras = data.getExtras();
						if (extras != null && extras.getBoolean("Exitoso")) {
							// In offline mode a successful change also queues a ViajeParadaItemReq
							// whose callback finishes the screen when it reports success.
							ViajeParadaItemReq req = new ViajeParadaItemReq(new DataCallback() {
                                @Override
                                public void onSuccess(boolean res) {
									if (res) {
										finish();
									}
                                }
                            });
							RequestManager.getInstance().queue().add(req);
						}
					}

					Toast.makeText(this, "Estado cambiado", Toast.LENGTH_LONG).show();
					// The state screen's returned Parada replaces the local one, so finish hands
					// the updated stop back to the list.
					mParada = (Parada)data.getSerializableExtra("Parada");
					estado_cambiado = true;
					
					this.finish();
				}
				else
					estado_cambiado = false;
			}
			else if(resultCode == RESULT_CANCELED){
				estado_cambiado = false;
				if(data != null){
					String error = data.getStringExtra("ErrMsg");
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					if(data.hasExtra("ErrYNuevoEstado")){
						// -1 when the extra is missing; the state machine decides whether the
						// value names a known state.
						int nuevo_estado = data.getIntExtra("ErrYNuevoEstado", -1);

						if(UNIApp.getMaquina().existeEstado(nuevo_estado)){
							String msg = "La Parada tiene un nuevo Estado: ";
							msg += UNIApp.getMaquina().getEstado(nuevo_estado);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							// A known new state still counts as a change, so the caller receives
							// RESULT_OK.
							estado_cambiado = true;
						}
					}
					
					this.finish();
				}
			}
			else Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
		else if(requestCode == REQ_CARGA_INCIDENCIA){
			if(resultCode == RESULT_OK)
				Toast.makeText(this, "Incidencia cargada OK", Toast.LENGTH_LONG).show();
			else if(resultCode == RES_ERROR){
				if(data != null){
					String err_msg = data.getStringExtra("ErrMsg");
					Toast.makeText(this, err_msg, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, "Error desconocido", Toast.LENGTH_LONG).show();
			}
			else if(resultCode == REQ_CARGA_SIGNATURE_FOTO){
				// Starts the photo when photos are allowed, otherwise the signature; with neither
				// flag set the chain ends here.
				Toast.makeText(this, "Incidencia cargada OK", Toast.LENGTH_LONG).show();
				
				if(PERMITE_FOTO)
					dispatchTakePictureIntent();
				else if(PERMITE_FIRMA)
					dispatchTakeSignatureIntent();
			}

		}
		else if(requestCode == REQ_TAKE_PHOTO){
			// Camera result; recibirFoto checks the result code itself.
			recibirFoto(resultCode, data);

		}
		else if(requestCode == REQ_TAKE_SIGNATURE){
			if(resultCode == CODE_CONTINUE){
				// The signature screen sends the image path and the signer's name; a missing path
				// skips agregarFirma but still uploads the photos.
				String signature_path = data.getStringExtra(PATH_SIGNATURE);
				String nombreFirma = data.getStringExtra("nombreFirma");
				if(signature_path != null)
					mParada.agregarFirma(mParada.getIdParada(), signature_path, nombreFirma);
				
				guardarArchivos();
			}
		}
		else if(requestCode == REQ_SHOW_PHOTO){
			// After the preview is accepted, a signature is taken first when allowed; otherwise
			// the upload starts.
			if(resultCode == CODE_CONTINUE){
				if(PERMITE_FIRMA)
					dispatchTakeSignatureIntent();
				else
					guardarArchivos();
			}
			else if(resultCode == CODE_REPEAT){
				// Retake: a new file path is created, and the previously stored photo stays in
				// mParada.Fotos.
				dispatchTakePictureIntent();
			}
		}
        else if(requestCode == ADD_PARADAITEM){
            // The items screen returns OK when the stop changed, so this screen closes and asks
            // the caller to reload.
            if (resultCode == RESULT_OK) { //estado cambiado
                estado_cambiado = true;
                new_item = true; // Nuevo item en parada
                finish();
            }
        }

	}
	
	/**
	 * Needs a connection unless in offline mode; the items screen gets the stop id, label and
	 * order type.
	 */
	public void actionItems(View v){
        if (!modo_offline && ! Connectivity.isConnected(getApplication())) {
            new AlertDialog.Builder(this)
                    .setTitle("Sin conexión.")
                    .setMessage("No se encuentran conexiones activas.")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                        @Override public void onClick(DialogInterface dialog, int which) { }
                    })
                    .show();
        } else {
            Intent i = new Intent(this, ListadoParadaItems.class);
            i.putExtra("IdParada", mParada.getIdParada());
            i.putExtra("DescripcionParada", mParada.getIdentificacion());
            i.putExtra("tipo_orden", mParada.getTipo_Orden());
            startActivityForResult(i, ADD_PARADAITEM);
		}
	}

	/**
	 * Requires a ready SIM; with extra numbers and getParametroTelefono false, the user picks one,
	 * otherwise the main number is dialed.
	 */
	public void actionLlamar(View v){
		String telefono1 = mParada.getTelefonoLlamada();
        String telefono2 = mParada.getTelefonoLlamada2();
        String telefono3 = mParada.getTelefonoLlamada3();

		if(!isTelephonyEnabled()){
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.item_viaje_id_jornada))
			.setMessage("El teléfono no está habilitado para realizar llamadas.")
			.show();
		}else{
			if(!mParada.tieneNumeroTelefono()){
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.detalle_parada_mensaje_invalido_title))
				.setMessage(getResources().getString(R.string.detalle_parada_mensaje_invalido))
				.show();
			}else if (!mParada.getParametroTelefono() && (!telefono2.equals("") || !telefono3.equals(""))) {
				// Only non-empty numbers are listed, e.g. "", "123", "" gives a one-entry chooser
				// with "123".
				List<String> telefonos = new ArrayList<>();
				if(!telefono1.equals("")) telefonos.add(telefono1);
				if(!telefono2.equals("")) telefonos.add(telefono2);
				if(!telefono3.equals("")) telefonos.add(telefono3);

				final String[] _telefonos = telefonos.toArray(new String[telefonos.size()]);

				new AlertDialog.Builder(this)
                    .setTitle("Seleccionar Teléfono")
                    .setItems(_telefonos, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_DIAL);
							i.setData(Uri.parse("tel:" + _telefonos[which]));
							startActivity(i);

                        }
                    }).show();


			}else {
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + mParada.getTelefonoLlamada()));
                startActivity(i);
            }
		}
	}
	
	/**
	 * Telephony counts as enabled only when the SIM state is READY, so a missing or locked SIM
	 * returns false.
	 */
	private boolean isTelephonyEnabled(){
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			return true;
		
		return false;
	}
	
	
	/**
	 * Starts one PostImg upload per stored photo and one for the signature; the toast shows right
	 * away, without waiting for the uploads.
	 */
	private void guardarArchivos(){
		PostImg.contentResolver = getContentResolver();
		
		for(Imagen fp : mParada.Fotos) {
			File f = new File(fp.getPath());
			new PostImg(mParada.getIdParada(), "INCIDENCIA_FOTO").execute(f);
		}
		
		if(mParada.Firma != null) {
			File f = new File(mParada.Firma.getPath());
			new PostImg(mParada.getIdParada(), "INCIDENCIA_FIRMA").execute(f);
		}
		
		Toast.makeText(this, "Carga exitosa.", Toast.LENGTH_LONG).show();
	}

	/**
	 * On success rewrites and registers the photo, stores its path in the stop and opens the
	 * preview; mCurrentPhotoPath is cleared after being handed on.
	 */
	private void recibirFoto(int resultCode, Intent data){
		if (resultCode == RESULT_OK) {
			galleryAddPic();
			mParada.agregarFoto(mParada.getIdParada(), mCurrentPhotoPath);
			Intent i = new Intent(this, RecepcionFoto.class);
			i.putExtra("PhotoPath", mCurrentPhotoPath);
			
			mCurrentPhotoPath = null;
			
			startActivityForResult(i, REQ_SHOW_PHOTO);
      } 
      else {
          Log.e("Imagen", "Imagen no guardada");
      }
	}

	/**
	 * Reads the EXIF orientation, scales the image to the configured size, rotates it upright,
	 * overwrites the same file as JPEG and asks the media scanner to index it.
	 */
	private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);

        Matrix mat = null;
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(f.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {//6
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {//3
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {//8
                rotate = 270;
            }
            // The matrix is built even for rotate 0 (an identity rotation); if the EXIF read
            // throws, mat stays null and no rotation is applied.
            mat = new Matrix();
            mat.postRotate(rotate);

        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap photo = BitmapFactory.decodeFile(mCurrentPhotoPath);

        pref = getSharedPreferences("user_session", Context.MODE_PRIVATE);
        int calidad = pref.getInt("imagen_calidad", 50);
        int width = pref.getInt("imagen_width", 640);
        int height = pref.getInt("imagen_height", 480);

        // Scales to a fixed size, 640x480 by default, without keeping the aspect ratio; rotating
        // afterwards turns a ROTATE_90 photo into 480x640.
        photo = Bitmap.createScaledBitmap(photo, width, height, false);

        if (mat != null)
			photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The quality setting defaults to 50 (range 0 to 100).
        photo.compress(Bitmap.CompressFormat.JPEG, calidad /* ignored for PNG */, bytes);

        try
        {
            // Opened without append, so the re-encoded image replaces the camera's original in
            // place.
            FileOutputStream fo = new FileOutputStream(f, false);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // A file Uri, so the media scanner indexes exactly the rewritten file.
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Does nothing when no camera app can handle the Intent or the file cannot be created;
     * otherwise the camera writes to the new file and returns REQ_TAKE_PHOTO.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Album.createImageFile();
                // Set before the camera starts, so onSaveInstanceState can keep it if the activity
                // is recreated.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                
            } catch (IOException ex) {
            	ex.printStackTrace();
            	photoFile = null;
            	mCurrentPhotoPath = null;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
            	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            	startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
            }
        }
    }
    
    /**
     * The signature screen answers with REQ_TAKE_SIGNATURE and, on CODE_CONTINUE, the image path.
     */
    private void dispatchTakeSignatureIntent(){
    	Intent i = new Intent(this, Firma.class);
    	i.putExtra("Parada", mParada);
    	startActivityForResult(i, REQ_TAKE_SIGNATURE);
    }

	/**
	 * Holds the last field list read by verificarVisibilidad.
	 */
	private String campos_mostrar = "";

	/**
	 * Selected row in the payment dialog, shared between the choice and button listeners.
	 */
	private int idx;

	/**
	 * Builds a single-choice dialog over UNIApp.formas_de_pago with the current value preselected
	 * and queues an update when a different one is confirmed.
	 */
	public Dialog elegirFormaDePago() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] formas_pago = UNIApp.formas_de_pago.toArray(new CharSequence[UNIApp.formas_de_pago.size()]);
		CharSequence currFP = Varchar1.getText();
		// -1 when the current text is not in the list, leaving no row preselected.
		final int origIdx = UNIApp.formas_de_pago.indexOf(currFP);
		idx = origIdx;

		builder.setTitle("Elige la forma de pago")
			   .setSingleChoiceItems(formas_pago, idx, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       idx = which;
                   }
               })
			   .setPositiveButton("Elegir", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Confirming the original choice sends nothing; otherwise the label changes
					   // and a FormasDePagoReq carries IdParada and nuevaCve.
					   if (origIdx != idx) {
						   Varchar1.setText(formas_pago[idx]);
						   JSONObject params = new JSONObject();
						   try {
							   params.put("IdParada", mParada.getIdParada());
							   params.put("nuevaCve", formas_pago[idx]);
						   } catch (JSONException e) {
							   e.printStackTrace();
						   }
						   FormasDePagoReq fpReq = new FormasDePagoReq(params);
						   // Caching is turned off for this update request.
						   fpReq.setShouldCache(false);
						   RequestManager.getInstance().queue().add(fpReq);
					   }
				   }
			   })
			   .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {}
			   });

		return builder.create();
	}

}
