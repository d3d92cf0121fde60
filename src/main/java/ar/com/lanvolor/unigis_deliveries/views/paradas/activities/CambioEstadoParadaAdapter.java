/*
 * Backs a list of Maquina.Transicion objects, one row per transition. Each row shows the
 * transition's description, and its flag background is colored from the transition's color string
 * through Parser.parse_color. The item id is simply the row position.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.states.Maquina;

import java.util.List;

/**
 * Una fila por transición posible, en el orden recibido: la posición es el índice en la lista.
 */
public class CambioEstadoParadaAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, so getCount and getView always read its current
     * contents.
     */
    private final List<Maquina.Transicion> mItems;
    private final LayoutInflater inflater;

    public CambioEstadoParadaAdapter(Activity activity, List<Maquina.Transicion> data) {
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
        // The id is the position, so a row's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            // A recycled row is reused as it is. Both the text and the color are set again below,
            // so they match the current transition, except when the color fails to parse.
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.item_transicion, parent, false);
        }
        Maquina.Transicion tr = mItems.get(position);
        TextView descripcion = (TextView) view.findViewById(R.id.transicion_text_estado);
        descripcion.setText(tr.getDescripcion());

        // mutate() para que el color de una fila no cambie el de las otras.
        GradientDrawable bandera = (GradientDrawable) view.findViewById(R.id.transicion_background_bandera).getBackground().mutate();
        // If the color string fails to parse, the exception is only logged and the row is still
        // returned with its text set.
        try {
            bandera.setColor(Parser.parse_color(tr.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
