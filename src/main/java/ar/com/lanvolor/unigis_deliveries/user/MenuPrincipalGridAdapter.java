package ar.com.lanvolor.unigis_deliveries.user;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;

/**
 * Filas del menú principal: una etiqueta por opción habilitada.
 */
public class MenuPrincipalGridAdapter extends BaseAdapter {
	private final String[] mItems;
	private final LayoutInflater inflater;

	public MenuPrincipalGridAdapter(Activity activity, String[] items) {
		this.mItems = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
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
			view = inflater.inflate(R.layout.item_menu_principal, parent, false);
		}
		TextView label = (TextView) view.findViewById(R.id.item_menu_principal_label);
		label.setText(mItems[position]);
		return view;
	}
}
