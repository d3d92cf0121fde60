/*
 * Lets the user pick a new state for one delivery stop and walks them through every step that
 * transition demands before the change is sent. The stop arrives as the "Parada" intent extra and
 * its transitions fill a list. Picking one may ask for a control value, may branch to an
 * alternative items screen and may ask for a reason. It then chains sub-activities in a fixed
 * order: labels, quantity validation, map, photos, survey, observation, signature and finally
 * CambiarEstado. Each onActivityResult branch resumes that chain after the step that just
 * returned, sharing mParada, mTransicion, coordinates, labels, package count and the photo
 * counter. When CambiarEstado returns, photos and signature are queued for upload and its result
 * is passed back to the caller.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Imagen;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.PostImg;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.util.fs.pictures.Album;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each REQ_ constant tags one startActivityForResult call so that onActivityResult can tell which
 * step has just finished.
 */
public class CambioEstadoParada extends Activity {
    ListView listado;
    public static final String PATH_SIGNATURE = "PATH_FIRMA";
    static final int CAMERA_CODE = 100;

    static final int REQ_SHOW_PHOTO = 2;
    static final int REQ_TAKE_SIGNATURE = 3;
    static final int REQ_VALIDAR_CANTIDADES = 5;
    static final int REQ_CHANGE_STATE = 4;
    static final int REQ_TAKE_PHOTO = 1;
    static final int REQ_OBSERVACION = 6;
    static final int REQ_ENCUESTA = 7;
    static final int REQ_CONTINUAR = 8;
    static final int REQ_CHANGE_ADDRESS = 11;
    static final int REQ_ETIQUETAS = 12;

    /**
     * Read once from the intent in onCreate, then filled with reason, control value, photos,
     * survey answers, observations and signature as the steps complete, and passed whole to each
     * sub-activity.
     */
    private Parada mParada;
    /**
     * Set in start_transicion; every later dispatch and result branch reads its flags to decide
     * the next step.
     */
    private Maquina.Transicion mTransicion;
    private Uri fileUri;
    /**
     * Filled from the labels screen; forwarded to CambiarEstado only when non-empty.
     */
    private ArrayList<String> etiquetas;
    /**
     * Stay null unless the map step returns parseable values, and stay out of the final intent
     * while null.
     */
    private Double latitud, longitud;
    /**
     * Set from the labels result, defaulting to 0 when the extra is absent, and forwarded as
     * "bul".
     */
    private Integer bultos;
    public static final String ERR_MSG = "ErrMsg";
    public static final String ERR_Y_NUEVO_ESTADO = "ErrYNuevoEstado";
    /**
     * Numbers the photo being taken, starting at 1; compared with the transition's required photo
     * count after each confirmed photo.
     */
    public int contadorFotos = 1;
    /**
     * Result codes expected from the photo preview and signature screens, which use these instead
     * of RESULT_OK.
     */
    static final int CODE_CONTINUE = 100;
    static final int CODE_REPEAT = 200;
    private Utils utils = new Utils();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cambio_estado_parada);

        // The stop must be present here; the menu title, fillContent and every dispatch
        // dereference it without a null check.
        mParada = (Parada) getIntent().getSerializableExtra("Parada");

        fillContent();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        // Setup the action bar
        ActionBar ab = getActionBar();
        if (ab != null) {
            // The stop's identification becomes the title and a fixed label the subtitle.
            ab.setTitle(mParada.getIdentificacion());
            ab.setSubtitle("Cambiar Estado");
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if user is already logged in or not
        SessionManager session = new SessionManager(getApplicationContext());
        // Runs on every start, including each return from a sub-screen, so the session is checked
        // again throughout the flow.
        session.check_login();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }

    /**
     * The row position indexes straight into the stop's transitions, the same list given to the
     * adapter, so the two stay aligned; true lets an alternative transition be offered.
     */
    private final AdapterView.OnItemClickListener actionEstado = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Maquina.Transicion tr = mParada.getTransiciones().get(position);
            controlarValor(tr, true);

        }

    };

    /**
     * Fills the stop header and the list of possible transitions; must run after setContentView
     * because every view is looked up by id.
     */
    private void fillContent() {
        TextView ref = (TextView) this.findViewById(R.id.parada_list_row_referencia);
        TextView desc = (TextView) this.findViewById(R.id.parada_list_row_descripcion);
        TextView dir = (TextView) this.findViewById(R.id.parada_list_row_direccion);
        TextView orden = (TextView) this.findViewById(R.id.parada_list_row_orden);
        TextView loc = (TextView) this.findViewById(R.id.parada_list_row_localidad);
        TextView horario = (TextView) this.findViewById(R.id.parada_list_row_horario);
        TextView edoAct = (TextView) this.findViewById(R.id.paradas_list_row_estado);

        TextView varchar1 = (TextView) findViewById(R.id.parada_list_row_varchar1);
        final ImageView t_orden = (ImageView) findViewById(R.id.img_tipoOrden);
        View background_estado = findViewById(R.id.background_parada_bandera);

        View background_estado_act = findViewById(R.id.estado_background_bandera);

        orden.setText(Integer.toString(mParada.getOrden()));
        ref.setText(mParada.getReferencia());
        desc.setText(mParada.getDescripcion());
        dir.setText(mParada.getDireccion());
        edoAct.setText(mParada.getEstado());
        loc.setText(mParada.getLocalidad());
        horario.setText(mParada.getHorarioPlanificado());
        // Both the stop flag and the current-state flag take the stop's color; if the drawable
        // cast or the color parsing throws, the error is logged and the screen still loads.
        GradientDrawable bandera = (GradientDrawable) background_estado.getBackground();
        GradientDrawable banderaActual = (GradientDrawable) background_estado_act.getBackground();
        try {
            int c = mParada.getColor();
            bandera.setColor(Parser.parse_color(c));
            banderaActual.setColor(Parser.parse_color(c));
        } catch (Exception e) {
            Log.e("CambioEstadoParada", "No puede poner color a background_parada_bandera");
        }
        TextView estado = (TextView) this.findViewById(R.id.estado_estado_actual);
        estado.setText(mParada.getEstado());
        t_orden.setImageResource(R.drawable.parada_entrega);

        // The icon starts as delivery, becomes pickup for type "P", and a zero count of other
        // client orders overrides both, since the last assignment wins.
        if (mParada.getTipo_Orden().equals("P")) {
            t_orden.setImageResource(R.drawable.parada_recoleccion);
        }
        if (mParada.getOtrasOrdenesCliente() == 0) {
            t_orden.setImageResource(R.drawable.parada_cliente);
        }

        final TextView tipo = (TextView) findViewById(R.id.parada_list_row_tipo);
        varchar1.setText(mParada.getVarchar1());
        // The payment field is hidden when it is blank, holds the literal text "null", or when
        // UNIApp.editarFormaDePago is off.
        if((mParada.getVarchar1().trim().equals("")) || (mParada.getVarchar1().trim().toLowerCase().equals("null")) || (UNIApp.editarFormaDePago == false)){
            varchar1.setVisibility(View.GONE);
        }

        if (mParada.mostrarTipoParada()) {
            tipo.setText(mParada.getTipoParada());
            tipo.setVisibility(View.VISIBLE);
        } else {
            tipo.setText("");
            tipo.setVisibility(View.GONE);
        }

        // Clicking a row goes through actionEstado into controlarValor.
        listado = (ListView) findViewById(R.id.list_estados_posibles);

        CambioEstadoParadaAdapter adapter = new CambioEstadoParadaAdapter(this, mParada.getTransiciones());
        listado.setAdapter(adapter);
        listado.setOnItemClickListener(actionEstado);

        // Sizes the list to all its rows right after the adapter is set, since the helper measures
        // rows through the adapter.
        setListViewHeightBasedOnChildren(listado);
        listado.setFocusable(false);
    }

    /**
     * Starts a chosen transition: when asked to and an alternative exists, it opens the
     * alternative items screen instead; otherwise it records the target state and, if a reason is
     * required, shows a reason picker whose choice continues into controlesCambioEstado.
     */
    private void start_transicion(Maquina.Transicion tr, final boolean check_alternativo) {
        try {
            mTransicion = tr;
            // check_alternativo is false when coming back from the alternative screen or quantity
            // validation, which keeps the flow from reopening that screen in a loop.
            if (check_alternativo == true && mTransicion.getIdEstadoParadaTransicionAlternativo() > 0) {
                EstadoParadaTransicionAlternativo();
            } else {
                // The new state id is stored on the stop before any sub-screen opens, since the
                // stop travels to each of them.
                mParada.IdEstadoParadaNuevo = tr.getIdEstadoParada();


                final String[] aMotivos = tr.getMotivosAsArray();
                // A reason is asked for only when the transition requires one and has at least
                // one; with none defined the flow goes straight on.
                if (tr.requiereMotivo() && tr.getMotivos().size() > 0) {

                    // Si hay motivos los muestro mediante un AlertDialog
                    // el motivo seleccionado se carga en la parada para luego mostrar el log
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog is asynchronous, so controlesCambioEstado runs from the click
                    // handler and not after show().
                    builder.setTitle("Seleccionar motivo").setItems(aMotivos, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {
                            mParada.motivoSeleccionado(aMotivos[item]);
                            dialog.dismiss();
                            controlesCambioEstado();
                        }
                    });


                    AlertDialog alertDialogo = builder.create();
                    alertDialogo.show();
                } else {
                    controlesCambioEstado();
                }
            }

        } catch (Exception Err) {
            Log.e("error en la transición", Err.getMessage());
        }
    }


    /**
     * Gatekeeper before start_transicion: when both transition and stop require a control value, a
     * dialog must accept one of the allowed values first; any exception thrown here is swallowed.
     */
    private void controlarValor(final Maquina.Transicion tr, final boolean check_alternativo) {
        try {
            if (tr.requiereControl() && mParada.requiereControl()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Valor Control");
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String control = input.getText().toString();
                        // Allowed values are semicolon separated and matched exactly, case
                        // included; for "123;456", typing "456" passes and "45" or " 456" fails
                        // with a toast, leaving the flow stopped.
                        String[] valores = mParada.obtener_valor_control().split(";");
                        boolean pass = false;
                        for (String valor : valores) {
                            if (control.equals(valor)) {
                                pass = true;
                                break;
                            }
                        }

                        // The accepted value is saved on the stop before the transition starts so
                        // later screens see it.
                        if (pass) {
                            mParada.setValorControl(control);
                            start_transicion(tr, check_alternativo);
                        } else {
                            Toast.makeText(getApplicationContext(), "ERROR - NO VALIDA CONTROL", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            } else {
                start_transicion(tr, check_alternativo);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Picks the first step the transition needs in this priority order; each onActivityResult
     * branch repeats the tail of the same order, so reordering here means reordering there too.
     */
    private void controlesCambioEstado() {
        if (mTransicion.permiteEtiqueta()) {
            dispatchEtiquetas();
        } else if (mTransicion.requiereValidacionCantidades()) {
            dispatchValidarCantidadesIntent();
        } else if (mTransicion.permiteModicarUbicacion()) {
            dispatchMapIntent();
        } else if (mTransicion.requiereFoto()) {
            dispatchTakePictureIntent();
        } else if (mTransicion.tiene_encuesta()) {
            dispatchEncuestaIntent();
        } else if (mTransicion.requiereObservacion()) {
            dispatchObservacionesIntent();
        } else if (mTransicion.requiereFirma()) {
            dispatchTakeSignatureIntent();
        } else {
            dispatchCambiarEstadoIntent();
        }
    }


    /**
     * Opens the alternative items screen with the stop and the alternative transition's
     * description; its result comes back as REQ_CONTINUAR.
     */
    private void EstadoParadaTransicionAlternativo() {
        Intent i = new Intent(this, ListadoParadaItemsAlternativo.class);
        i.putExtra("IdParada", mParada.getIdParada());
        i.putExtra("DescripcionParada", mParada.getIdentificacion());
        i.putExtra("TransicionAlternativaDescripcion", TransicionDescripcionAlterativo());
        startActivityForResult(i, REQ_CONTINUAR);
    }

    /**
     * Returns the alternative transition's description looked up in Maquina.Transiciones, or an
     * empty string when the id is not positive or nothing is found.
     */
    private String TransicionDescripcionAlterativo() {
        String label = "";
        if (mTransicion.getIdEstadoParadaTransicionAlternativo() > 0) {
            Maquina.Transicion t = Maquina.Transiciones.get(mTransicion.getIdEstadoParadaTransicionAlternativo().intValue());
            if (t != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(t.getDescripcion());
                label = sb.toString();
            }
        }
        return label;
    }

    /**
     * Returns null when the table has no entry for the id; callers use that to decide whether an
     * alternative applies.
     */
    private Maquina.Transicion BuscarTransicionAlternativa() {
        return Maquina.Transiciones.get(mTransicion.getIdEstadoParadaTransicionAlternativo().intValue());
    }


    /**
     * Sends the stop id and the target state to the quantity validation screen.
     */
    private void dispatchValidarCantidadesIntent() {

        Intent i = new Intent(this, ValidacionCantidades.class);
        i.putExtra("IdParada", mParada.getIdParada());
        i.putExtra("IdEstadoParada", mTransicion.getIdEstadoParada());
        // Code reading is asked for exactly when the transition has an alternative.
        i.putExtra("leerCodigo", mTransicion.getIdEstadoParadaTransicionAlternativo() > 0);

        startActivityForResult(i, REQ_VALIDAR_CANTIDADES);
    }

    /**
     * Starts the survey at question 1; an optional survey first asks whether to answer, and "No"
     * skips to observation, signature or the final step, the same tail used after a finished
     * survey.
     */
    private void dispatchEncuestaIntent() {
        final Intent i = new Intent(this, EncuestaCambioEstado.class);
        // For a mandatory survey the else branch opens it directly with the same extras.
        if (mTransicion.encuesta().Opcional) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog alertDialog = builder
                    .setMessage("¿Desea contestar la encuesta  " + mTransicion.encuesta().Descripcion + " ?").setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            i.putExtra("Parada", mParada);
                            i.putExtra("Encuesta", mTransicion.encuesta());
                            i.putExtra("NPregunta", 1);
                            startActivityForResult(i, REQ_ENCUESTA);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // Declining continues the chain here instead of going through
                        // onActivityResult.
                        public void onClick(DialogInterface dialog, int id) {
                            if (mTransicion.requiereObservacion()) {
                                dispatchObservacionesIntent();
                            } else if (mTransicion.requiereFirma()) {
                                dispatchTakeSignatureIntent();
                            } else {
                                dispatchCambiarEstadoIntent();
                            }
                            dialog.cancel();
                        }
                    }).create();
            alertDialog.show();

        } else {
            i.putExtra("Parada", mParada);
            i.putExtra("Encuesta", mTransicion.encuesta());
            i.putExtra("NPregunta", 1);
            startActivityForResult(i, REQ_ENCUESTA);
        }
    }


    /**
     * Final step: sends the stop and transition to CambiarEstado, adding coordinates, labels and
     * package count only when earlier steps produced them.
     */
    private void dispatchCambiarEstadoIntent() {
        Intent i = new Intent(this, CambiarEstado.class);
        i.putExtra("Parada", mParada);
        i.putExtra("Transicion", mTransicion);
        if (latitud != null) {
            i.putExtra("Latitud", latitud);
        }
        if (longitud != null) {
            i.putExtra("Longitud", longitud);
        }

        // An empty label list is left out so the receiver sees no "etiquetas" extra at all.
        if (etiquetas != null && !etiquetas.isEmpty()) {
            i.putStringArrayListExtra("etiquetas", etiquetas);
        }
        if (bultos != null) {
            i.putExtra("bul", bultos);
        }

        startActivityForResult(i, REQ_CHANGE_STATE);
    }

    private void dispatchObservacionesIntent() {
        Intent i = new Intent(this, ObservacionCambioEstado.class);
        i.putExtra("Parada", mParada);
        i.putExtra("Transicion", mTransicion);
        startActivityForResult(i, REQ_OBSERVACION);
    }

    private void dispatchTakeSignatureIntent() {
        Intent i = new Intent(this, Firma.class);
        i.putExtra("Parada", mParada);
        i.putExtra("Transicion", mTransicion);
        startActivityForResult(i, REQ_TAKE_SIGNATURE);
    }


    @Override
    public void finish() {


        super.finish();
    }

    /**
     * Drives the step chain. A branch only moves on when the sub-screen returns its success code;
     * any other result leaves the user on this screen with the flow stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After labels, the chain resumes at quantity validation, the step after labels.
        if (requestCode == REQ_ETIQUETAS) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> et = data.getStringArrayListExtra("etiquetas");
                // getIntExtra yields 0 when the labels screen sends no package count.
                bultos = data.getIntExtra("bul", 0);
                if (et != null) {
                    etiquetas = et;
                }
                if (mTransicion.requiereValidacionCantidades()) {
                    dispatchValidarCantidadesIntent();
                } else if (mTransicion.permiteModicarUbicacion()) {
                    dispatchMapIntent();
                } else if (mTransicion.requiereFoto()) {
                    dispatchTakePictureIntent();
                } else if (mTransicion.tiene_encuesta()) {
                    dispatchEncuestaIntent();
                } else if (mTransicion.requiereObservacion()) {
                    dispatchObservacionesIntent();
                } else if (mTransicion.requiereFirma()) {
                    dispatchTakeSignatureIntent();
                } else {
                    dispatchCambiarEstadoIntent();
                }
            } 
        }else if (requestCode == REQ_ENCUESTA) {
            // The survey answer is attached to the stop, then observation, signature or the final
            // step follows.
            if (resultCode == RESULT_OK) {
                mParada.agregar_solucion_encuesta(new Parada.ParadaEncuestaSolucion());
                Parada.ParadaEncuestaSolucion sol = (Parada.ParadaEncuestaSolucion) data.getSerializableExtra("EncuestaSolucion");
                mParada.agregar_solucion_encuesta(sol);

                if (mTransicion.requiereObservacion()) {
                    dispatchObservacionesIntent();
                } else if (mTransicion.requiereFirma()) {
                    dispatchTakeSignatureIntent();
                } else {
                    dispatchCambiarEstadoIntent();
                }
            }
        } else if (requestCode == REQ_OBSERVACION) {
            // A missing observation is skipped but the flow still continues.
            if (resultCode == RESULT_OK) {
                String observacion = data.getStringExtra("Observacion");
                if (observacion != null)
                    mParada.agregar_observaciones_cambio_estado(observacion);

                if (mTransicion.requiereFirma()) {
                    dispatchTakeSignatureIntent();
                } else {
                    dispatchCambiarEstadoIntent();
                }
            }
        } else if (requestCode == REQ_VALIDAR_CANTIDADES) {
            // The validated quantities are attached to the stop first.
            if (resultCode == RESULT_OK) {
                ArrayList<String> pics = data.getStringArrayListExtra("ar.com.lanvolor.unigis_mobile.views.paradas.activities.Cantidades");

                // When an alternative exists and "entregado" is missing or false, the alternative
                // transition runs through controlarValor with false, so its own alternative screen
                // is not opened; otherwise the chain continues at the map step.
                mParada.agregarCantidadesItemValidadas(pics);
                // Si hay transición alternativa y no se entregó todo, se continúa con la alternativa
                if (BuscarTransicionAlternativa() != null && !data.getBooleanExtra("entregado", false)) {
                   Maquina.Transicion alternativo = BuscarTransicionAlternativa();
                    controlarValor(alternativo, false);
                } else if (mTransicion.permiteModicarUbicacion()) {
                    dispatchMapIntent();
                } else if (mTransicion.requiereFoto()) {
                    dispatchTakePictureIntent();
                } else if (mTransicion.tiene_encuesta()) {
                    dispatchEncuestaIntent();
                } else if (mTransicion.requiereObservacion()) {
                    dispatchObservacionesIntent();
                } else if (mTransicion.requiereFirma()) {
                    dispatchTakeSignatureIntent();
                } else {
                    dispatchCambiarEstadoIntent();
                }
            }
        } else if (requestCode == REQ_TAKE_PHOTO) {
            // Camera result handling, including the RESULT_OK check, lives in recibirFoto.
            recibirFoto(resultCode);
        } else if (requestCode == REQ_SHOW_PHOTO) {
            // Repeat retakes the same numbered photo without touching the counter.
            if (resultCode == CODE_REPEAT) {
                dispatchTakePictureIntent();
            } else if (resultCode == CODE_CONTINUE) {
                // Continue counts the photo as done; with 2 required, the first continue makes the
                // counter 2 and opens the camera again, and the second makes it 3, which moves on
                // to the survey or later steps.
                contadorFotos++;
                if (contadorFotos <= mTransicion.getCantidadFoto()) {
                    dispatchTakePictureIntent();

                } else {
                    if (mTransicion.tiene_encuesta()) {
                        dispatchEncuestaIntent();
                    } else if (mTransicion.requiereObservacion()) {
                        dispatchObservacionesIntent();
                    } else if (mTransicion.requiereFirma()) {
                        dispatchTakeSignatureIntent();
                    } else {
                        dispatchCambiarEstadoIntent();
                    }
                }
            }
        } else if (requestCode == REQ_TAKE_SIGNATURE) {
            // The signature screen reports success with CODE_CONTINUE, and the path is stored only
            // when it is sent back.
            if (resultCode == CODE_CONTINUE) {
                String signature_path = data.getStringExtra(PATH_SIGNATURE);
                String nombreFirma = data.getStringExtra("nombreFirma");

                if (signature_path != null)
                    mParada.agregarFirma(mParada.getIdParada(), signature_path, nombreFirma);
                dispatchCambiarEstadoIntent();
            }
        } else if (requestCode == REQ_CONTINUAR) {
            // After the alternative items screen, the current transition proceeds without offering
            // the alternative again.
            if (resultCode == RESULT_OK) {
                controlarValor(mTransicion, false);
            } else {
                // Si no aparece resultado continua con la  normalidad
                // si tiene una transacción alternativa
                // Dispara por defecto la transacción normal.
                Maquina.Transicion alternativo = BuscarTransicionAlternativa();
                // On any other result the current transition still proceeds, but only when an
                // alternative is found in the table.
                if (alternativo != null) {
                    controlarValor(mTransicion, false);
                }
            }
        } else if (requestCode == REQ_CHANGE_STATE) {
            // Uploads run both when the state change succeeded and when it came back as cancelled.
            if (resultCode == RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                guardarArchivos();
            }
            // Whatever CambiarEstado returned, code and data, is passed to this screen's caller
            // before closing.
            setResult(resultCode, data);
            finish();
        } else if (requestCode == REQ_CHANGE_ADDRESS) {
            // Coordinates arrive as strings; a missing or malformed value throws inside the try,
            // leaving that field at its previous value.
            if (resultCode == RESULT_OK) {
                String latitud = data.getStringExtra("latitud");
                String longitud = data.getStringExtra("longitud");
                try {
                    this.latitud = Double.valueOf(latitud);
                    this.longitud = Double.valueOf(longitud);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mTransicion.requiereFoto()) {
                    dispatchTakePictureIntent();
                } else if (mTransicion.tiene_encuesta()) {
                    dispatchEncuestaIntent();
                } else if (mTransicion.requiereObservacion()) {
                    dispatchObservacionesIntent();
                } else if (mTransicion.requiereFirma()) {
                    dispatchTakeSignatureIntent();
                } else {
                    dispatchCambiarEstadoIntent();
                }
            }
        }
    }

    /**
     * Queues one PostImg task per stored photo as "FOTO" and one for the signature as "FIRMA"; the
     * static content resolver is set before any task is created.
     */
    private void guardarArchivos() {
        PostImg.contentResolver = getContentResolver();
        if (mParada.Fotos != null && !mParada.Fotos.isEmpty()) {
            for (Imagen fp : mParada.Fotos) {
                File f = new File(fp.getPath());
                new PostImg(mParada.getIdParada(), "FOTO").execute(f);
            }
        }
        if (mParada.Firma != null) {
            File f = new File(mParada.Firma.getPath());
            String descFirma = "";
            // The signature description gets a "Firma: " prefix only when non-empty; otherwise an
            // empty description is sent.
            if (!mParada.Firma.getDescripcion().isEmpty()) {
                descFirma = "Firma: " + mParada.Firma.getDescripcion();
            }
            new PostImg(mParada.getIdParada(), "FIRMA", descFirma).execute(f);

        }
    }

    /**
     * Set by NewerVersions before the camera opens, read by recibirFoto and galleryAddPic when the
     * result comes back.
     */
    private String mCurrentPhotoPath;

    /**
     * On a good capture the file is rotated, resized and recompressed, recorded on the stop, then
     * shown in the preview screen, whose answer comes back as REQ_SHOW_PHOTO.
     */
    private void recibirFoto(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            galleryAddPic();
            mParada.agregarFoto(mParada.getIdParada(), mCurrentPhotoPath);
            Intent i = new Intent(this, RecepcionFoto.class);
            i.putExtra("PhotoPath", mCurrentPhotoPath);
            // The flag is sent once the required count is reached; with 3 required, photos 1 and 2
            // go without it and photo 3 carries it.
            if (contadorFotos >= mTransicion.getCantidadFoto()) {
                i.putExtra("AgregarOtra", true);
            }
            // Cleared after being handed on, so the next capture has to set its own path through
            // NewerVersions.
            mCurrentPhotoPath = null;
            startActivityForResult(i, REQ_SHOW_PHOTO);
        } else {
            Log.e("Imagen", "Imagen no guardada");
        }
    }

    /**
     * Rewrites the captured file in place: EXIF orientation becomes a rotation angle, the image is
     * scaled to the size stored in preferences, rotated, recompressed as JPEG and announced to the
     * media scanner.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File f = new File(mCurrentPhotoPath);
        Matrix mat = null;
        try {
            // If EXIF cannot be read, mat stays null and the photo is saved without rotation.
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            // Orientations other than the three rotations give a 0 degree matrix, which still goes
            // through createBitmap but leaves the image as it was.
            mat = new Matrix();
            mat.postRotate(angle);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must decode before the file is overwritten below, since the rewrite replaces the camera
        // output.
        Bitmap photo = BitmapFactory.decodeFile(mCurrentPhotoPath);

        SharedPreferences pref = getSharedPreferences("user_session", MODE_PRIVATE);

        // Quality 50 and 640x480 apply when the session preferences hold no values.
        int calidad = pref.getInt("imagen_calidad", 50);
        int width = pref.getInt("imagen_width", 640);
        int height = pref.getInt("imagen_height", 480);

        // Scaling to a fixed width and height ignores the aspect ratio; rotation comes after, so a
        // ROTATE_90 photo scaled to 640x480 ends up 480x640.
        photo = Bitmap.createScaledBitmap(photo, width, height, false);

        if (mat != null) {
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true);
        }


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, calidad, bytes);


        FileOutputStream fo;
        try {
            // The bytes are written in memory first, then the whole file is replaced in one write.
            fo = new FileOutputStream(f, false); //No anexa la imagen al final del archivo, previene comprimir varias veces
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The scanner gets a file Uri of the rewritten image.
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);

        sendBroadcast(mediaScanIntent);
    }

    /**
     * Below Android M the camera opens at once; from M on it opens only when camera and storage
     * permissions are all granted, otherwise they are requested under CAMERA_CODE and the camera
     * opens from onRequestPermissionsResult.
     */
    private void dispatchTakePictureIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (utils.hasPermission(Manifest.permission.CAMERA, this)
                    && utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)
                    && utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
                NewerVersions();
            } else {
                utils.checkForPermission(
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                        },
                        CAMERA_CODE,
                        this, this
                );
            }
        }else{
            NewerVersions();
        }
    }

    /**
     * One denied permission is enough to show a toast and stop the photo step; the user has to
     * pick the transition again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_CODE:
                // Other request codes go to the superclass.
                boolean allPermissions = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissions = false;
                        break;
                    }
                }
                if (!allPermissions) {
                    Toast.makeText(this, "No has concedido permisos para acceder a la cámara", Toast.LENGTH_SHORT).show();
                } else {
                    NewerVersions();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The map screen receives the stop and whether the location may be changed; a successful
     * result brings back coordinates under REQ_CHANGE_ADDRESS.
     */
    private void dispatchMapIntent() {
        Intent i = new Intent(this, Map.class);
        i.putExtra("Parada", mParada);
        i.putExtra("ModificarUbicacion", mTransicion.permiteModicarUbicacion());
        startActivityForResult(i, REQ_CHANGE_ADDRESS);
    }


    /**
     * The labels screen's result comes back under REQ_ETIQUETAS.
     */
    private void dispatchEtiquetas() {
        Intent i = new Intent(this, ListadoEtiquetas.class);
        i.putExtra("Parada", mParada);
        startActivityForResult(i, REQ_ETIQUETAS);
    }


    /**
     * Creates the target file, remembers its path and starts the camera with that file as output;
     * if the file cannot be created, the error is printed and no camera starts.
     */
    private void NewerVersions() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            // The path must be saved before the camera starts because the activity only learns the
            // result later in recibirFoto.
            photoFile = Album.createImageFile();
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            // Continue only if the File was successfully created
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName(), photoFile);
            } else {
                fileUri = Uri.fromFile(photoFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }

    }


    /**
     * Sets the list's height to the sum of its measured rows plus dividers, so every row shows at
     * full height with no scrolling inside the list; does nothing without an adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // The width spec uses the list's current width in UNSPECIFIED mode.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        // The same view is passed back to getView so the adapter can reuse it while measuring.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Only the first row gets layout params, and that row is then recycled for the
            // following ones.
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
        // 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}
