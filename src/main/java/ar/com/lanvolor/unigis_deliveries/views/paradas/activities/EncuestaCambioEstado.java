/*
 * Runs a survey one question at a time, starting from the 1-based question number in the launching
 * intent, and returns the collected answers to the caller. fillContent builds the input widgets
 * for the current question, and obtener_respuesta reads them, appends answer entries to respuestas
 * and decides whether actSiguiente may move on. When a question needs photos, the next button
 * first runs a loop of permission check, camera capture, in-place resizing and a review screen,
 * and reads the answer only once enough photos were accepted. Going back drops the entries of the
 * question returned to, and passing the last question hands the list back with RESULT_OK.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.constants.Mask;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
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
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class EncuestaCambioEstado extends Activity {

	Parada mParada;
	
	private Maquina.Encuesta mEncuesta;
	private Maquina.EncuestaPregunta mPregunta;
	/**
	 * 1-based position of the current question; the question itself is always read at index
	 * n_pregunta - 1.
	 */
	private int n_pregunta;
	private Utils utils = new Utils();

    /**
     * Photos accepted on the review screen during the current press of the next button, compared
     * against mPregunta.Fotos.
     */
    private int fotos_tomadas = 0;
    /**
     * Paths of the photos taken for the current press; each answer stored for the question points
     * to this same list.
     */
    private List<String> mFotosEncuestaPath = new ArrayList<>();

	/**
	 * Result codes sent back by RecepcionFoto. CODE_CONTINUE shares its value with CAMERA_CODE,
	 * but one is a result code and the other a permission request code, so they are never compared
	 * with each other.
	 */
	static final int CODE_CONTINUE = 100;
	static final int CODE_REPEAT = 200;

    static final int CAMERA_CODE = 100;
    static final int REQ_TAKE_PHOTO = 4001;
    static final int REQ_SHOW_PHOTO = 4002;
    /**
     * File the camera app is told to write into; it must survive until onActivityResult, hence it
     * is saved with the instance state.
     */
    private String mCurrentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encuesta_cambio_estado);
		
		mParada = (Parada) getIntent().getSerializableExtra("Parada");
		mEncuesta = (Maquina.Encuesta) getIntent().getSerializableExtra("Encuesta");
		// The value is unboxed to int, so the launching intent must carry NPregunta, and Encuesta
		// must be present too because it is dereferenced just below.
		n_pregunta = (Integer) getIntent().getSerializableExtra("NPregunta");
		// A camera result may reach a screen the system rebuilt while the camera was in front.
		if(savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("PhotoPath");
		
		// The starting number must lie between 1 and the number of questions, or this lookup
		// throws.
		mPregunta = mEncuesta.Preguntas.get(n_pregunta - 1);
		
		Button b_siguiente = (Button) findViewById(R.id.button_encuesta_siguiente);
		b_siguiente.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                actionSiguiente(v);
            }

        });

		// contador has to be assigned before fillContent runs, since fillContent writes the
		// progress text into it.
		contador = (TextView) findViewById(R.id.preguntas_contador);
		setHeader();
		fillContent();
	}

	/**
	 * Removes the first child of encuesta_ll each time the screen is created.
	 */
	private void setHeader() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.encuesta_ll);
		ll.removeViewAt(0);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		// The title shows the survey description; getActionBar can return null when the theme has
		// no action bar.
		if(getActionBar() != null) getActionBar().setTitle(mEncuesta.Descripcion);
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
		
		// Runs the session check each time the screen becomes visible, which includes returning
		// from the camera and from the review screen.
		new SessionManager(getApplicationContext()).check_login();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHelper.handleOnItemSelected(item, EncuestaCambioEstado.this);
	}
	
	@Override
	public void onBackPressed() {
		if(n_pregunta == 1) {
			// No result is set on this path, so the caller receives RESULT_CANCELED and no
			// answers.
			super.onBackPressed();
		}
		else {
			regresar_pregunta();
		}
	}
	
	/**
	 * actSiguiente has already incremented n_pregunta, so this just loads and draws the next
	 * question.
	 */
	private void avanzar_pregunta() {
		mPregunta = mEncuesta.Preguntas.get(n_pregunta - 1);
		fillContent();
	}
	
	/**
	 * Steps back one question and drops every entry of respuestas stored for it, one per ticked
	 * box on a checkbox question.
	 */
	private void regresar_pregunta() {
		n_pregunta--;
		mPregunta = mEncuesta.Preguntas.get(n_pregunta - 1);

		// Entries are only ever appended in question order, so those of the question being
		// returned to are always at the tail of the list.
		while(respuestas.size() > 0 && respuestas.get(respuestas.size() - 1).IdPregunta == mPregunta.IdEncuestaPregunta)
			respuestas.remove(respuestas.size() - 1);
		
		fillContent();
	}
	
	/**
	 * Packs all collected entries under the survey id and returns them to the caller as the
	 * EncuestaSolucion extra.
	 */
	private void encuesta_terminada() {
		Parada.ParadaEncuestaSolucion sol = new Parada.ParadaEncuestaSolucion();
		sol.IdEncuesta = mEncuesta.IdEncuesta;
		sol.Respuestas = respuestas;
		
		Intent data = new Intent();
        data.putExtra("EncuestaSolucion", sol);
        setResult (RESULT_OK, data);
        
		finish();
	}
	
	/**
	 * Widgets of the question on screen; obtener_respuesta reads whichever of them matches the
	 * question type. The date and time fields are not cleared between questions, only replaced
	 * when another type 4 question is drawn.
	 */
	RadioGroup rg = null;
	List<CheckBox> l_checks = null;
	EditText ed_t = null;
	private TextView contador;
	Dialog dialog = null;

	EditText TvFecha = null;
	Button bFecha = null;

	EditText TvHora = null;
	Button bHora = null;

	EditText TvHoraFin = null;
	Button bHoraFin = null;

	private void fillContent() {
		
		int totales = mEncuesta.Preguntas.size();
		// For example, the second of five questions shows "Pregunta 2 de 5".
		contador.setText("Pregunta " + n_pregunta + " de " + totales);
		
		TextView pregunta = (TextView) findViewById(R.id.encuesta_pregunta);
		pregunta.setText(mPregunta.Pregunta);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.encuesta_placeholder_ll);
		// Earlier widgets are discarded, so a question reached with the back button shows empty
		// inputs rather than its previous answer.
		ll.removeAllViews();

		rg = null;
		l_checks = null;
		ed_t = null;
		
		// buscar el tipo de pregunta
		if(mPregunta.Tipo == 1) { // radio
			// Without options nothing is drawn; obtener_respuesta then shows a notice but still
			// returns true, so the question is passed with no stored entry.
			if(mPregunta.Opciones != null)  {
				RadioButton[] rb = new RadioButton[mPregunta.Opciones.size()];
				rg = new RadioGroup(this);
				rg.setOrientation(RadioGroup.VERTICAL);
				int i = 0;
				for(Maquina.EncuestaPreguntaOpcionRespuesta opt : mPregunta.Opciones) {
					rb[i] = new RadioButton(this);
					rb[i].setText(opt.OpcionRespuesta);
					// Ids start at 100, so the third option gets 102; obtener_respuesta looks the
					// checked button up by this id to read its text.
					rb[i].setId(i + 100);
					rg.addView(rb[i]);
					i++;
				}
				ll.addView(rg);
			}
		}
		else if(mPregunta.Tipo == 2) { // check
			if(mPregunta.Opciones != null)  {
                l_checks = new ArrayList<>();
				for(Maquina.EncuestaPreguntaOpcionRespuesta opt : mPregunta.Opciones) {
					CheckBox ch_box = new CheckBox(this);
					ch_box.setText(opt.OpcionRespuesta);
					ll.addView(ch_box);
					l_checks.add(ch_box);
				}
			}
		}
		else if(mPregunta.Tipo == 4) { // date/time
			// EditText y datepicker/timepicker
			
			TvFecha = new EditText(this);
			bFecha = new Button(this);
			
			TvHora = new EditText(this);
			bHora = new Button(this);
			
			TvHoraFin = new EditText(this);
			bHoraFin = new Button(this);
			
			bFecha.setText("Seleccionar Fecha");
			bHora.setText("Seleccionar Horario Inicio");
            bHoraFin.setText("Seleccionar Horario Fín");

			// The date picker opens on today's date and writes year/month/day without zero
			// padding, so picking month index 2 and day 5 of year Y gives "Y/3/5".
			bFecha.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);

					
					DatePickerDialog dpd = new DatePickerDialog(EncuestaCambioEstado.this,
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {

									// monthOfYear es 0-based
									TvFecha.setText(year + "/"
											+ (monthOfYear + 1) + "/" + dayOfMonth);
								}
							}, mYear, mMonth, mDay);
					dpd.setTitle("Seleccionar Fecha");
					dpd.show();
				}
			});

			// The picker shows a 12-hour clock, but the callback gets the hour of day, so 9:05 PM
			// is written as "21:5", with no zero padding.
			bHora.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar mcurrentTime = Calendar.getInstance();
					int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					int minute = mcurrentTime.get(Calendar.MINUTE);
					TimePickerDialog mTimePicker = new TimePickerDialog(
							EncuestaCambioEstado.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker timePicker,
										int selectedHour, int selectedMinute) {
									TvHora.setText(selectedHour + ":"
											+ selectedMinute);
								}
							}, hour, minute, false);
					mTimePicker.setTitle("Seleccionar Horario");
					mTimePicker.show();
				}
			});
			// Same as the start time picker, but writes into the end time field.
			bHoraFin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker = new TimePickerDialog(
                            EncuestaCambioEstado.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker,
                                                      int selectedHour, int selectedMinute) {
                                    TvHoraFin.setText(selectedHour + ":"
                                            + selectedMinute);
                                }
                            }, hour, minute, false);
                    mTimePicker.setTitle("Seleccionar Horario");
                    mTimePicker.show();
                }
            });
			
			ll.addView(TvFecha);
			ll.addView(bFecha);
			
			ll.addView(TvHora);
			ll.addView(bHora);

            ll.addView(TvHoraFin);
            ll.addView(bHoraFin);
		}
		else if(mPregunta.Tipo == 5) { // Numeric or alphanumeric
			
			ed_t = new EditText(this);
			// A non-empty Formato attaches the Mask watcher to the field; a format of letters
			// only, such as "AAA", keeps the text keyboard, while any other format switches to a
			// numeric one.
			if (mPregunta.Formato != null  && !mPregunta.Formato.equals("")){
		        final TextWatcher cpfMask = ar.com.lanvolor.unigis_deliveries.constants.Mask.insert((mPregunta.Formato),ed_t);
		        ed_t.addTextChangedListener(cpfMask);
		        if (!((mPregunta.Formato).matches("[a-zA-Z]+"))){
		        	  ed_t.setInputType(InputType.TYPE_CLASS_NUMBER);
		        }
			} 
			ed_t.setMinLines(3);
			ed_t.setMaxLines(3);
			ll.addView(ed_t);
		}
		else { // Alfanumerico (texto)
			ed_t = new EditText(this);
			ed_t.setMinLines(3);
			ed_t.setMaxLines(3);
			ll.addView(ed_t);
		}

	}
	
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Starts every press with a fresh photo count and a fresh path list, so answers already stored
	 * keep their own list. The answer is validated only after the photo loop ends, so a rejected
	 * answer means the next press asks for all photos again.
	 */
	public void actionSiguiente(View v) {
        fotos_tomadas = 0;
        mFotosEncuestaPath = new ArrayList<>();

        if(mPregunta.Fotos > 0)
            dispatchTakePictureIntent();
        else
            actSiguiente();
	}

	/**
	 * Moves on only when the answer was accepted; past the last question it finishes the survey,
	 * otherwise it draws the next one.
	 */
	public void actSiguiente() {
		if(obtener_respuesta()) {
			n_pregunta++;
			if(n_pregunta > mEncuesta.Preguntas.size()) {
                encuesta_terminada();
            }
            else {
                avanzar_pregunta();
            }
		}
	}
	
	/**
	 * Answer entries for every question passed so far, in order; a checkbox question adds one
	 * entry per ticked box.
	 */
	List<Parada.ParadaEncuestaRespuesta> respuestas = new ArrayList<>();
	
	/**
	 * Returns false to keep the user on the current question after showing a notice; an entry is
	 * appended only on acceptance. A type 4 answer joins its fields, so date text D, start 9:5 and
	 * end 17:30 give "D 9:5-17:30".
	 */
	private boolean obtener_respuesta() {
		boolean valida = true;
		String respuesta = "";
		
		if(mPregunta.Tipo == 1) {
			if(mPregunta.Opciones == null) {
				Toast.makeText(this, "La pregunta no posee opciones", Toast.LENGTH_SHORT).show();
			}
			else {
				// getCheckedRadioButtonId gives -1 when no option is checked, which is caught
				// below.
				int id = rg.getCheckedRadioButtonId();
				
				if(id < 0) {
					Toast.makeText(this, "Selecciona una opción.", Toast.LENGTH_SHORT).show();
					valida = false;
				}
				else {
					RadioButton rb = (RadioButton) findViewById(id);
					respuesta = rb.getText().toString();
					
					Parada.ParadaEncuestaRespuesta resp = new Parada.ParadaEncuestaRespuesta();
					resp.IdPregunta = mPregunta.IdEncuestaPregunta;
					resp.Respuesta = respuesta;
                    resp.FotosEncuestaPath = mFotosEncuestaPath;
					respuestas.add(resp);
				}
			}
		}
		else if(mPregunta.Tipo == 2) {
			if(mPregunta.Opciones == null) {
				Toast.makeText(this, "La pregunta no posee opciones, contacte al administrador", Toast.LENGTH_SHORT).show();
			}
			else {
				boolean ok = false;
				for(CheckBox c : l_checks) {
					if(c.isChecked()) {
						ok = true;
						Parada.ParadaEncuestaRespuesta resp = new Parada.ParadaEncuestaRespuesta();
						resp.IdPregunta = mPregunta.IdEncuestaPregunta;
						resp.Respuesta = c.getText().toString();
                        resp.FotosEncuestaPath = mFotosEncuestaPath;
						respuestas.add(resp);
					}
				}
				
				if(! ok) {
					Toast.makeText(this, "Seleccione al menos una opción.", Toast.LENGTH_SHORT).show();
					valida = false;
				}
			}
		}
		else if(mPregunta.Tipo == 4) {
			String text_fecha = TvFecha.getText().toString();
			String text_hora = TvHora.getText().toString();
            String text_horaFin = TvHoraFin.getText().toString();
			
			if(text_fecha.isEmpty()) {
				Toast.makeText(this, "Ingrese una Fecha.", Toast.LENGTH_SHORT).show();
				valida = false;
			}
			else  if(text_hora.isEmpty()) {
				Toast.makeText(this, "Ingrese una Fecha Inicio.", Toast.LENGTH_SHORT).show();
				valida = false;
			}
            else  if(text_horaFin.isEmpty()) {
                Toast.makeText(this, "Ingrese una Fecha Fín.", Toast.LENGTH_SHORT).show();
                valida = false;
            }
			else {
				respuesta = text_fecha + " " + text_hora + "-"+ text_horaFin;
				Parada.ParadaEncuestaRespuesta resp = new Parada.ParadaEncuestaRespuesta();
				resp.IdPregunta = mPregunta.IdEncuestaPregunta;
				resp.Respuesta = respuesta;
                resp.FotosEncuestaPath = mFotosEncuestaPath;
				respuestas.add(resp);
			}
		}
		else {
			String text_resp = ed_t.getText().toString();
			
			if(text_resp.isEmpty()) {
				Toast.makeText(this, "Ingrese una respuesta.", Toast.LENGTH_SHORT).show();
				valida = false;
			}
			else if(text_resp.length() > 255){
				Toast.makeText(this, "Hasta 255 caracteres.", Toast.LENGTH_SHORT).show();	
				valida = false;
			}
			else {
				// Hides the soft keyboard before the next question replaces the field.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
					imm.hideSoftInputFromWindow(ed_t.getWindowToken(), 0);
				
				Parada.ParadaEncuestaRespuesta resp = new Parada.ParadaEncuestaRespuesta();
				resp.IdPregunta = mPregunta.IdEncuestaPregunta;
				resp.Respuesta = text_resp;
                resp.FotosEncuestaPath = mFotosEncuestaPath;
				respuestas.add(resp);
			}
		}

		return valida;
	}

    /**
     * Rewrites the captured file in place: reads its EXIF rotation, scales it to the size stored
     * in the user_session preferences, rotates it, recompresses it as JPEG and asks the media
     * scanner to index it.
     */
    private void galleryAddPic() {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);

        Matrix mat = null;

        try {
            ExifInterface ei = new ExifInterface(f.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            }

            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }
            // If the EXIF read fails, mat stays null and no rotation is applied; a normal
            // orientation leaves the angle at 0, which rotates nothing.
            mat = new Matrix();
            mat.postRotate(angle);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap photo = BitmapFactory.decodeFile(mCurrentPhotoPath);

        pref = getSharedPreferences("user_session", MODE_PRIVATE);

        // Defaults apply when the preferences hold no values: quality 50 and 640 by 480 pixels.
        int calidad = pref.getInt("imagen_calidad", 50);
        int width = pref.getInt("imagen_width", 640);
        int height = pref.getInt("imagen_height", 480);

        // The target size is applied as given, without keeping the aspect ratio: a 4000 by 3000
        // photo becomes 640 by 480, and a 90 degree rotation then makes it 480 by 640.
        photo = Bitmap.createScaledBitmap(photo, width, height, false);
        if(mat != null)
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(),
                mat, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, calidad, bytes);

        FileOutputStream fo;
        try {
            // Opened without append, so the recompressed bytes replace the original capture.
            fo = new FileOutputStream(f, false);
            fo.write(bytes.toByteArray());
            fo.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private static SharedPreferences pref;

    /**
     * Camera results go to recibirFoto; review results either count the photo or ask for a new
     * capture. Any other result code leaves the question on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_TAKE_PHOTO) {
            recibirFoto(resultCode, data);
        }
        else if(requestCode == REQ_SHOW_PHOTO) {
            // With Fotos set to 2, the first accepted photo makes the count 1 and opens the camera
            // again; the second makes it 2 and the answer is read.
            if(resultCode == CODE_CONTINUE) {
                fotos_tomadas++;
                if(fotos_tomadas < mPregunta.Fotos)
                    dispatchTakePictureIntent();
                else
                    actSiguiente();
            }
            else if(resultCode == CODE_REPEAT) {
                // Repeat opens the camera again without raising the count.
                dispatchTakePictureIntent();
            }
        }
    }

    /**
     * A cancelled capture is only logged, leaving the user on the question without opening the
     * review screen.
     */
    private void recibirFoto(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            galleryAddPic();

            mFotosEncuestaPath.add(mCurrentPhotoPath);

            Intent i = new Intent(EncuestaCambioEstado.this, RecepcionFoto.class);
            i.putExtra("PhotoPath", mCurrentPhotoPath);

            // Cleared so the next capture always sets a new path before the camera writes into it.
            mCurrentPhotoPath = null;

            startActivityForResult(i, REQ_SHOW_PHOTO);
        } else {
            Log.e("Imagen", "Imagen no guardada");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera opens only when every permission in the result was granted; otherwise a
        // notice is shown and the question stays.
        switch (requestCode) {
            case CAMERA_CODE:
                boolean permisos = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permisos = false;
                        break;
                    }
                }

                if (permisos) {
                    takePicture();
                } else {
                    Toast.makeText(EncuestaCambioEstado.this,
                            "No has concedido permisos para acceder a la cámara",
                            Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * From API 23 on, camera and both storage permissions are checked first; if any is missing,
     * the request goes out and onRequestPermissionsResult continues with CAMERA_CODE.
     */
    private void dispatchTakePictureIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (utils.hasPermission(Manifest.permission.CAMERA, EncuestaCambioEstado.this) &&
                    utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, EncuestaCambioEstado.this) &&
                    utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, EncuestaCambioEstado.this)) {
                takePicture();
            } else {
                utils.checkForPermission(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        CAMERA_CODE, EncuestaCambioEstado.this, EncuestaCambioEstado.this);
            }
        }
        else {
            takePicture();
        }
    }

    /**
     * Creates the target file through Album and hands its file URI to the camera app; if no app
     * handles image capture, nothing happens and the question stays on screen.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = null;

            try {
                photoFile = Album.createImageFile();
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                // Cleared so a failed file creation leaves no path behind; the camera is then not
                // started.
                mCurrentPhotoPath = null;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
            }
        }
    }

}
