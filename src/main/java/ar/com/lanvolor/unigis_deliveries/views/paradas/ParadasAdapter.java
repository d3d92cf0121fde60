/*
 * Binds a list of Parada objects to RecyclerView rows, using a full or a compact row layout, and
 * tracks which row the user last tapped. The constructor reads an hour-display mode from the
 * "user_session" preferences once. Each bind fills the row's text, state colour and order icon,
 * then checks the pending state-change store to flag stops with unsent changes. A row tap stores
 * its adapter position in the shared position field before calling the external listener, so that
 * listener can fetch the tapped item through getParada.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.persistence.CambioEstadoPendiente;
import ar.com.lanvolor.unigis_deliveries.persistence.PendingDataSource;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

import java.util.List;

import org.json.JSONObject;

public class ParadasAdapter extends RecyclerView.Adapter<ParadasAdapter.ViewHolderParada> {

    /**
     * Kept by reference, not copied. The checkbox listener and updateParada change the caller's
     * list and its elements in place.
     */
    private final List<Parada> mItems;
    private final LayoutInflater inflater;
    View.OnClickListener mClickListener;
    /**
     * Adapter position of the last tapped row. ViewHolderParada.onClick writes it and getParada
     * reads it; it stays 0 until the first tap.
     */
    protected int position;
    /**
     * Picks the full layout in onCreateViewHolder and gates the stop-type label in asignarDatos.
     * asignarDatos sets it to false when esPendiente is true.
     */
    private boolean detalle = true;
    private boolean esPendiente = false;
    private SharedPreferences sharedPref;
    /**
     * 1 shows the planned time; any other value shows both opening-hour windows.
     */
    private int paradaCampoHora;

    //Se pasa como parametro un detalle indicando si el listado es a usar es el grande o el chico.
    public ParadasAdapter(Activity activity, List<Parada> data, boolean detalle, boolean esPendiente){
        mItems = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.detalle = detalle;
        this.esPendiente = esPendiente;

        sharedPref = activity.getApplicationContext().getSharedPreferences(
                "user_session", activity.getApplicationContext().MODE_PRIVATE);

        // Read only here, with 1 as the default when the key is absent, so a later change to the
        // preference shows only in a newly built adapter.
        paradaCampoHora = sharedPref.getInt("ParadaCampoHora", 1);
    }

    public void setClickListener(View.OnClickListener callback){
        this.mClickListener = callback;
    }
    @Override
    public ViewHolderParada onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = detalle ? inflater.inflate(R.layout.paradas_list_row, null)
                            : inflater.inflate(R.layout.paradas_list_row_alt, null);
        return new ViewHolderParada(view);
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

    /**
     * Called from the click listener, this returns the tapped item, because onClick stores the
     * position before invoking that listener.
     */
    public Parada getParada(){ return this.mItems.get(this.position); }

    /**
     * Compares ids as ints and replaces every matching item, not just the first. No notify method
     * is called, so visible rows keep their old content until they are bound again.
     */
    public void updateParada(Parada p){
        for(int i = 0; i < this.mItems.size(); i++){
            if(this.mItems.get(i).getIdParada() == p.getIdParada()){
                this.mItems.set(i,p);
            }
        }
    }

    public class ViewHolderParada extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView  ref;
        TextView  desc;
        TextView  dir;
        TextView  orden;
        TextView  estado_h;
        View      background_estado;
        TextView  horario;
        TextView  tipo;
        CheckBox  cEnv;
        TextView  Varchar1;
        ImageView t_orden;

        public ViewHolderParada(View itemView){
            super(itemView);
            ref               = (TextView) itemView.findViewById(R.id.parada_list_row_referencia);
            desc              = (TextView) itemView.findViewById(R.id.parada_list_row_descripcion);
            dir               = (TextView) itemView.findViewById(R.id.parada_list_row_direccion);
            orden             = (TextView) itemView.findViewById(R.id.parada_list_row_orden);
            estado_h          = (TextView) itemView.findViewById(R.id.parada_list_row_estado_parada_desc);
            background_estado = itemView.findViewById(R.id.background_parada_bandera);
            horario           = (TextView) itemView.findViewById(R.id.parada_list_row_horario);
            tipo              = (TextView) itemView.findViewById(R.id.parada_list_row_tipo);
            cEnv              = (CheckBox) itemView.findViewById(R.id.chkEnviar);
            Varchar1          = (TextView) itemView.findViewById(R.id.parada_list_row_varchar1);
            t_orden           = (ImageView) itemView.findViewById(R.id.img_tipoOrden);

            cEnv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Se marca la parada de esta fila, no la ultima seleccionada
                    int pos = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION (-1) while the row is being removed
                    // or a layout is pending, and indexing mItems with it would throw.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Parada p = mItems.get(pos);
                    p.setEnviarCambioEstado(isChecked);
                }
            });

            itemView.setOnClickListener(this);
        }

        public void asignarDatos(Parada parada){
            String referencia;
            // An empty reference falls back to the id; for example, IdParada 42 shows "Id: 42".
            if(!parada.getReferencia().equals("")) {
                referencia = parada.getReferencia();
            }else{
                referencia = "Id: "+Integer.toString(parada.getIdParada());
            }
            ref.setText(referencia);
            desc.setText(parada.getDescripcion());
            // When the checked state changes, this call fires the listener set in the constructor,
            // which writes the same value back to this row's Parada.
            cEnv.setChecked(parada.getEnviarCambioEstado());
            Varchar1.setText(parada.getVarchar1());
            // Hidden when blank after trimming, or when it holds the word null in any letter case,
            // such as " Null ".
            if(parada.getVarchar1().trim().equals("") || parada.getVarchar1().trim().toLowerCase().equals("null")){
                Varchar1.setVisibility(View.GONE);
            }else{
                Varchar1.setVisibility(View.VISIBLE);
            }
            // mutate() gives this view its own copy of the drawable, so the colour set here does
            // not spread to other rows that share the same background resource.
            GradientDrawable background = (GradientDrawable) background_estado.getBackground().mutate();
            background.setColor(Parser.parse_color(parada.getColor()));

            // Later checks override earlier ones. Delivery is the default, "P" switches to pickup,
            // and zero other client orders wins over both; a "P" stop with 0 other orders
            // therefore shows the client icon.
            t_orden.setImageResource(R.drawable.parada_entrega);
            if(parada.getTipo_Orden().equals("P")) {
                t_orden.setImageResource(R.drawable.parada_recoleccion);
            }
            if(parada.getOtrasOrdenesCliente() == 0) {
                t_orden.setImageResource(R.drawable.parada_cliente);
            }
            dir.setText(parada.getDireccion());
            estado_h.setText(parada.getEstado());
            orden.setText(Integer.toString(parada.getOrden()));
            if (paradaCampoHora == 1){
                horario.setText(parada.getHorarioPlanificado());
            }else{
                // Builds " <start1> a <end1> - <start2> a <end2>" from the two windows, each
                // converted by Utils.militaryToOrdinaryTime.
                String inicioHora1 = Utils.militaryToOrdinaryTime(parada.getInicioHorario1());
                String finhora1    = Utils.militaryToOrdinaryTime(parada.getFinHorario1());
                String inicioHora2 = Utils.militaryToOrdinaryTime(parada.getInicioHorario2());
                String finhora2    = Utils.militaryToOrdinaryTime(parada.getFinHorario2());
                horario.setText(" "+inicioHora1+" a "+finhora1+" - "+inicioHora2+" a "+finhora2);
            }

            if(esPendiente){
                // This writes the adapter-wide field, not a local one, so the stop-type block
                // below is skipped for this bind and every later one. The three hidden views are
                // never made visible again in this method.
                detalle = false;
                horario.setVisibility(View.GONE);
                dir.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
                orden.setText("--");
            }
            if(detalle){
                if(parada.mostrarTipoParada()){
                    tipo.setText(parada.getTipoParada());
                    tipo.setVisibility(View.VISIBLE);
                }else{
                    tipo.setText("");
                    tipo.setVisibility(View.GONE);
                }
            }

            // The pending store is opened and closed on every bind. The first record whose
            // IdParada matches this stop marks the stop for update and copies its IdEstado. The
            // loop must run before the highlight check at the end of this method, which reads the
            // flag it sets.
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

            //Setea y reformatea localidad
            if (parada.getLocalidad() != null && !parada.getLocalidad().equals("")){
                // Overwrites the address set above; for example, direccion "D" with localidad "L"
                // becomes "D, L".
                dir.setText(parada.getDireccion()+", "+parada.getLocalidad());
            }

            // Once set, actualizar is never cleared in this method, so a flagged stop stays yellow
            // on every later bind.
            if (parada.getActualizar()){
                desc.setBackgroundColor(Color.YELLOW);
            }
            else{
                desc.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onClick(View view) {
            // The position must be stored before the callback runs, because the listener reads it
            // through getParada.
            position = getAdapterPosition();
            mClickListener.onClick(view);
        }
    }
}
