/*
 * Feeds a list view with one row per Domicilio from the list handed in at construction, reading it
 * by position. Each row shows the reference, description, address, locality, district and
 * province. When the address is absent it is rebuilt from street and door number. Any other field
 * whose value is the text "null" is shown as "Sin información".
 */
package ar.com.lanvolor.unigis_deliveries.views.geocodificacion.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Domicilio;

import java.util.List;

public class DomicilioAdapter extends BaseAdapter {
    /**
     * Kept as given, not copied, so the row count and the rows follow whatever this list holds.
     */
    private final List<Domicilio> mItems;
    private final LayoutInflater inflater;

    DomicilioAdapter(Activity activity, List<Domicilio> data) {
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
        // The row id is the position itself, so a row's id changes if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row already has the layout, so it is reused and only its texts are rewritten;
        // otherwise a fresh row is inflated with no parent.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.domicilio_list_row, null);
        }
        TextView ref = (TextView) view.findViewById(R.id.domicilio_list_row_referencia);
        TextView desc = (TextView) view.findViewById(R.id.domicilio_list_row_descripcion);
        TextView dir = (TextView) view.findViewById(R.id.domicilio_list_row_direccion);
        TextView loc = (TextView) view.findViewById(R.id.domicilio_list_row_localidad);
        TextView part = (TextView) view.findViewById(R.id.domicilio_list_row_partido);
        TextView prov = (TextView) view.findViewById(R.id.domicilio_list_row_provincia);

        Domicilio dom = mItems.get(position);

        String direccion = dom.getDireccion();

        // Fallback when the address is null or blank: street and number, each null taken as empty,
        // joined by a space and trimmed. Street "Mitre" with no number gives "Mitre", and both
        // missing give an empty text.
        if (direccion == null || direccion.trim().equals("")) {
            String calle = dom.getCalle();
            String numero = dom.getNumeroPuerta();
            calle = (calle == null)? "":calle;
            numero = (numero == null)? "":numero;
            direccion = calle + " " + numero;
            direccion = direccion.trim();
        }

        dir.setText(direccion);


        // Each of these checks compares against the four-letter text "null", not a null reference;
        // a match shows "Sin información" instead.
        String desc_aux = !dom.getDescripcion().equals("null") ? dom.getDescripcion() : "Sin información";
        desc.setText(desc_aux);

        String localidad_aux = !dom.getLocalidad().equals("null") ? dom.getLocalidad() : "Sin información";
        loc.setText(localidad_aux);

        String partido_aux = !dom.getPartido().equals("null") ? dom.getPartido() : "Sin información";
        part.setText(partido_aux);

        String provincia_aux = !dom.getProvincia().equals("null") ? dom.getProvincia() : "Sin información";
        prov.setText(provincia_aux);

        String ref_aux = !dom.getRefDomicilioExterno().equals("null") ? dom.getRefDomicilioExterno() : "Sin información";
        ref.setText(ref_aux);

        return view;
}
}
