/*
 * Renders a list of trips as rows showing the description, workday id and date, operation type,
 * stop count and a coloured status dot. The owning code loads data through setItems, which
 * replaces the contents without calling notifyDataSetChanged. A tap passes the row position to the
 * supplied callback. A long press opens the trip detail screen with the trip's fields as extras
 * and request code 5, so the result goes back to the activity given to the constructor.
 */
package ar.com.lanvolor.unigis_deliveries.views.viajes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Viaje;
import ar.com.lanvolor.unigis_deliveries.util.Callable;
import ar.com.lanvolor.unigis_deliveries.util.Utils;
import ar.com.lanvolor.unigis_deliveries.views.viajes.activities.DetalleViajeActivity;

import java.util.ArrayList;
import java.util.List;

public class ViajesGridAdapter extends BaseAdapter {

	/**
	 * Backing list owned by the adapter; setItems copies entries into it instead of keeping the
	 * caller's list.
	 */
	private final List<Viaje> mItems;
	/**
	 * Static, so all instances share it and each construction reassigns it to the "user_session"
	 * preferences.
	 */
	private static SharedPreferences pref;
	private final LayoutInflater inflater;
	Context context;
	Activity mainActivity;
	/**
	 * Receives the tapped row's position, which the caller maps back to a trip.
	 */
	Callable llamado;
	
	// Establece la lista dada como items del adaptador.
	public void setItems(List<Viaje> data) {
		// Clearing and then adding replaces the contents, so an empty list leaves the adapter with
		// no rows.
		mItems.clear();
		mItems.addAll(data);
	}
	
	public ViajesGridAdapter(Activity activity, Context context, Callable llamado) {
		final String PREFS_NAME = "user_session";
		pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		mItems = new ArrayList<Viaje>();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.mainActivity = activity;
		this.llamado = llamado;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the id, so ids stay stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused as they are, but every text, the status colour and both
		// listeners are set again below, so nothing from the previous trip remains.
		if(convertView != null){
			view = convertView;
		}else{
			view = inflater.inflate(R.layout.item_viaje, null);
		}
		
		LinearLayout contenedor = (LinearLayout) view.findViewById(R.id.contenedor_viaje);
		
		TextView nombre = (TextView) view.findViewById(R.id.item_viaje_desc);
		TextView jornada = (TextView) view.findViewById(R.id.item_viaje_id_jornada);
		TextView fecha_jornada = (TextView) view.findViewById(R.id.item_viaje_fecha_jornada);
		TextView tipo_operacion = (TextView) view.findViewById(R.id.item_tipo_operacion);
		TextView paradas = (TextView) view.findViewById(R.id.item_viaje_numero_paradas);
		View estado = (View) view.findViewById(R.id.item_viaje_estado);
		
		final Viaje viaje = mItems.get(position);
		
		// Both dates are formatted once here, so the row and the detail screen receive the same
		// text.
		final String fechaJornada = Utils.formatearFechaJornada(viaje.getFechaJornada(), view.getContext());
		final String fechaInicioPlan =  Utils.formatearFechaJornada(viaje.getFechaInicioPlan(), view.getContext()); 
		
		nombre.setText(viaje.getDescripcion());
		jornada.setText(context.getResources().getString(R.string.item_viaje_id_jornada) + " " + viaje.getIdJornada());
		fecha_jornada.setText(fechaJornada); 
		tipo_operacion.setText(viaje.getTipoOperacion());
		// For example, a trip with 3 stops shows "3 Paradas".
		paradas.setText(viaje.getNumeroDeParadas() + " Paradas");
		
		// mutate gives this row its own drawable, so colouring one status dot does not recolour
		// other rows that share the same background resource.
		GradientDrawable drawable = (GradientDrawable) estado.getBackground().mutate();
		drawable.setColor(viaje.getColorEstado());
		
		// Read for each row from the shared preferences, with 0 when unset, and passed to the
		// long-press handler.
		final int idEstadoViajeActivo = pref.getInt("IdEstadoViajeActivo", 0);
		
		contenedor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final position captured here is the index of the trip bound when this row
				// was last drawn.
				llamado.execute(position);
			}
		});
		
		contenedor.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				detalleViajeActivity(viaje, fechaJornada, fechaInicioPlan, idEstadoViajeActivo);
				//Devuelve true para evitar el onClick
				return true;
			}
		});
		
		return view;
	}

	private void detalleViajeActivity(Viaje viaje, String fechaJornada, String fechaInicioPlan, int idEstadoViajeActivo) {
		
		// Intent para disparar DetalleViajeActivity
		Intent i = new Intent(context, DetalleViajeActivity.class);
		i.putExtra("IdViaje", viaje.getIdViaje());
		i.putExtra("IdEstadoViaje", viaje.getIdEstadoViaje());
		i.putExtra("IdJornada", viaje.getIdJornada());
		i.putExtra("FechaJornada", fechaJornada);
		i.putExtra("TipoOperacion", viaje.getTipoOperacion());
		i.putExtra("CantParadas", viaje.getNumeroDeParadas());
		i.putExtra("Estado", viaje.getEstado());
		i.putExtra("DepositoSalidaDesc",viaje.getDepositoSalidaDescripcion());
		i.putExtra("DepositoLlegadaDesc",viaje.getDepositoLlegadaDescripcion());
		i.putExtra("FechaInicioPlan", fechaInicioPlan);
		i.putExtra("Bultos"	,viaje.getBultos());
		i.putExtra("Volumen"	,viaje.getVolumen());
		i.putExtra("Peso"		,viaje.getPeso());
		i.putExtra("VehiculoRefExt"	, viaje.getVehiculoRefExt());
		
		i.putExtra("IdViajeActivo", 0);
		// Started through mainActivity rather than context, so the result for request code 5 is
		// delivered to that activity.
		mainActivity.startActivityForResult(i, 5);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
