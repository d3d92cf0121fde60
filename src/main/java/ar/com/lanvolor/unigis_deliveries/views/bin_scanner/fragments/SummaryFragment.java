/*
 * Shows a summary for a scanned bin. onCreateView reads the "BIN", "OT" and "destino" strings from
 * the fragment's arguments into three text views. It lists the "pedidos" string list in a
 * ListView, one row per string, through a plain ArrayAdapter. These entries have to be in the
 * arguments bundle before the view is created, because they are read once, there. If there is no
 * arguments bundle, the views keep whatever the fragment_summary layout defines.
 */
package ar.com.lanvolor.unigis_deliveries.views.bin_scanner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.lanvolor.unigis_deliveries.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SummaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SummaryFragment extends Fragment {

    /**
     * Typed as ItemsFragment's listener interface; onDetach sets it to null so a detached fragment
     * holds no reference to it.
     */
    private ItemsFragment.OnFragmentInteractionListener mListener;

    /**
     * Holds the root inflated in onCreateView; it also supplies the Context for the list adapter.
     */
    private View view;

    /**
     * param1 and param2 are not stored; the fragment gets an empty Bundle, so the BIN, OT, destino
     * and pedidos keys must be put into getArguments() before onCreateView runs.
     */
    public static SummaryFragment newInstance(String param1, String param2) {
        SummaryFragment fragment = new SummaryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SummaryFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_summary, container, false);

        TextView binTV = (TextView) view.findViewById(R.id.textview_bin);
        TextView otTV = (TextView) view.findViewById(R.id.textview_ot);
        TextView destinoTV = (TextView) view.findViewById(R.id.textview_destino);
        ListView listView = (ListView) view.findViewById(R.id.listado_resultado_bin);
        // getArguments returns null only if setArguments was never called; then neither the texts
        // nor the list adapter are set.
        Bundle arguments = this.getArguments();

        if (arguments != null) {

            String binValue = arguments.getString("BIN");
            String ot = arguments.getString("OT");
            String destino = arguments.getString("destino");

            otTV.setText(ot);
            binTV.setText(binValue);
            destinoTV.setText(destino);
            // Each string becomes one row drawn with the platform's simple_list_item_1 layout, in
            // list order.
            ArrayList<String> pedidos = arguments.getStringArrayList("pedidos");
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(view.getContext(),
                            android.R.layout.simple_list_item_1,
                            pedidos);
            listView.setAdapter(adapter);

        }

        return view;

    }


    public void reset(){


    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach so no listener outlives the fragment's attachment.
        mListener = null;
    }





}
