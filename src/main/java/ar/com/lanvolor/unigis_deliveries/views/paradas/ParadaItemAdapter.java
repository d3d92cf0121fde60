/*
 * Fills a list with one row per stop item, inflated from parada_item_list_row unless the list
 * hands back a view to reuse. Each row shows the external reference and the description. It also
 * shows weight in kg, volume in m3 and the quantity. The last line pairs the stop state's
 * description with the item's quantity for that state. All numbers pass through one shared
 * two-decimal formatter. The item list is kept by reference and not copied.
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

public class ParadaItemAdapter extends BaseAdapter {

    private final List<ParadaItem> mItems;
    private final LayoutInflater inflater;

    public ParadaItemAdapter(Activity activity, List<ParadaItem> data){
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
        // Position doubles as the id, so ids follow list order and not item identity.
        return position;
    }

    /**
     * "#.##" keeps at most two decimals and drops trailing zeros: 12.0 prints "12" and 3.456
     * prints "3.46". The decimal separator follows the default locale.
     */
    private static final DecimalFormat df = new DecimalFormat("#.##");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Reused views keep old text, but each field filled below is overwritten for the current
        // item.
        if(convertView != null) view = convertView;
        else view = inflater.inflate(R.layout.parada_item_list_row, null);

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
        // The state quantity is shown exactly as stored, so an item with 0 prints "<state>: 0".
        // The alternative adapter instead falls back to the agreed quantity in that case.
        double cantidadPorEstado = pi.getItemCantidad();
        itemCantidadEntregada.setText(  pi.getEstadoParadaDesc() +
                                        ": " + df.format(cantidadPorEstado));
        return view;
    }
}
