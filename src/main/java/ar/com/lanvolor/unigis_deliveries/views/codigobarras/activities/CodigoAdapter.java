/*
 * Adapter showing code strings, each row with its text and a delete button. A row's text gets a "
 * (n)" suffix when the string occurs more than once in a separate list mData, counted on every
 * getView. Delete clicks go to the listener given to the constructor that takes one; otherwise
 * they go to the activity itself. The two constructors without a listener reverse the caller's
 * items list in place and keep that same list, so the caller sees the reversed order and later
 * changes to it show here.
 */
package ar.com.lanvolor.unigis_deliveries.views.codigobarras.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodigoAdapter extends BaseAdapter {

    /**
     * The caller's own list, not a copy; getCount and getItem read it directly.
     */
    private final List<String> mItems;
    /**
     * Copied from the data argument only by the (activity, data, items) constructor; with the
     * other constructors it stays empty, so every count is 0 and no suffix appears.
     */
    private final List<String> mData = new ArrayList<String>();
    private final LayoutInflater inflater;
    private Activity activity;
    private View.OnClickListener deleteClickListener;

    public CodigoAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        Collections.reverse(items);
        mItems = items;
        inflater = (LayoutInflater) activity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
    }

    public CodigoAdapter(Activity activity, List<String> items, View.OnClickListener deleteClickListener) {
        this.activity = activity;
        mItems = items;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.deleteClickListener = deleteClickListener;
    }

    public CodigoAdapter(Activity activity, List<String> data, List<String> items) {
        this.activity = activity;
        Collections.reverse(items);
        mItems =  items;
        mData.addAll(data);
        inflater = (LayoutInflater) activity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);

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
        View view = convertView != null
                ? convertView
                : inflater.inflate(
                R.layout.codigo_item_list_row,
                null);
        TextView desc = (TextView) view.findViewById(R.id.textview_descripcion_row);

        String elemento = mItems.get(position);
        int repeticiones = cantidadElementosRepetidos(elemento);

        // Example: items [A] and mData [A, A, B] give "A (2)"; a count of 0 or 1 shows the bare
        // string.
        if (repeticiones > 1) {
            desc.setText(mItems.get(position) + " (" + repeticiones + ")");
        } else {
            desc.setText(mItems.get(position));
        }
        ImageButton eliminar = (ImageButton) view.findViewById(R.id.btn_eliminar_codigo_row);

        if (deleteClickListener == null) {
            // With no listener given, the activity is cast to View.OnClickListener, which throws
            // ClassCastException if it does not implement that interface.
            eliminar.setOnClickListener((View.OnClickListener) activity);
        } else {
            eliminar.setOnClickListener(deleteClickListener);
        }

        return view;
    }


    /**
     * Linear scan of mData on each row bind, so the cost grows with mData's size times the number
     * of rows shown.
     */
    private int cantidadElementosRepetidos(String elemento) {

        int cont = 0;
        for (int j = 0; j < mData.size(); j++) {
            if (mData.get(j).equals(elemento)) {
                cont++;
            }
        }

        return cont;
    }


}
