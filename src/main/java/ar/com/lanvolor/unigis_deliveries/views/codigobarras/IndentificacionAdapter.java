package ar.com.lanvolor.unigis_deliveries.views.codigobarras;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;

import java.util.List;

/**
 * Muestra cada IdentificacionResultado en una fila item_identificacion.
 */
public class IndentificacionAdapter extends BaseAdapter {
	private final List<IdentificacionResultado> mItems;
	private final LayoutInflater inflater;

	public IndentificacionAdapter(Activity activity, List<IdentificacionResultado> data) {
		this.mItems = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.item_identificacion, parent, false);
		}
		IdentificacionResultado item = mItems.get(position);
		((TextView) view.findViewById(R.id.item_identificacion_referencia)).setText(item.getReferencia());
		((TextView) view.findViewById(R.id.item_identificacion_descripcion)).setText(item.getDescripcion());
		((TextView) view.findViewById(R.id.item_identificacion_direccion)).setText(item.getDireccion());
		((TextView) view.findViewById(R.id.item_identificacion_localidad)).setText(item.getLocalidad());
		return view;
	}
}
