/*
 * Collects, per stop item, a delivered quantity and a reason, then turns them into strings and
 * checks. Entries live in two SparseArrays keyed by item id and are filled through
 * add_cantidad_entregada, add_cantidad_motivos and incrementaItem. getView reads them to draw
 * rows. obtener_items merges them with the item list for obtener_cantidades_items and the two
 * validators. An item with no entry counts as its agreed quantity when the "parada_item_total"
 * flag in the "user_session" preferences is true, and as zero otherwise. None of the add methods
 * notifies the list, so rows show new entries only when redrawn.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.entities.Motivo;
import ar.com.lanvolor.unigis_deliveries.entities.ParadaItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ParadaItemCantidadAdapter extends BaseAdapter{

    private static final DecimalFormat df = new DecimalFormat("#.##");
    private final List<ParadaItem> mItems;
    private final LayoutInflater inflater;
    /**
     * Read once in the constructor, so later changes to the preference do not affect an existing
     * adapter.
     */
    private boolean parada_item_total = false;
    /**
     * Keyed by item id, not by row position, so entries survive reordering. A second put for the
     * same id replaces the first value.
     */
    private SparseArray<Double> map_cantidades_entregadas = new SparseArray<>();
    /**
     * Holds the motive description as shown to the user. It is turned into a motive id only in
     * obtener_items, by comparing against UNIApp.get_motivos.
     */
    private SparseArray<String> map_cantidades_motivos    = new SparseArray<>();

    public ParadaItemCantidadAdapter(Activity activity, List<ParadaItem> data) {
        mItems = data;
        parada_item_total = activity.getSharedPreferences("user_session", Context.MODE_PRIVATE).getBoolean("parada_item_total", false);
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
        return position;
    }

    /**
     * Builds one entry per item, in list order. The quantity is the entered value if there is one,
     * else the agreed quantity when parada_item_total is set, else 0. The reason is "0" when none
     * was stored or the stored text (such as "-") matches no motive description. If several
     * motives match, the last one wins.
     */
    private List<ItemCantidadEntregada> obtener_items(){
        List<ItemCantidadEntregada> items = new ArrayList<>();

        for(int i = 0; i < mItems.size(); i++){
            ParadaItem pi = mItems.get(i);

            int id = pi.getIdParadaItem();
            Double cantidadP = pi.getCantidad();
            Double cantidad ;
            String idMotivo ="0";
            // A stored entry wins even when it is 0, so an explicit zero overrides the
            // parada_item_total default.
            if(map_cantidades_entregadas.indexOfKey(id) >= 0) cantidad = map_cantidades_entregadas.get(id);
            else cantidad = parada_item_total ? pi.getCantidad() : 0;

            if(map_cantidades_motivos.indexOfKey(id) >= 0){
                String motivo = map_cantidades_motivos.get(id);
                for(Motivo m : UNIApp.get_motivos()){
                    if(m.getDescripcion().equals(motivo))
                        idMotivo= Long.toString(m.getIdMotivo());
                }
            }else{
                idMotivo = "0";
            }


            items.add(new ItemCantidadEntregada(id,cantidadP,cantidad,idMotivo));
        }

        return items;
    }

    /**
     * Replaces rather than adds, so callers that accumulate, like incrementaItem, must read the
     * old value first.
     */
    public void add_cantidad_entregada(int IdParadaItem, double cantidad){
        map_cantidades_entregadas.put(IdParadaItem, cantidad);
    }

    public void add_cantidad_motivos(int IdParadaItem, String motivos){
        map_cantidades_motivos.put(IdParadaItem, motivos);
    }

    /**
     * Each string is "id_quantity_motiveId", built from Double.toString. Item 42 with 3 entered
     * and motive id 7 gives "42_3.0_7", and with no entries and the flag off it gives "42_0.0_0".
     */
    public ArrayList<String> obtener_cantidades_items() {
        ArrayList<String> res = new ArrayList<>();
        for(ItemCantidadEntregada ice : obtener_items()) res.add(ice.toString());

        return res;
    }

    /**
     * True for an empty list or when any item's effective quantity is positive. With
     * parada_item_total set, one item with a positive agreed quantity passes even with nothing
     * entered.
     */
    public boolean validar_cantidades() {

        if(mItems.isEmpty()) return true;

        for(ItemCantidadEntregada ice : obtener_items())
            if(ice.CantidadEntregada > 0) return true;

        return false;
    }

    /**
     * Counts items whose explicitly entered quantity differs from the agreed one while no reason
     * id matched, and returns true if there is at least one. For example, agreed 5, entered 3 and
     * no reason gives true. Items without an entered quantity are never counted, and an empty list
     * returns true.
     */
    public boolean Validar_motivo(){


        if(mItems.isEmpty()) return true;
         int count=0;
        for(ItemCantidadEntregada ice : obtener_items())
        {
            if(map_cantidades_entregadas.get(ice.IdParadaItem) != null)
            {
                double cantidad = map_cantidades_entregadas.get(ice.IdParadaItem);

                // The Double field is unboxed and compared exactly, so 4.999 against 5 already
                // counts as a difference.
                if(ice.cantidadPactada != cantidad && ice.motivo.equals("0")) count++;
        }
        }
        return count>0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView != null) view = convertView;
        else view = inflater.inflate(R.layout.parada_item_cantidad_row, null);

        TextView desc     = (TextView) view.findViewById(R.id.cambio_estado_tile);
        TextView ref      = (TextView) view.findViewById(R.id.parada_item_cantidad_referencia);
        TextView cant     = (TextView) view.findViewById(R.id.parada_item_cantidad_pactada);
        TextView motivo   = (TextView) view.findViewById(R.id.parada_item_cantidad_motivo);
        TextView entregada = (TextView) view.findViewById(R.id.parada_item_cantidad_entregada);


        ParadaItem pi = mItems.get(position);
        ref.setText(pi.getReferenciaExterna());
        desc.setText(pi.getDescripcion());
        cant.setText(df.format(pi.getCantidad()));
        // Cleared first because a recycled row may still show another item's quantity.
        entregada.setText("");

        // Same precedence as obtener_items: the stored entry, then the agreed quantity if
        // parada_item_total is set, else 0.
        if(map_cantidades_entregadas.get(pi.getIdParadaItem()) != null) entregada.setText(df.format(map_cantidades_entregadas.get(pi.getIdParadaItem())));
        else if(parada_item_total) entregada.setText(df.format(pi.getCantidad()));
        else entregada.setText(df.format(0));
        // The row position is stored on both editable views, so code holding only the view can
        // find which item it belongs to.
        entregada.setTag(position);
        motivo.setTag(position);

        // Rows with no stored reason show "-". The loop below replaces it when a key equals this
        // item's id.
        motivo.setText("-");

        for(int i = 0; i < map_cantidades_motivos.size(); i++) {
            int key = map_cantidades_motivos.keyAt(i);
            if(key == pi.getIdParadaItem()) motivo.setText(map_cantidades_motivos.get(key));
        }

        return view;
    }

    /**
     * Finds the first item whose external reference equals s and adds 1 to its entered quantity,
     * starting from 0 rather than the agreed quantity. Scanning the same reference twice yields 2.
     * Returns false and changes nothing when no reference matches.
     */
    public boolean incrementaItem(String s){
        boolean encontrado = false;

        for(int i = 0; i < mItems.size(); i++){
            if(mItems.get(i).getReferenciaExterna().equals(s)){
                int pi = mItems.get(i).getIdParadaItem();
                double cant = map_cantidades_entregadas.get(pi, 0.00);
                add_cantidad_entregada(pi, cant+1);
                encontrado = true;
                break;
            }
        }

        return encontrado;
    }

    public boolean entregaCompleta(){  //verifica que la cantidad entregada total coincida con la pactada
        if(mItems.isEmpty()) return true;

        double ic = 0;
        double ce = 0;

        // Only stored entries are summed on the delivered side, not the parada_item_total
        // defaults. With the flag set and nothing entered, the result is false unless the agreed
        // total is 0. Entries for ids missing from the list still count, and the totals are
        // compared exactly.
        for(int i = 0; i < mItems.size(); i++) ic += mItems.get(i).getCantidad();
        for(int i = 0; i < map_cantidades_entregadas.size(); i++) ce += map_cantidades_entregadas.valueAt(i);

        return ic == ce;
    }

    /**
     * Per-item snapshot built by obtener_items. It pairs the agreed and effective delivered
     * quantities with the matched reason id, where "0" means none.
     */
    private static class ItemCantidadEntregada{
        int IdParadaItem;

        Double cantidadPactada;
         String motivo;
         Double CantidadEntregada;

        ItemCantidadEntregada(int id, double cp, double c, String m){
            IdParadaItem = id;
            cantidadPactada = cp;
            CantidadEntregada = c;
            motivo = m;
        }

        @Override
        public String toString(){
            // Underscore-separated form consumed through obtener_cantidades_items. The quantity
            // always carries a decimal part, e.g. "3.0".
            return IdParadaItem +"_" + CantidadEntregada.toString() + "_" + motivo;
        }
    }
}
