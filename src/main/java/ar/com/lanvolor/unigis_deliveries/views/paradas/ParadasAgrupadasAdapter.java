/*
 * Shows grouped stops, one row per group with its address and stop count, using a single row
 * layout. Each row has three buttons. The scanner button opens the state-change screen for that
 * row's Parada, the bins button opens a list of that stop's bins as text, and the list button and
 * the row itself report to the external listener after the tapped position is stored. Like the
 * plain stop adapter, each bind also reads the pending state-change store to flag stops with
 * unsent changes.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Bin;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.CambioEstadoParada;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoBines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParadasAgrupadasAdapter extends RecyclerView.Adapter<ParadasAgrupadasAdapter.ViewHolderParada> {

    /**
     * Kept by reference, not copied; updateParada replaces elements in the caller's list.
     */
    private final List<Parada> mItems;
    private final LayoutInflater inflater;
    View.OnClickListener mClickListener;
    /**
     * Position of the last row, or list button, tapped; onClick sets it and getParada reads it.
     */
    protected int position;
    private boolean detalle = true;
    private boolean esPendiente = false;
    /**
     * The application context, used to start the scanner and bins screens from the button
     * listeners.
     */
    private Context context;
    private SharedPreferences sharedPref;
    private int paradaCampoHora;

    public ParadasAgrupadasAdapter(Activity activity, List<Parada> data, boolean detalle, boolean esPendiente){
        mItems = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.detalle = detalle;
        this.esPendiente = esPendiente;
        this.context = activity.getApplicationContext();
        sharedPref = activity.getApplicationContext().getSharedPreferences(
                "user_session", activity.getApplicationContext().MODE_PRIVATE);
        paradaCampoHora = sharedPref.getInt("ParadaCampoHora", 1);
    }

    public void setClickListener(View.OnClickListener callback){
        this.mClickListener = callback;
    }
    @Override
    public ParadasAgrupadasAdapter.ViewHolderParada onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.paradas_list_row_agrupada, null);
        return new ParadasAgrupadasAdapter.ViewHolderParada(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderParada holder, int position) {
        holder.asignarDatos(mItems.get(position));
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Parada getParada(){ return this.mItems.get(this.position); }

    /**
     * Replaces every item with the same IdParada and does not notify the RecyclerView.
     */
    public void updateParada(Parada p){
        for(int i = 0; i < this.mItems.size(); i++){
            if(this.mItems.get(i).getIdParada() == p.getIdParada()){
                this.mItems.set(i,p);
            }
        }
    }

    public class ViewHolderParada extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView desc;
        TextView cont;
        Button boton_listado_paradas;
        Button boton_scanner;
        Button boton_bines;

        /**
         * The row's current position is read at click time, so a recycled holder opens the Parada
         * it now shows. NO_POSITION means the row is being removed or relaid out, and the click is
         * ignored.
         */
        View.OnClickListener onClickScanner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Se abre el scanner para cambiar el estado de la parada
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent i = new Intent(view.getContext(), CambioEstadoParada.class);
                i.putExtra("Parada", (Serializable) mItems.get(pos));
                // Starting an activity from the application context, rather than from an Activity,
                // needs FLAG_ACTIVITY_NEW_TASK. The Parada reaches the new screen as a
                // Serializable extra.
                context.startActivity(Intent.createChooser(i, "Scanner")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };

        View.OnClickListener onClickBines = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Se abren los bines para su listado
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent i = new Intent(view.getContext(), ListadoBines.class);
                ArrayList<String> bines = new ArrayList<String>();
                Parada parada = mItems.get(pos);
                // Each bin becomes "<external reference> -<state id>", for example "B7 -3". A null
                // bin list sends an empty list instead of failing.
                if (parada.BinesOject != null) for (Bin bin:parada.BinesOject) {
                    bines.add(bin.getReferenciaExterna()+" -"+Integer.toString(bin.getIdEstadoParada()));
                }

                i.putStringArrayListExtra("bines", bines);
                context.startActivity(Intent.createChooser(i, "Bines")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };

        public ViewHolderParada(View itemView){
            super(itemView);
            desc              = (TextView) itemView.findViewById(R.id.parada_list_row_descripcion);
            cont              = (TextView) itemView.findViewById(R.id.parada_listrow_cantidad_paradas);

            // The row and the list button share this holder's onClick, so both set position before
            // calling the adapter's listener.
            itemView.setOnClickListener(this);
            boton_listado_paradas = (Button) itemView.findViewById(R.id.button_listado_paradas);
            boton_listado_paradas.setOnClickListener(this);
            boton_scanner = (Button) itemView.findViewById(R.id.button_scanner);
            boton_scanner.setOnClickListener(onClickScanner);
            boton_bines = (Button) itemView.findViewById(R.id.button_listado_bines);
            boton_bines.setOnClickListener(onClickBines);
        }

        public void asignarDatos(Parada parada){
            String txt = " Parada";
            // Only counts above 1 take the plural, so 0 shows "0 Parada" and 3 shows "3 Paradas".
            if(parada.getConteo() > 1) {
                txt = " Paradas";
            }
            desc.setText(parada.getDomicilioOrden());
            cont.setText(Integer.toString(parada.getConteo())+txt);

            // Same lookup as the plain stop adapter. The first pending record with a matching
            // IdParada flags this Parada for update and copies its IdEstado, and a record whose
            // getInt fails is skipped.
            PendingDataSource mDataSource = new PendingDataSource(itemView.getContext());

            mDataSource.open();
            List<CambioEstadoPendiente> pending = mDataSource.getAllPending();
            for (int i = 0; i < pending.size(); i++){
                CambioEstadoPendiente cep = pending.get(i);
                JSONObject js = cep.getData();
                try {
                    if (parada.getIdParada()==js.getInt("IdParada")){
                        parada.setActualizar(true);
                        parada.setIdEstadoParada(js.getInt("IdEstado"));
                        break;
                    }
                } catch (Exception e) {}
            }
            mDataSource.close();

        }

        @Override
        public void onClick(View view) {
            // Stored first so that getParada returns this row inside the listener's callback.
            position = getAdapterPosition();
            mClickListener.onClick(view);
        }
    }
}
