/*
 * Fills a list with the same stop item rows as ParadaItemAdapter, inflated from
 * parada_item_list_row_alternativo. The only other difference is in the state line. When an item's
 * state quantity is zero, the agreed quantity is shown in its place. Numbers use a shared
 * two-decimal formatter, and the item list is kept by reference.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;

import java.text.DecimalFormat;
import java.util.List;

public class ParadaItemAlternativoAdapter extends BaseAdapter {

    private final List<ParadaItem> mItems;
    private final LayoutInflater inflater;

    public ParadaItemAlternativoAdapter(Activity activity, List<ParadaItem> data){
        mItems = data;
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
        // Position doubles as the id, so ids are not tied to a specific item.
        return position;
    }

    /**
     * Pattern "#.##" gives at most two decimals and no trailing zeros: 5.0 prints "5" and 2.125
     * prints "2.12" under the default half-even rounding.
     */
    private static final DecimalFormat df = new DecimalFormat("#.##");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled view is reused as is, which is sound only because every shown field is
        // rewritten below.
        if(convertView != null) view = convertView;
        else view = inflater.inflate(R.layout.parada_item_list_row_alternativo, null);

        TextView ref = (TextView) view.findViewById(R.id.parada_item_list_row_referencia);
        TextView desc = (TextView) view.findViewById(R.id.parada_item_list_row_descripcion);
        TextView peso = (TextView) view.findViewById(R.id.parada_item_list_row_peso_1);
        TextView vol = (TextView) view.findViewById(R.id.parada_item_list_row_volumen_1);
        TextView cant = (TextView) view.findViewById(R.id.parada_item_list_row_cantidad);
        TextView cantPactada = (TextView) view.findViewById(R.id.parada_item_cantidad_pactada);
        TextView itemCantidadEntregada = (TextView) view.findViewById(R.id.parada_item_cantidad_entregada);

        ParadaItem pi = mItems.get(position);
        ref.setText(pi.getReferenciaExterna());
        desc.setText(pi.getDescripcion());
        peso.setText(df.format(pi.getPeso()) + " kg");
        vol.setText(df.format(pi.getVolumen()) + " m3");
        cant.setText("Cantidad: " + df.format(pi.getCantidad()));
        // Zero is taken to mean no state quantity. With agreed quantity 5, an item quantity of 0
        // shows "<state>: 5" and an item quantity of 2 shows "<state>: 2". A genuine zero
        // therefore cannot be displayed here.
        double cantidadPorEstado = 0;
        if(pi.getItemCantidad()==0)
            cantidadPorEstado = pi.getCantidad();
        else
            cantidadPorEstado = pi.getItemCantidad();
        itemCantidadEntregada.setText(  pi.getEstadoParadaDesc() +
                ": " + df.format(cantidadPorEstado));
        return view;
    }
}
