/*
 * Fills a list with one row per incident. Each row shows the incident's type, its creation date as
 * day/month/year and its value. A row view handed back by the list is reused, and a new one is
 * inflated from item_list_incidencia only when none is given. The list passed to the constructor
 * is kept by reference, so the rows follow that list's contents when the list redraws.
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
import ar.com.lanvolor.unigis_deliveries.entities.Incidencia;

import java.util.List;

public class IncidenciaAdapter extends BaseAdapter {

    private final List<Incidencia> mItems;
    private final LayoutInflater inflater;

    public IncidenciaAdapter(Activity activity, List<Incidencia> data) {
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
        // The id is just the position, so it names a slot in the list and not a particular
        // incident once items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled view still shows another row's data, so all three text fields are set again
        // below.
        if (convertView != null) view = convertView;
        else view = inflater.inflate(R.layout.item_list_incidencia, null);

        TextView tipo = (TextView) view.findViewById(R.id.incidencia_item_list_tipo);
        TextView fecha = (TextView) view.findViewById(R.id.incidencia_item_list_fecha);
        TextView valor = (TextView) view.findViewById(R.id.incidencia_item_list_valor);

        Incidencia i = mItems.get(position);
        tipo.setText(i.getTipoIncidencia());
        // Day and month are padded through dateToString and the year is printed as is, so day 5,
        // month 3, year 2024 becomes "05/03/2024".
        fecha.setText(dateToString(i.getFechaCreacion().getDayOfMonth()) + "/" + dateToString(i.getFechaCreacion().getMonthOfYear()) + "/" + i.getFechaCreacion().getYear());
        valor.setText("Valor: " + i.getValor());

        return view;
    }

    /**
     * Values below 10 get a leading zero, so 7 becomes "07", while 12 stays "12".
     */
    public String dateToString(int date) {
        if (date < 10) return "0" + date;
        else return "" + date;
    }
}
