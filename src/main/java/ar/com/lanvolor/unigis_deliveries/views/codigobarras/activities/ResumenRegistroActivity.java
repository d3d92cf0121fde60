/*
 * Collects barcode labels, scanned with an external scanner app or typed in a dialog, into the
 * in-memory list `resultados`, keeps a copy in the "user_session" preferences under "etiquetas",
 * and sends the labels to the server in the mode given by the "_barcode_option_selected" extra.
 * onCreate reads the extras and preferences; in load-control mode (option 1) it first downloads
 * the expected labels for a trip or route and only then enables the register button. Each read
 * passes a duplicate check, an optional regex check and a mode-specific check, then
 * llenarTablaYActualizar rebuilds the list view. Registering may first run a survey and a
 * signature screen, each resumed in onActivityResult, and then posts the batch.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.mail.MailSender;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.EncuestaCambioEstado;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.Firma;
import ar.com.lanvolor.unigis_deliveries.views.user.activities.MenuPrincipal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumenRegistroActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Replaced with a new adapter on every refresh instead of being notified of changes.
	 */
	CodigoAdapter mAdapter;
	private ListView listView;
	/**
	 * Labels read so far, in reading order. It starts as the intent's list plus the stored copy,
	 * and options 1 and 3 replace it with an empty list.
	 */
	private ArrayList<String> resultados;
	private EditText input;
	private String estado_pedido;
	private String codigo;
	private String barcode_sucursal;
	private String barcode_operacion;
	/**
	 * Created only when registering in trip-creation mode; the trip request callbacks dismiss it.
	 */
	private ProgressDialog pd = null;
	/**
	 * Assigned in onCreate from the "user_session" preferences and shared by every read, delete
	 * and send step.
	 */
	private static SharedPreferences pref;

	private String estado;
	private String hora_inicio_escaneo;
	/**
	 * Survey id sent with the batch; registrar resets it to -1 and a completed survey sets the
	 * real id.
	 */
	private int idEncuestaCB;
	/**
	 * Base64 JPEG of the signature, or "" when no signature was taken.
	 */
	private String img64Signature;
	/**
	 * Sent as "modo"; the toast text treats 0 as a trip and any other value as a route.
	 */
	private int opcionCC ;
	private String viaje_ruta;
	/**
	 * Number of expected labels in load-control mode. While it is above zero the counter also
	 * shows the total.
	 */
	private int etiquetasControlCarga;


    boolean crearViaje;
    private String crear_viaje_dominio;
    private int crear_viaje_deposito;
    private String crear_viaje_tipo_operacion;
    /**
     * Regex that typed and scanned labels must match; an empty string turns the check off.
     */
    private String validar_regex;
    /**
     * Survey answers as objects with IdEncuestaPregunta and DescripcionRespuesta, sent as
     * "respuestas".
     */
    private JSONArray jsonArrayResp;
    /**
     * Working mode: 1 checks a load against a trip or route, 3 changes an order's state on each
     * read, and any other value collects labels for a batch registration.
     */
    private int CB_opcion;
    /**
     * When true, every accepted read is also checked against the server through BuscarEtiquetaReq.
     */
    boolean requiere_lectura_online;
    /**
     * Last survey result. dispatchTakeSignatureIntent also reads it to show the answers on the
     * signature screen.
     */
    Parada.ParadaEncuestaSolucion sol;

    /**
     * When false, a label that is already in `resultados` is rejected with the duplicate sound.
     */
    private boolean _permite_repetidos_CB = false;
    private Button codigo_registro_btn;
    Activity activity;

	// Views de Animacion
    private View mLoadingForm;
    private View mContentForm;

    /**
     * Started with request code 0; the scanner returns the label in the "SCAN_RESULT" extra.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	 
    /**
     * Result codes returned by the signature screen: continue sends the batch, repeat asks for the
     * signature again.
     */
    private static final int CODE_CONTINUE = 100;
    private static final int CODE_REPEAT = 200;
     
    /**
     * Request codes for the survey and signature screens, handled in onActivityResult.
     */
    private static final int REQ_ENCUESTA = 211;
    private static final int REQ_TAKE_SIGNATURE = 212;
    /**
     * Extra key under which the signature screen returns the path of the image file.
     */
    private static final String PATH_SIGNATURE = "PATH_FIRMA";

    /**
     * Expected labels from the server, without the title entry. Reads are matched against it by
     * substring.
     */
    List<String> controlCargalista = new ArrayList<String>();
    HashSet<String> noDupSet = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the list and preferences must be loaded before the mode blocks below
		// replace `resultados`, and the final refresh needs the list view found here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resumen_registro);
		activity = this;

        mLoadingForm = findViewById(R.id.resumen_registro_loading_form);
        mContentForm = findViewById(R.id.resumen_registro_principal);

        codigo_registro_btn = (Button) this.findViewById(R.id.codigo_registro_btn);

		Bundle extras = getIntent().getExtras();
		listView = (ListView)findViewById(R.id.list_resumen);
		// Labels passed by the caller; the stored copy below is appended to them, so reads made
		// before a restart reappear.
		resultados = getIntent().getStringArrayListExtra("resultados");
		pref = getSharedPreferences("user_session", MODE_PRIVATE);
		// Defaults to "[]" when nothing is stored. The stored value is written elsewhere with
		// `resultados.toString()`.
		String json_etiquetas = pref.getString("etiquetas", "[]");
		if (!json_etiquetas.isEmpty()){
			try {
				JSONArray etiquetas = new JSONArray(json_etiquetas);
				for (int i = 0; i <etiquetas.length(); i++) {
					resultados.add(etiquetas.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		assert extras != null;
		crearViaje = extras.getBoolean("crearViaje", false);
		requiere_lectura_online = extras.getBoolean("requiere_lectura_online", false);
		CB_opcion = extras.getInt("_barcode_option_selected", 0);
        // Both settings come from preferences, not from the intent, so they apply to every mode.
        _permite_repetidos_CB = pref.getBoolean("PermiteRepetidosCB",false);
        validar_regex = pref.getString("validacion_regex_codigo","");



        // Trip-creation mode needs only the new trip's data. The other modes need the branch,
        // route, operation and states used by later requests.
        if (crearViaje) {
            crear_viaje_dominio = extras.getString("crear_viaje_dominio");
            crear_viaje_deposito = extras.getInt("crear_viaje_deposito");
            crear_viaje_tipo_operacion = extras.getString("crear_viaje_tipo_operacion");
        }else{
            barcode_sucursal = extras.getString("sucursal");
            viaje_ruta = extras.getString("viaje_ruta");
            opcionCC = extras.getInt("opcionCC");
            barcode_operacion = extras.getString("operacion");
            estado = extras.getString("estado");
            estado_pedido = extras.getString("estado_pedido");
		}
		// Both values are read in every mode and sent with the batch in registrarLoteEtiquetas.
		codigo = extras.getString("codigo");
		hora_inicio_escaneo = extras.getString("hora_inicio_escaneo");


        // Control de carga
        if (CB_opcion == 1) {

            // Stays disabled until the server returns at least one expected label, so a load
            // cannot be closed against an empty list.
            codigo_registro_btn.setEnabled(false);
            // Discards the labels restored above, so a load check always starts from zero reads.
            resultados = new ArrayList<String>();
            JSONObject json_params = new JSONObject();
            try {
                json_params.put("viaje", viaje_ruta);
                json_params.put("modo", opcionCC);
            } catch (Exception ignored) {
            }
            controlCargalista = new ArrayList<String>();
            mostrarCargando(true,"Obteniendo items");
            // The reply is read as d.first (status) and d.second (array). The array's first entry
            // is a title and the rest are expected labels.
            JSONReq jsonreq = new JSONReq(RequestUtils.makeUrl("obtenerListadoEtiquetaViaje"), json_params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                mostrarCargando(false,"Obteniendo items");
                                JSONObject resArray = response.getJSONObject("d");
                                boolean responseOk = resArray.optBoolean("first");
                                JSONArray array = resArray.optJSONArray("second");

                                // The condition reduces to `responseOk || array == null`, because
                                // a JSONArray never equals a String. A failed status with an array
                                // shows the array's first entry as the error message.
                                if (!(!responseOk && !(array == null || array.equals("")))) {
                                    // Reached only with a failed status and no array, which is
                                    // reported as a trip or route whose state does not allow load
                                    // control.
                                    if (!responseOk) {
                                        String s = opcionCC == 0 ? "del Viaje" : "de la Ruta";
                                        Toast.makeText(getApplicationContext(),

                                                "El estado " + s + " no permite control de carga", Toast.LENGTH_LONG).show();
                                    } else {

                                        if (array != null) {
                                            // Example: ["Trip 12","A1","A2"] shows "Trip 12" as
                                            // the title and stores [A1, A2], so the counter reads
                                            // "Lecturas: 0 | Total: 2".
                                            String title = array.getString(0);
                                            TextView control_number = (TextView) findViewById(R.id.textview_control_number);
                                            control_number.setVisibility(View.VISIBLE);
                                            control_number.setText(title);

                                            // Starts at 1 to skip the title entry.
                                            for (int i = 1; i < array.length(); i++) {
                                                controlCargalista.add(array.getString(i));
                                            }
                                        }

                                        etiquetasControlCarga = controlCargalista.size();

                                        if (etiquetasControlCarga == 0) {
                                            Toast.makeText(getApplicationContext(),

                                                    "No posee etiquetas en el viaje / ruta", Toast.LENGTH_LONG).show();
                                        } else {
                                            codigo_registro_btn.setEnabled(true);
                                            llenarTablaYActualizar();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),

                                            array.getString(0), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                mostrarCargando(false,"Obteniendo items");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mostrarCargando(false,"Obteniendo items");
                    // Toast text falls back to the bare prefix when Volley gives no message.
                    Toast.makeText(getApplicationContext(), "Error en el servidor servidor \n" + (error.getMessage() != null ? error.getMessage() : ""), Toast.LENGTH_LONG).show();
                }
            });
            // Asynchronous; the refresh at the end of onCreate runs before this answer arrives,
            // with an empty list.
            RequestManager.getInstance().queue().add(jsonreq);
        }

        // Order-state mode sends each read at once in cambiarEstadoPedido, so there is no batch to
        // register and the button is hidden.
        if (CB_opcion == 3) {
            codigo_registro_btn.setVisibility(View.GONE);
            resultados = new ArrayList<String>();
        }
        llenarTablaYActualizar();
	}

	/**
	 * Rebuilds the counter and the adapter from `resultados`; it does nothing while the list is
	 * null.
	 */
	public void llenarTablaYActualizar(){
        if (resultados != null) {
            TextView contador = (TextView)findViewById(R.id.textview_resumen_contador);

            // Appends the expected total only in load-control mode with a non-empty expected list,
            // e.g. "Lecturas: 3 | Total: 10".
            String cont = (etiquetasControlCarga>0)? " | Total: " +etiquetasControlCarga : "";

            contador.setText("Lecturas: " + resultados.size() + cont);
            // With repeats allowed the adapter also gets the distinct labels in first-seen order,
            // e.g. [A, B, A] gives [A, B].
            if (_permite_repetidos_CB) {
                LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
                linkedHashSet.addAll(resultados);
                ArrayList<String> resultados2 = new ArrayList<String>();
                resultados2.addAll( linkedHashSet );
                mAdapter = new CodigoAdapter(this,resultados,resultados2);
            }else {
                mAdapter = new CodigoAdapter(this,resultados);
            }
            listView.setAdapter(mAdapter);
        }

	}
	/**
	 * Handler of the register button. Load control closes the check; the other modes may run a
	 * survey and a signature screen before posting the batch.
	 */
	public void registrar(View v) {

        // An empty list is blocked unless UNIApp.isVacioCB() is true, in which case an empty batch
        // may be sent.
        if (UNIApp.isVacioCB() == false && resultados.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "No hay etiquetas para registrar", Toast.LENGTH_SHORT).show();
        } else if(CB_opcion == 1  ){
            registrarControlCargas();
        } else {

            // Clears the previous attempt's survey answers and signature, so a new attempt does
            // not resend them.
            idEncuestaCB = -1;
            jsonArrayResp = new JSONArray();
            img64Signature = "";

			 // Order is survey, then signature, then send; each later step continues from
			 // onActivityResult when the previous screen returns.
			 if(UNIApp.idEncuesta > 0){
                Intent i = new Intent(this, EncuestaCambioEstado.class);
                i.putExtra("Encuesta", UNIApp.getEncuestaCB());
                i.putExtra("NPregunta", 1);
                startActivityForResult(i, REQ_ENCUESTA);
            } else if(UNIApp.isFirmaCB()) {
                dispatchTakeSignatureIntent();
            }  else {
                registrarLoteEtiquetas();
            }
		}
	}
	/**
	 * Also called after each accepted scan and after a failed online lookup, so scanning repeats
	 * until the scanner is cancelled.
	 */
	public void escanearYAgregar(View v) {
		Intent next = new Intent(ACTION_SCAN);
		startActivityForResult(next, 0);
	}
	/**
	 * The Add button and the Enter key run the same checks: duplicate first, then the regex, then
	 * registrarCodigoBarra.
	 */
	public void introducirCodigo(View v) {
	    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle("Introducir codigo");

	    // Set an EditText view to get user input 
	    input = new EditText(this);
        input.setSingleLine();
	    alert.setView(input);

	    alert.setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {

            // The duplicate check applies only when repeats are not allowed and the input is not
            // empty; the dialog reopens so the user can type again.
            if (!_permite_repetidos_CB && !input.getText().toString().equals("") && resultados.contains(input.getText().toString())) {
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_duplicada);
                ejectuar_sonido(mediaPlayer);
                Toast.makeText(getApplicationContext(), "La etiqueta ya fue escaneada",
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                introducirCodigo(null);
            } else if (!input.getText().toString().equals("") && !validar_regex.equals("") && !UI.validarRegex(input.getText().toString(), validar_regex)) {
                Toast.makeText(getApplicationContext(), "Validacion incorrecta",
                        Toast.LENGTH_SHORT).show();
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_error);
                ejectuar_sonido(mediaPlayer);
                if (CB_opcion != 3) {
                    introducirCodigo(null);
                }
                dialog.dismiss();
                introducirCodigo(null);
            } else {
                // Empty input just closes the dialog without adding anything.
                if (!input.getText().toString().equals("")) {

                    // For modes other than 3, registrarCodigoBarra saves the list and opens a new
                    // dialog itself, so typing can go on label after label.
                    registrarCodigoBarra(input);

                    dialog.dismiss();
            }
        }
	    }
	});

	alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {
	    // Canceled.
	    dialog.dismiss();
	  }
	});
    // Returns true only when Enter passed both checks, so the key is consumed then and otherwise
    // goes on to normal handling.
    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean res = false;
            if(keyCode == KeyEvent.KEYCODE_ENTER){

                if (!_permite_repetidos_CB && !input.getText().toString().equals("") && resultados.contains(input.getText().toString())) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_duplicada);
                    ejectuar_sonido(mediaPlayer);
                    Toast.makeText(getApplicationContext(), "La etiqueta ya fue escaneada",
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    introducirCodigo(null);
                } else if (!input.getText().toString().equals("") && !validar_regex.equals("") && !UI.validarRegex(input.getText().toString(), validar_regex)) {
                    Toast.makeText(getApplicationContext(), "Validacion incorrecta",
                            Toast.LENGTH_SHORT).show();
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_error);
                    ejectuar_sonido(mediaPlayer);
                    if (CB_opcion != 3 ) {
                        introducirCodigo(null);
                    }
                    dialog.dismiss();
                    introducirCodigo(null);
                } else {
                    res = true;
                    if (!input.getText().toString().equals("")) {
                        registrarCodigoBarra(input);
                        dialog.dismiss();
                    }
                }
            }

            return res;
        }
    });
	alert.show();
	}

    /**
     * Feedback follows the ringer mode: silent and vibrate modes vibrate for 500 ms, normal mode
     * plays the given clip, and other modes do nothing.
     */
    private void ejectuar_sonido(MediaPlayer mediaPlayer) {
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Without either system service no feedback is given at all.
        if (v == null || am == null) return;

        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                v.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                v.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // MediaPlayer.create returns null when the clip cannot be prepared; the default
                // ringtone is played instead.
                if (mediaPlayer == null) {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                }else {
                    mediaPlayer.start();
                }
                break;
        }

    }

    /**
     * Routes a typed label: load control matches it against the expected list, option 3 changes
     * the order's state, and any other mode goes through validarEtiqueta.
     */
    private void registrarCodigoBarra(EditText input) {
        if (CB_opcion == 1  && !viaje_ruta.isEmpty()){
            validarEtiquetaViaje(input.getText().toString());
        } else if (CB_opcion == 3 ){
            cambiarEstadoPedido(input.getText().toString());
        } else {
            validarEtiqueta(input.getText().toString());
        }
        // Option 3 is skipped because its request is asynchronous and adds the label only when the
        // server accepts it.
        if (CB_opcion != 3){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("etiquetas", resultados.toString());
            editor.commit();


            introducirCodigo(null);
        }
    }

    /**
     * Same as the two-argument overload with a fixed "Registrando" status text.
     */
    private void mostrarCargando(boolean mostrar) {
        TextView progressTextView = (TextView) findViewById(R.id.paradas_status_message);
        progressTextView.setText("Registrando");
        UI.mostrarCargando(mostrar, this, mLoadingForm, mContentForm);
    }


    private void mostrarCargando(boolean mostrar,String textoStatus) {
        TextView progressTextView = (TextView) findViewById(R.id.paradas_status_message);
        progressTextView.setText(textoStatus);
        UI.mostrarCargando(mostrar, this, mLoadingForm, mContentForm);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 is the external scanner started by escanearYAgregar.
		if(requestCode == 0){
			if (resultCode == RESULT_OK) {
				String etiqueta = data.getStringExtra("SCAN_RESULT");

                // The duplicate check runs first in every mode. Load control (with a route) and
                // option 3 return before the regex check, so only the default branch is validated
                // against validar_regex.
                if (!_permite_repetidos_CB && !etiqueta.equals("") && resultados.contains(etiqueta)) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_duplicada);
                    ejectuar_sonido(mediaPlayer);
                    Toast.makeText(getApplicationContext(), "La etiqueta ya fue escaneada", Toast.LENGTH_SHORT).show();
                } else if (CB_opcion == 1  && !viaje_ruta.isEmpty()){
                    validarEtiquetaViaje(etiqueta);
                } else if (CB_opcion == 3 ){
                    cambiarEstadoPedido(etiqueta);
                } else if (!etiqueta.equals("") && !validar_regex.equals("") && !UI.validarRegex(etiqueta, validar_regex)) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_error);
                    ejectuar_sonido(mediaPlayer);
                    Toast.makeText(getApplicationContext(), "ValidaciÃ³n erronea", Toast.LENGTH_SHORT).show();
                }  else {
                    // Even in the default branch a non-empty route makes the read match the
                    // expected list instead of validarEtiqueta.
                    if (viaje_ruta != null && !viaje_ruta.isEmpty()) {
                        validarEtiquetaViaje(etiqueta);
                    } else {
                        validarEtiqueta(etiqueta);
                    }
                    // The scanner reopens only after a read reaches this branch; duplicates, regex
                    // failures and the option 1 and 3 branches end the scanning loop.
                    escanearYAgregar(null);
                }

				// Handle successful scan
			} 
		}

    // A cancelled survey returns without RESULT_OK, so nothing is sent.
    if(requestCode == REQ_ENCUESTA){
        if (resultCode == RESULT_OK) {
            sol = (Parada.ParadaEncuestaSolucion)data.getSerializableExtra("EncuestaSolucion");
            idEncuestaCB = sol.IdEncuesta;

            // Each answer becomes one JSON object in jsonArrayResp, sent later as "respuestas".
            for(Parada.ParadaEncuestaRespuesta respu : sol.Respuestas){

                JSONObject j_resp = new JSONObject();

                try {
                    j_resp.put("IdEncuestaPregunta", respu.IdPregunta);
                    j_resp.put("DescripcionRespuesta", respu.Respuesta);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonArrayResp.put(j_resp);
		        }

                // Continues the chain started in registrar: signature next if required, otherwise
                // send.
                if(UNIApp.isFirmaCB()) {
                    dispatchTakeSignatureIntent();
                }  else {
                    registrarLoteEtiquetas();
                }
            }

        }

    // Any result code other than the two handled below leaves the batch unsent.
    if(requestCode == REQ_TAKE_SIGNATURE){

            if (resultCode == CODE_CONTINUE) {
                String signature_path = data.getStringExtra(PATH_SIGNATURE);

                if (signature_path != null) {
                    // Re-encodes the saved image as JPEG at quality 100; Base64.DEFAULT inserts
                    // line breaks into the encoded string.
                    final Bitmap bm = BitmapFactory.decodeFile(signature_path);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    img64Signature = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                }

                // A missing path still sends the batch, with the empty signature set in registrar.
                registrarLoteEtiquetas();
            }

            if (resultCode == CODE_REPEAT) {
                Toast.makeText(getApplicationContext(), "La firma no puede ser vacia", Toast.LENGTH_SHORT).show();
                // The signature screen reports an empty signature with CODE_REPEAT, so it is
                // reopened until the user signs or leaves.
                dispatchTakeSignatureIntent();
            }

        }

    }

	/**
	 * Adds and stores the label before any online check, so the label stays in the list even when
	 * the server then reports it as missing.
	 */
	private void validarEtiqueta(String etiqueta) {

		resultados.add(etiqueta);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("etiquetas", resultados.toString());
		editor.commit();
		if (requiere_lectura_online){
			Toast.makeText(getApplicationContext(), "Buscando etiqueta, espere por favor.", Toast.LENGTH_SHORT).show();
			JSONObject json_params = new JSONObject();
			try {
				JSONArray etiquetas = new JSONArray(resultados);
				// Null branch and operation become "" so the request always carries both keys.
				if (barcode_sucursal == null) {
					barcode_sucursal = "";
				}

				if (barcode_operacion == null) {
					barcode_operacion = "";
				}

				json_params.put("etiqueta", etiqueta);
				json_params.put("sucursal", barcode_sucursal);
				json_params.put("operacion", barcode_operacion);
				json_params.put("action",1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sound, message and table refresh for the online case happen in BuscarEtiquetaReq's
			// callbacks.
			BuscarEtiquetaReq buscar = new BuscarEtiquetaReq(json_params);
			buscar.setShouldCache(false);
			RequestManager.getInstance().queue().add(buscar);
		}else{
			// Offline mode accepts the label at once.
			MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lectura_correcta);
			ejectuar_sonido(mediaPlayer);
			llenarTablaYActualizar();
		}

	}

	/**
	 * Accepts a read when it contains any expected label as a substring, e.g. read "XA12Z" matches
	 * expected "A12". With an empty expected list every read is rejected.
	 */
	private void validarEtiquetaViaje(String etiqueta)  {

        boolean found = false;
        for(String e : controlCargalista){
            if (etiqueta.contains(e)) {
                found = true;
                break;
            }

        }

        if (!found) {
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(),
                    R.raw.lectura_error);
            ejectuar_sonido(mediaPlayer);

            Toast.makeText(getApplicationContext(), "La etiqueta ingresada no coincide con el viaje / ruta",
                    Toast.LENGTH_SHORT).show();

        }else{
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("etiquetas", resultados.toString());
            editor.commit();
            // Only matched reads are appended; a rejected read leaves the list and the stored copy
            // untouched.
            resultados.add(etiqueta);
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(),
                    R.raw.lectura_correcta);
            ejectuar_sonido(mediaPlayer);
            llenarTablaYActualizar();
        }



    }

	/**
	 * Handles the delete button inside a list row: the row's position is taken from the button's
	 * parent view, and the entry is removed after confirmation.
	 */
	@Override
	public void onClick(View v) {
		final int position = listView.getPositionForView((View) v.getParent());
		new AlertDialog.Builder(this)
				.setTitle("?Desea Borrar la entrada?")
				.setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = resultados.get(position);
						// Removes by position, so with repeated labels only the tapped occurrence
						// goes away.
						resultados.remove(position);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("etiquetas", resultados.toString());
						editor.commit();
						llenarTablaYActualizar();
					}
				})
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	private class BuscarEtiquetaReq extends JSONReq {

		/**
		 * POSTs the label, branch, operation and action 1 to "existeEtiqueta"; the reply's d is a
		 * count of matching labels.
		 */
		private BuscarEtiquetaReq(JSONObject jsonRequest) {
			super(Request.Method.POST,RequestUtils.makeUrl("existeEtiqueta"), jsonRequest,
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject res) {
					try {
                        int cantidad = res.getInt("d");

                        // A count of zero plays the error sound, but the label that
                        // validarEtiqueta added stays in the list.
                        if(cantidad==0){
                            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.lectura_error);
                            ejectuar_sonido(mediaPlayer);
                            Toast.makeText(getApplicationContext(), "Etiqueta inexistente.", Toast.LENGTH_SHORT).show();
                        }else {
                            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.lectura_correcta);
                            ejectuar_sonido(mediaPlayer);
                        }
                        // Refreshes in both cases so the counter includes the new read.
                        llenarTablaYActualizar();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					// No network response means the request never got an HTTP answer: timeouts get
					// a fixed message, other failures show Volley's message.
					if (err.networkResponse == null) {
						if (err.getClass().equals(TimeoutError.class)) {
							Toast.makeText(getApplicationContext(),
								"Sin conexiÃ³n - Intente mÃ¡s tarde.",
								Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
								err.getMessage(),
								Toast.LENGTH_SHORT).show();
						}
					} else {
						String err_msg = "Error en el Servidor ";
						if (err.getMessage() != null) {
							err_msg += err.getMessage();
						}
						Toast.makeText(getApplicationContext(),
							err_msg, Toast.LENGTH_SHORT)
							.show();
					}
                    // After any failure the scanner is reopened so reading can go on.
                    escanearYAgregar(null);
				}
			});
		}
	}

	/**
	 * When d.first is true, the toast counts the labels
	 * before the list and the stored copy are cleared, so a restart does not reload sent labels. A
	 * missing d.second throws before anything is cleared.
	 */
	private class RegistrarEtiquetasReq extends JSONReq {

		/**
		 * The endpoint name comes from RequestUtils.nombreMetodoRegEtiq(). The reply must hold
		 * d.first and d.second; anything else ends in the catch below with the list kept.
		 */
		private RegistrarEtiquetasReq(JSONObject jsonRequest) {
			super(Request.Method.POST,RequestUtils.makeUrl(RequestUtils.nombreMetodoRegEtiq()), jsonRequest,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject res) {
                            String no_encontrados = "";
                            try {
								List<String> l = new ArrayList<String>();
								JSONObject resArray = res.getJSONObject("d");
                                JSONArray array = resArray.getJSONArray("second");
								if ( resArray.getBoolean("first")) {

                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            no_encontrados += "\n- " + array.getString(i);
                                            l.add(array.getString(i));
                                        }
                                    }
									mostrarCargando(false);
									Toast.makeText(getApplicationContext(), "Se han enviado "
											+resultados.size()+
											" c?digos al servidor", Toast.LENGTH_LONG).show();
									resultados.clear();
									pref.edit().remove("etiquetas").commit();
									llenarTablaYActualizar();
								} else {
                                    mostrarCargando(false);
                                    Toast.makeText(getApplicationContext(), "Ha ocurrido un error, revise los parÃ¡metros", Toast.LENGTH_SHORT).show();
								}

							} catch (Exception e) {
                                // Parse failures only hide the loading view; the list is kept for
                                // a retry.
                                e.printStackTrace();
                                mostrarCargando(false);
                            }
                        }

					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					// On a network or server error the list is kept as well, so the same batch can
					// be sent again.
					if (err.networkResponse == null) {
						if (err.getClass().equals(TimeoutError.class)) {
							Toast.makeText(getApplicationContext(),
								"Sin conexiÃ³n - Intente mÃ¡s tarde.",
								Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
								"No se pudo conectar con el servidor - Intente mÃ¡s tarde.",
								Toast.LENGTH_SHORT).show();
						}
					} else {
						String err_msg = "Error en el Servidor ";
						if (err.getMessage() != null) {
							err_msg += err.getMessage();
						}
						Toast.makeText(getApplicationContext(),
							err_msg, Toast.LENGTH_SHORT)
							.show();
					}
                    mostrarCargando(false);
                }
			});
		}
	}

	/**
	 * Crea el viaje desde la aplicación y, con el ID obtenido,
	 * agrega las etiquetas mediante AgregarEtiquetasReq.
	 */
	private class CrearViajeReq extends JSONReq{

		/**
		 * POSTs the new trip's domain, departure depot and operation type to "crearViajeMobile",
		 * then chains AgregarEtiquetasReq with the returned trip id.
		 */
		public CrearViajeReq(JSONObject jsonRequest) {
			super(Request.Method.POST,RequestUtils.makeUrl("crearViajeMobile"), jsonRequest,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject d) {
                    RequestUtils.check_response(d);
                        JSONObject json_params = new JSONObject();
                    try {
                        JSONObject dd = d.optJSONObject("d");
                        // A reply without data (an expired session) creates no trip to label.
                        if (dd == null) {
                            pd.dismiss();
                            return;
                        }
                        boolean hasError = dd.optBoolean("HasError");

                        // A server-side error sends the user back to the main menu and clears the
                        // task's activity stack.
                        if(hasError){
                            String msj = dd.optString("ErrorMessage");
                            Toast.makeText(getApplicationContext(), "Ha ocurrido un error. " +msj, Toast.LENGTH_SHORT).show();
                            Intent i = new Intent(activity, MenuPrincipal.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(i);
                            pd.dismiss();
                            return;
                        }else{
                            JSONObject response;
                            // The new trip's id is read from d.entity.IdViaje; optLong gives 0
                            // when the key is missing.
                            response = dd.optJSONObject("entity");
                            // Every label in the list is attached to the new trip.
                            JSONArray etiquetas= new JSONArray(resultados);
                            json_params.put("IdViaje", response.optLong("IdViaje"));
                            json_params.put("etiquetas", etiquetas);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The label request is queued only after the trip request succeeds, because it
					// needs the id returned here.
					AgregarEtiquetasReq req = new AgregarEtiquetasReq(json_params);
					req.setShouldCache(false);
					RequestManager.getInstance().queue().add(req);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					// Without a network response only timeouts produce a message.
					if (err.networkResponse == null) {
						if (err.getClass().equals(TimeoutError.class)) {
							Toast.makeText(getApplicationContext(),
									"Sin conexiÃ³n - Intente mÃ¡s tarde.",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						String err_msg = err.networkResponse.toString();
						if (err.getMessage() != null) {
							err_msg += err.getMessage();
						}
						Toast.makeText(getApplicationContext(),
								err_msg, Toast.LENGTH_SHORT)
								.show();
					}
					// The progress dialog is closed on every error path, because it was shown as
					// not cancelable.
					pd.dismiss();
				}
			});
		}
	}

	/**
	 * Representa la llamada al servicio que se encarga de agregar las etiquetas
	 * del viaje cuyo ID se obtuvo luego de utilizar el servicio crearViajeMobile.
	 */
    private class AgregarEtiquetasReq extends JSONReq{

        /**
         * POSTs the trip id and labels to "agregarEtiquetasViaje"; d is expected to be a boolean.
         */
        public AgregarEtiquetasReq(JSONObject jsonRequest) {
            super(Request.Method.POST,RequestUtils.makeUrl("agregarEtiquetasViaje"), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                         public void onResponse(JSONObject d) {
                            RequestUtils.check_response(d);
                            boolean response = false;
                             try {
								 response = d.getBoolean("d");
							 } catch (JSONException e) {
								 e.printStackTrace();
							 }
                            // A false or unreadable d still returns to the main menu with a
                            // cleared stack, only with an error toast instead of "Viaje Creado".
                            if (response){
                                Toast.makeText(getApplicationContext(), "Viaje Creado", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(activity, MenuPrincipal.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(i);

                            }else{
                                Toast.makeText(getApplicationContext(), "Ha ocurrido un error, revise los par?metros", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(activity, MenuPrincipal.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(i);
                            }
                            pd.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    if (err.networkResponse == null) {
                        if (err.getClass().equals(TimeoutError.class)) {
                            Toast.makeText(getApplicationContext(),
                                    "Sin conexiÃ³n - Intente mÃ¡s tarde.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String err_msg = "Error en el Servidor ";
                        if (err.getMessage() != null) {
                            err_msg += err.getMessage();
                        }
                        Toast.makeText(getApplicationContext(),
                                err_msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                    pd.dismiss();
                }
            });
        }
    }

	/**
	 * Builds a mail body from `resultados` and the mail settings in preferences and sends it in
	 * the background. `before` lists all labels; otherwise `resultado` chooses between a result
	 * list, with labels found in no_encontrados marked in red, and an error text.
	 */
	private void send_mail(boolean before,boolean resultado,List<String> no_encontrados)  {
		try {
			String mail = pref.getString("bar_code_email", "");
			String user = pref.getString("bar_code_email_user", "");
			String pass = pref.getString("bar_code_email_pass", "");
			String host = pref.getString("bar_code_email_host", "");
			String smtp = pref.getString("bar_code_email_smtp", "");
			// Content type defaults to "text/html", which switches line breaks, bold and red marks
			// to HTML tags below.
			String ct = pref.getString("bar_code_email_CT", "text/html");
			String cr = System.getProperty("line.separator");
			String b1 = "";
			String b2 = "";
			String f1 = "";
			String f2 = "";
			if (ct.equals("text/html")) {
				cr = "</br>";
				b1 = "<b>";
				b2 = "</b>";
				f1 = "<FONT COLOR=\"red\">";
				f2 = "</FONT>";
			}
			// Nothing is sent unless the user, password and recipient are all set.
			if(!user.equals("") && !pass.equals("") && !mail.equals("")){
				StringBuilder enviar_const = new StringBuilder();
				if (before){
					enviar_const = new StringBuilder("Se han enviado los siguientes cÃ³digos: " + cr + cr);
					for (String s : resultados) {
						enviar_const.append(s + cr);
					}}
				else if (resultado) {
					enviar_const = new StringBuilder("Resultados del ingreso de items: "+cr+cr);
					for (String s : resultados) {
						boolean enc = false;
						for (String s2:no_encontrados){
							if (s.equals(s2))
								enc = true;
						}
						if (enc) {
							enviar_const.append(f1 + s + f2 + cr);
						}else {
							enviar_const.append(s + cr);
						}}
				}else {
					enviar_const.append(b1).append("Error en el registro de etiquetas").append(b2).append(cr);
					enviar_const.append("Usted intento ingresar las siguientes etiquetas:").append(cr);
					for (String s : resultados) {
						enviar_const.append(s).append(cr);
					}}
				final String enviar = enviar_const.toString();
				final MailSender sender = new MailSender(user, pass, host, smtp);
				// Sending runs on a background thread; any failure there is only logged.
				new AsyncTask<Void, Void, Void>() {
					@Override
					public Void doInBackground(Void... arg) {
						try {
							sender.sendMail("Registro items Unigis", enviar, user, mail,ct);
						} catch (Exception e) {
							Log.e("SendMail", e.getMessage(), e);
						}
						return null;
					}
				}.execute();
			}

		} catch (Exception e) {
			Log.e("SendMail", e.getMessage(), e);
		}
	}

	/**
	 * Delete-all and share are always shown; the missing-labels and revert-state items appear only
	 * in load-control mode.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		MenuItem eliminarItem = menu.findItem(R.id.eliminar_todos_items);
		eliminarItem.setVisible(true);

        if(CB_opcion == 1){
            MenuItem verCambiosPendientes = menu.findItem(R.id.cambios_pendientes);
            verCambiosPendientes.setTitle("Etiquetas faltantes");
            verCambiosPendientes.setVisible(true);

            MenuItem action_cc_volver_estado_inicial = menu.findItem(R.id.action_cc_volver_estado_inicial);
            action_cc_volver_estado_inicial.setVisible(true);
        }

		MenuItem compartir = menu.findItem(R.id.share_items);
		compartir.setVisible(true);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// The checks below are separate ifs, so after handling an item the call still reaches
		// MenuHelper.handleOnItemSelected, whose result is returned.
		if (item.getItemId() == R.id.eliminar_todos_items) {
			resultados.clear();
			pref.edit().remove("etiquetas").commit();
			llenarTablaYActualizar();

		}
		if (item.getItemId() == R.id.share_items) {
			// Builds plain text with one label per line, addressed to the mail set in
			// "bar_code_email".
			String enviar = "";
			for(String s : resultados){
				enviar += s+"\n";
			}

			String shareAccount 	= pref.getString("bar_code_email","");
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = enviar;
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{shareAccount});
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Unigis");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
        // Lists expected labels that no read contains, e.g. expected [A1, A2] and reads ["xA1"]
        // give [A2]; both lists go to ListadoResultadosRegistro.
        if (item.getItemId() == R.id.cambios_pendientes) {
            ArrayList<String> wrongs = new ArrayList<String>();

            for (String e : controlCargalista) {
                boolean ok = false;

                for (String r : resultados) {
                    if (r.contains(e)) {
                        ok = true;
                    }
                }

                if (!ok) {
                    wrongs.add(e);
                }
            }
            Intent i = new Intent(this, ListadoResultadosRegistro.class);
            i.putStringArrayListExtra("registros",(ArrayList<String>)controlCargalista );
            i.putStringArrayListExtra("registrosWrong",wrongs );
            startActivity(i);
        }

        // Asks the server to move the trip back to the state stored as "IdEstadoOrigen".
        if (item.getItemId() == R.id.action_cc_volver_estado_inicial) {
            mostrarCargando(true);

            int idEstadoOrigen = pref.getInt("IdEstadoOrigen", 0);
            JSONObject json_params = new JSONObject();
            try {
                json_params.put("IdViaje", viaje_ruta);
                json_params.put("IdEstado", idEstadoOrigen);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing origin state (0) stops here and returns false without reaching MenuHelper.
            if (idEstadoOrigen==0){
                mostrarCargando(false);
                return false;
            }

            JSONReq jsonreq = new JSONReq(RequestUtils.makeUrl("cambiarEstadoViaje"), json_params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean responseOk = response.getBoolean("d");
                                if (responseOk) {
                                    Toast.makeText(getApplicationContext(), "Cambio OK", Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getApplicationContext(), "Operacion no concretada", Toast.LENGTH_SHORT).show();
                                }
                                mostrarCargando(false);
                                // The activity closes after any readable answer, whether or not
                                // the change was made.
                                finish();
                            }catch (JSONException e) {
                                e.printStackTrace();
                                mostrarCargando(false);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error only the loading view is hidden and the activity stays
                    // open.
                    mostrarCargando(false);

                }
            });
            RequestManager.getInstance().queue().add(jsonreq);
        }
		return MenuHelper.handleOnItemSelected(item,this);
	}

	/**
	 * Sends the batch. Trip-creation mode starts the CrearViajeReq and AgregarEtiquetasReq chain;
	 * the other modes post all labels at once with the scan times, survey and signature.
	 */
	private void registrarLoteEtiquetas() {
			mostrarCargando(true);
			if (crearViaje) {
				// Not cancelable, so the user waits until one of the trip callbacks dismisses it.
				pd = ProgressDialog.show(this, "Procesando", "Creando Viaje...", true, false);
				if (resultados != null) {
					JSONObject json_params = new JSONObject();
					try {
						json_params.put("Dominio", crear_viaje_dominio);
						json_params.put("IdDepositoSalida", crear_viaje_deposito);
						json_params.put("TipoOperacion", crear_viaje_tipo_operacion);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CrearViajeReq req = new CrearViajeReq(json_params);
					req.setShouldCache(false);
					// 15-second timeout with Volley's default retry count and backoff.
					req.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
					req.setShouldCache(false);
					RequestManager.getInstance().queue().add(req);
				}
				// The overlay is hidden right away because the progress dialog shows progress for
				// trip creation.
				mostrarCargando(false);
			} else {
					if (resultados != null) {
						JSONObject json_params = new JSONObject();
						JSONArray etiquetas = new JSONArray(resultados);
						if (barcode_sucursal == null) {
							barcode_sucursal = "";
						}

						if (barcode_operacion == null) {
							barcode_operacion = "";
						}

						if (estado == null) {
							estado = "";
						}

						if (codigo == null) {
							codigo = "";
						}

						// End time is now in UTC; string concatenation uses DateTime's ISO-8601
						// form.
						DateTime now = DateTime.now(DateTimeZone.UTC);
						String hora_fin_escaneo = now + "";
						try {

							json_params.put("codigo", codigo);
							json_params.put("horaInicioEscaneo", hora_inicio_escaneo);
							json_params.put("horaFinEscaneo", hora_fin_escaneo);

							json_params.put("etiquetas", etiquetas);
							json_params.put("estado", estado);
							json_params.put("sucursal", barcode_sucursal);
							json_params.put("operacion", barcode_operacion);

							json_params.put("idEncuesta", idEncuestaCB);
							json_params.put("respuestas", jsonArrayResp);
							json_params.put("base64String",img64Signature);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						RegistrarEtiquetasReq req = new RegistrarEtiquetasReq(json_params);
						// The mail with the sent labels goes out before the server answers, so it
						// is sent even if registration then fails.
						send_mail(true, false, null);
						req.setShouldCache(false);
						// 25-second timeout; the loading view is hidden by RegistrarEtiquetasReq's
						// callbacks.
						req.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
						req.setShouldCache(false);

						RequestManager.getInstance().queue().add(req);
					}
			}
	}

    /**
     * Opens the signature screen with request code REQ_TAKE_SIGNATURE; when a survey was answered
     * it also passes each answer as "question-answer" text.
     */
    private void dispatchTakeSignatureIntent() {
        Intent i = new Intent(this, Firma.class);
        final ArrayList<String> respuestas = new ArrayList<String>();
        List<Maquina.EncuestaPregunta> preguntas = UNIApp.getEncuestaCB().Preguntas;

        if(sol != null && sol.Respuestas != null && !sol.Respuestas.isEmpty()){
            String preguntaString = "Pregunta ";

            for(Parada.ParadaEncuestaRespuesta respu : sol.Respuestas){

                // Question text is found by matching ids; preguntaString is not reset between
                // answers, so an answer without a match reuses the text set before it.
                for(Maquina.EncuestaPregunta pregunta : preguntas ){
                    if(pregunta.IdEncuestaPregunta == respu.IdPregunta){
                        preguntaString = pregunta.Pregunta;
                    }

                }

                respuestas.add( preguntaString + "-" + respu.Respuesta);
            }

            i.putStringArrayListExtra("respuestas",respuestas);

        }

        i.putExtra("cantidadDistintas",noDupSet.size());
        startActivityForResult(i, REQ_TAKE_SIGNATURE);
    }


	/**
	 * Closes a load check by sending how many labels were read against how many were expected,
	 * e.g. cantidadOk 8 and cantidadTotal 10.
	 */
	private void registrarControlCargas() {
        mostrarCargando(true);
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("referencia", viaje_ruta);
            json_params.put("cantidadOk",  resultados.size());
            json_params.put("cantidadTotal",  controlCargalista.size());
            json_params.put("modo", opcionCC);
        } catch (Exception ignored) {
        }
        // The expected list is cleared right after its size is sent, so the missing-labels menu
        // shows nothing from here on.
        controlCargalista = new ArrayList<String>();
        JSONReq jsonreq = new JSONReq(RequestUtils.makeUrl("cambiarEstadoControlCargas"), json_params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The activity finishes whether d is true or false; only the toast
                            // differs.
                            boolean r = response.getBoolean("d");
                            if (r) {
                                Toast.makeText(getApplicationContext(), "Cambio de estado OK", Toast.LENGTH_LONG).show();
                                mostrarCargando(false);
                                finish();

                            }else{
                                Toast.makeText(getApplicationContext(), "Error al cambiar el estado", Toast.LENGTH_LONG).show();
                                mostrarCargando(false);
                                finish();
                            }

                            mostrarCargando(false);
                            finish();
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error also closes the activity, after the message.
                Toast.makeText(getApplicationContext(), "Error en el servidor \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                mostrarCargando(false);
                finish();
            }
        });
        jsonreq.setShouldCache(false);
        RequestManager.getInstance().queue().add(jsonreq);
    }

    /**
     * Sends a single read at once with the configured order state; the label is added to the list
     * only if the server accepts it.
     */
    private void cambiarEstadoPedido(final String etiqueta) {
        mostrarCargando(true);

        JSONObject json_params = new JSONObject();
        try {
            json_params.put("estado", estado_pedido);
            json_params.put("referencia", etiqueta);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONReq jsonreq = new JSONReq(RequestUtils.makeUrl("cambiarEstadoPedido"), json_params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {

                            try {
                                JSONObject jo = response.getJSONObject("d");
                                boolean error = jo.optBoolean("HasError");
                                // A rejected label vibrates for 500 ms regardless of ringer mode
                                // and is not added.
                                if (error ){
                                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                    v.vibrate(500); // 0.5 segundos
                                } else {
                                    resultados.add(etiqueta);
                                    llenarTablaYActualizar();
                                }
                                // The server's ErrorMessage is shown in both cases and may be
                                // empty.
                                String error_mensaje = jo.optString("ErrorMessage");
                                Toast.makeText(getApplicationContext(), error_mensaje, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mostrarCargando(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"OcurriÃ³ un error",  Toast.LENGTH_LONG).show();
                mostrarCargando(false);
                // After a network error the typed-entry dialog reopens so the label can be entered
                // again.
                introducirCodigo(null);
            }
        });
        jsonreq.setShouldCache(false);
        RequestManager.getInstance().queue().add(jsonreq);
    }
}
