/*
 * Lets the user record delivered quantities and difference reasons for the items of one stop, then
 * returns them to the caller as an activity result. onCreate reads the stop id, optionally enables
 * a barcode field that increments matching items, and calls obtener_items. That method loads the
 * items from the local offline list or through a network request; both paths end in on_carga,
 * which builds the adapter and the list. Row clicks open dialogs that write quantities and reasons
 * into the adapter, and continuar validates them before continuar_ciclo packs the result and
 * finishes.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Motivo;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;
import ar.com.lanvolor.unigis_deliveries.entities.ViajePadaraItem;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.util.UI;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemCantidadAdapter;
import ar.com.lanvolor.unigis_deliveries.views.paradas.ParadaItemReq;

import java.util.ArrayList;
import java.util.List;

public class ValidacionCantidades extends Activity {    
    /**
     * Null until on_carga runs; every handler that reads it assumes the items have already loaded.
     */
    ParadaItemCantidadAdapter mAdapter;
    /**
     * Stop id from the "IdParada" extra; 0 when the caller passes none.
     */
    private int               IdParada;
    
    private View              mContentForm;
    private View              mLoadingForm;
    private TextView         leeCodigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validacion_cantidades);

        mLoadingForm         = findViewById(R.id.validacion_cantidades_loading_form);
        mContentForm         = findViewById(R.id.validacion_cantidades_content_form);
        leeCodigo            =  (TextView) findViewById(R.id.lee_Codigo);
        leeCodigo.setVisibility(View.GONE);

        // Barcode mode is on only when the caller passes "leerCodigo" as true; the same extra
        // later decides whether the result carries "entregado".
        Boolean codigoBarra = this.getIntent().getBooleanExtra( "leerCodigo", false );

        if (codigoBarra) {
            leeCodigo.setVisibility(View.VISIBLE);

            leeCodigo.setOnKeyListener(new EditText.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {

                    // Only key-down is handled, so one Enter press triggers a single increment
                    // rather than two.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_ENTER:
                                String sInput = String.valueOf(leeCodigo.getText());
                                if (! sInput.isEmpty() ) {
                                    incrementaItem(sInput);
                                    leeCodigo.setText("");//Limpiar código leído
                                    leeCodigo.requestFocus();
                                }
                                // Enter is consumed even when the field is empty, so the field
                                // never receives the Enter key itself.
                                return true;
                            default:
                                break;
                        }
                    }
                    // Other keys are left to the field, so the typed or scanned code reaches it.
                    return false;
                }
            });
        }

        IdParada             = this.getIntent().getIntExtra( "IdParada", 0 );

        obtener_items();
    }

    /**
     * Shared completion point for the online and offline loads. With no items it calls continuar
     * immediately, so validation runs before the list is shown.
     */
    private ParadaItemReq.ICargarItems on_carga = new ParadaItemReq.ICargarItems() {
        @Override
        public void cargarItems(List<ParadaItem> items) {
            mostrarCargando(false);

            mAdapter = new ParadaItemCantidadAdapter(ValidacionCantidades.this, items);

            if ( items.isEmpty() )
                continuar();

            ListView l = (ListView) findViewById(R.id.validacion_cantidades_main);
            View f = getLayoutInflater().inflate(R.layout.list_footer, null);
            // The footer is added before setAdapter, the order that ListView requires on older
            // Android versions.
            l.addFooterView(f);
            l.setAdapter(mAdapter);


        }
    };

    private void obtener_items() {
        mostrarCargando(true);

        SharedPreferences pref = getSharedPreferences( "user_session", MODE_PRIVATE);
        // Offline mode is read from the "user_session" preferences on every load; it defaults to
        // false, which selects the network path.
        boolean modo_offline  = pref.getBoolean( "modo_offline",  false );

        if (modo_offline) {
            ItemsOffReq();
        }else {
            ParadaItemReq req = new ParadaItemReq(this.IdParada, on_carga);
            // The request is asynchronous; on_carga runs when it completes and hides the loading
            // view there.
            RequestManager.getInstance().queue().add(req);
        }
    }

    private void ItemsOffReq () {

        List<ParadaItem> item=new ArrayList<>();
        // Keeps only the cached items whose stop id matches this stop, e.g. items with stop ids 5,
        // 7, 5 and IdParada 5 keep the first and the third.
        for( int i=0; i<ViajePadaraItem.getParadaItems().size(); i++ ) {
            if ((ViajePadaraItem.getParadaItems().get(i).getIdParada()) == this.IdParada ) {
                item.add(ViajePadaraItem.getParadaItems().get(i));
            }
        }

        // Called directly, so on the offline path on_carga runs synchronously inside onCreate.
        on_carga.cargarItems(item);
        mostrarCargando(false);
    }

    public void on_click_cancelar( View v ) {
        Intent data = new Intent();

        // The cancel result carries an empty intent rather than null.
        setResult( RESULT_CANCELED, data );
        finish();
    }
    
    public void on_click_continuar( View v ) {
        continuar();
    }
    
    private void continuar_ciclo() {
        Intent data = new Intent();
        // The quantities go under this fully qualified key, and the caller must read them with the
        // same string.
        data.putStringArrayListExtra("ar.com.lanvolor.unigis_mobile.views.paradas.activities.Cantidades", mAdapter.obtener_cantidades_items() );

        Boolean codigoBarra = this.getIntent().getBooleanExtra( "leerCodigo", false );

        if (codigoBarra) {
            // Only barcode mode reports whether the delivery is complete.
            data.putExtra( "entregado", mAdapter.entregaCompleta());
        }

        setResult( RESULT_OK, data );
        finish();
        
    }

    private void continuar() {

        // The checks run in order. If there is nothing to report, the activity finishes directly.
        // Otherwise validar_cantidades must pass, and reasons are checked only when a reason list
        // is configured.
        if ( mAdapter.obtener_cantidades_items().isEmpty() ) { /* Si items (no ingresados) está vacía */
            continuar_ciclo();
        }
        else {
            // With no configured reasons there is nothing to check per item, so passing quantities
            // are enough to finish.
            if (  mAdapter.validar_cantidades() && UNIApp.get_motivos().size()<= 0 ) { /* Comprobar que se ingresaron todos los items */
                continuar_ciclo();
            }
            else  if (  mAdapter.validar_cantidades() && !(UNIApp.get_motivos().size()<= 0) ) { /* Comprobar que se ingresaron todos los items */
                // Validar_motivo returning true means some item with a difference still lacks a
                // reason, so the user stays on this screen.
                if( mAdapter.Validar_motivo() ){
                   // Alerta no se ingresó todos los motivos
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                    alertDialog.setMessage("Los ítems que tienen diferencia entre la cantidad pactada y entregada, debe asignarle un motivo.Por favor revise la información ingresada.");

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }else{

                    continuar_ciclo();
                }

            }else { // Alerta debo poner al menos un item

                // Reached whenever validar_cantidades fails; the message tells the user that the
                // total delivered is 0.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                alertDialog.setMessage("La cantidad entregada total es 0. Revise la información ingresada.");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        new SessionManager(getApplicationContext()).check_login();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    private void mostrarCargando( boolean show ) {
        UI.mostrarCargando(show, this, this.mLoadingForm, this.mContentForm);
    }

    public void cantidad_entregada_action( final View v ) {		
		final TextView tw = (TextView) v.findViewById( R.id.parada_item_cantidad_entregada );
		// The clicked row's position is read from the tag of its quantity TextView and maps the
		// click back to the adapter item.
		Integer position  = (Integer) tw.getTag();

        final ParadaItem pi = (ParadaItem) mAdapter.getItem( position );
		// The current text is kept so that Cancel can put it back.
		final String prev = tw.getText().toString();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cantidad Entregada");

        final EditText input = new EditText( this );

        // Shows a numeric keyboard with a decimal point; no signed flag is set.
        input.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );

        builder.setView( input );

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txt_entregado     = input.getText().toString();
                try {
	                // Empty or malformed text throws NumberFormatException, which is printed and
	                // leaves the quantity unchanged.
	                double entregado = Double.parseDouble(txt_entregado);
	                
	                if ( entregado >= 0.0 ) {
	                	// The accepted range is 0 to the agreed quantity, inclusive. With a
	                	// quantity of 10, an input of 12 is rejected here, while 7.5 or 10 is
	                	// stored.
	                	if( (entregado) > pi.getCantidad() ) {

	                		final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();

		                	alertDialog.setMessage( "El valor ingresado no puede superar a la cantidad establecida" );

		                	alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int which) {
			        			}
			        		});
			        		
			        		alertDialog.show();
	                																											
							// The input dialog closes even on rejection, so the user must tap the
							// row again to retry.
							dialog.cancel();
	                	} else {
	                	
                        // The value is stored by item id, not by position; notifyDataSetChanged
                        // then redraws the rows with the new value.
                        mAdapter.add_cantidad_entregada(pi.getIdParadaItem(), entregado);
                        mAdapter.notifyDataSetChanged();
                       dialog.cancel();
                	    }
	                } else {
		                final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();

	                	alertDialog.setMessage( "Ingrese un valor en el rango 0 - " + pi.getCantidad() );

	                	alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        			}
		        		});
		        		
		        		alertDialog.show();
	                }
                }catch ( NumberFormatException ignored ) {
                    ignored.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
				tw.setText( prev );
            }
        });

        builder.show();		
	}

    public void cantidad_motivo_action(final View v) {

        final List<Motivo> motivos = UNIApp.get_motivos();
        final List<String> sMotivos = new ArrayList<String>();
        final TextView tm = (TextView) v.findViewById(R.id.parada_item_cantidad_motivo);
        Integer position = (Integer) tm.getTag();

        final ParadaItem pi = (ParadaItem) mAdapter.getItem(position);

        // Index 0 is the "-" placeholder, so index n selects reason n-1. With reasons A and B the
        // list is -, A, B, and which = 2 selects B.
        sMotivos.add("-");

        for(Motivo m : motivos) {
            sMotivos.add(m.getDescripcion());
        }

        final String[] aMotivos = sMotivos.toArray(new String[sMotivos.size()]);

        new AlertDialog.Builder(v.getContext())
                .setTitle("Seleccione Motivo")
                .setItems(aMotivos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        tm.setText(aMotivos[which]);
                        // The adapter receives the reason's description text, keyed by item id,
                        // including "-" when the placeholder is chosen.
                        mAdapter.add_cantidad_motivos(pi.getIdParadaItem(), aMotivos[which]);
                    }
                })
                .show();
    }
    
    public void detalle_cambio_estado( View v ) {
		TextView tm = (TextView) v.findViewById( R.id.cambio_estado_tile );	
		// A null listener on the neutral button simply closes the dialog.
		new AlertDialog.Builder( v.getContext() ).setTitle( "Descripción" ).setMessage( tm.getText() ).setNeutralButton( "Close", null).show();    	
    }

    public void incrementaItem(String s) {
        // The adapter reports whether the scanned code matched an item. Only a match redraws the
        // list; otherwise a toast names the unmatched value.
        if ( mAdapter.incrementaItem(s) ) {
            mAdapter.notifyDataSetChanged();
        }else {
            // Mostrar mensaje de producto no localizado
        Toast.makeText(getApplicationContext(), "El valor " + s + " no se localizó en la lista de items", Toast.LENGTH_SHORT).show();
        }
    }

}
