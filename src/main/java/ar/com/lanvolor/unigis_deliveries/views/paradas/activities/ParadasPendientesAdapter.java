/*
 * Renders a list of id/Parada pairs as compact rows that show only the reference, a colored status
 * flag and a fixed order placeholder. The adapter keeps the list it is given rather than a copy,
 * so changes the caller makes to that list appear after notifyDataSetChanged.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.json.Parser;

import java.util.List;

public class ParadasPendientesAdapter extends BaseAdapter {
    private final List<Pair<Integer, Parada>> mItems;
    private final LayoutInflater inflater;

    public ParadasPendientesAdapter( Activity context, List<Pair<Integer, Parada>> data ) {
        mItems   = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the row id, so ids do not stay with an item if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.paradas_list_row, null);
        
        TextView referencia  = (TextView) rowView.findViewById(R.id.parada_list_row_referencia);
        TextView descripcion = (TextView) rowView.findViewById(R.id.parada_list_row_descripcion);
        TextView direccion   = (TextView) rowView.findViewById(R.id.parada_list_row_direccion);
        TextView orden       = (TextView) rowView.findViewById(R.id.parada_list_row_orden);
        CheckBox cEnv = (CheckBox) rowView.findViewById(R.id.chkEnviar);

        Pair<Integer, Parada> pairParada = mItems.get(position);
        Parada                p          = pairParada.second;
        
        // Falls back to the numeric id when the reference is empty, e.g. an empty reference with
        // id 42 shows "Id: 42".
        referencia.setText( !p.getReferencia().equals("") ? p.getReferencia() : "Id: " + Integer.toString(p.getIdParada()) );
        descripcion.setText( p.getDescripcion() );
        cEnv.setChecked(p.getEnviarCambioEstado());

        View background_estado = rowView.findViewById(R.id.background_parada_bandera);
        // mutate() gives this row its own drawable state, so setting the color does not repaint
        // other rows that share the same background drawable.
        GradientDrawable g = ((GradientDrawable)background_estado.getBackground().mutate());
            g.setColor(Parser.parse_color(p.getColor()));
        
        TextView horario = (TextView) rowView.findViewById(R.id.parada_list_row_horario);

        // Ocultar
        cEnv.setVisibility(View.GONE);
        horario.setVisibility(View.GONE);
        direccion.setVisibility(View.GONE);
        descripcion.setVisibility(View.GONE);
        orden.setText("--");

        return rowView;
    }
}
