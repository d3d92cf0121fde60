/*
 * Lets the user reorder the stops of one trip and saves the new order on the server. The stops
 * come from the "jsonobj" extra through Parada.hydrateArray; `paradas` is the model, and `filas`
 * is its text mirror shown by the ArrayAdapter. Every change follows the same order of calls:
 * change `paradas`, renumerar, then refrescar, so the row labels always show the current order
 * numbers. guardar posts the IdViaje together with one IdParada/Orden pair per stop to
 * "ordenarParadas" and closes the screen only when the reply's "d" is true.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.Parada;
import ar.com.lanvolor.unigis_deliveries.network.JSONReq;
import ar.com.lanvolor.unigis_deliveries.network.RequestManager;
import ar.com.lanvolor.unigis_deliveries.network.RequestUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permite cambiar el orden de las paradas de un viaje y lo envía a "ordenarParadas".
 */
public class OrdenarParadas extends Activity {
    /**
     * Defaults to 0 when the intent has no "IdViaje" extra.
     */
    private int idViaje;
    /**
     * Starts empty, so if the JSON extra fails to parse, the screen shows no rows and guardar
     * sends an empty "Paradas" array.
     */
    private List<Parada> paradas = new ArrayList<>();
    /**
     * Final because the adapter holds this exact list. refrescar must clear and refill it in
     * place, never replace it.
     */
    private final List<String> filas = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordenar_paradas);

        ActionBar ab = getActionBar();
        if (ab != null)
            ab.setTitle("Ordenar Paradas");

        idViaje = getIntent().getIntExtra("IdViaje", 0);
        try {
            paradas = Parada.hydrateArray(new JSONObject(getIntent().getStringExtra("jsonobj")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listado = (ListView) findViewById(R.id.ordenar_paradas_lista);
        // Single choice, so getCheckedItemPosition in mover returns the one row the user selected.
        listado.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, filas);
        listado.setAdapter(adapter);
        refrescar();
    }

    private void refrescar() {
        filas.clear();
        for (Parada p : paradas) {
            // Builds a row label from the order, reference and description, for example "2 - R15 -
            // Depósito Norte".
            filas.add(p.getOrden() + " - " + p.getReferencia() + " - " + p.getDescripcion());
        }
        adapter.notifyDataSetChanged();
    }

    public void subir(View v) {
        mover(-1);
    }

    public void bajar(View v) {
        mover(1);
    }

    private void mover(int delta) {
        int pos = listado.getCheckedItemPosition();
        int destino = pos + delta;
        // Does nothing when no row is selected or the move would leave the list. Example: moving
        // the first row up gives destino = -1.
        if (pos == ListView.INVALID_POSITION || destino < 0 || destino >= paradas.size())
            return;
        // Example: stops A(1), B(2), C(3) with B selected; subir swaps positions 1 and 0, giving
        // B, A, C, and renumerar makes that B=1, A=2, C=3.
        Collections.swap(paradas, pos, destino);
        renumerar();
        refrescar();
        // The selection follows the moved stop, so repeated taps keep moving the same stop.
        listado.setItemChecked(destino, true);
        listado.smoothScrollToPosition(destino);
    }

    /** Orden desde 1 según la posición actual. */
    private void renumerar() {
        for (int i = 0; i < paradas.size(); i++) {
            paradas.get(i).setOrden(i + 1);
        }
    }

    public void guardar(View v) {
        // Renumbers even if nothing was moved, so the orders sent are always 1..n by position. For
        // example, received orders 3, 5, 7 are sent as 1, 2, 3.
        renumerar();
        JSONObject json_params = new JSONObject();
        try {
            JSONArray orden = new JSONArray();
            for (Parada p : paradas) {
                JSONObject item = new JSONObject();
                item.put("IdParada", p.getIdParada());
                item.put("Orden", p.getOrden());
                orden.put(item);
            }
            json_params.put("IdViaje", idViaje);
            json_params.put("Paradas", orden);
        } catch (JSONException e) {
            // If building the JSON fails, the error is only logged and the request is still sent
            // with whatever was built.
            e.printStackTrace();
        }

        JSONReq req = new JSONReq(RequestUtils.makeUrl("ordenarParadas"), json_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                RequestUtils.check_response(res);
                // A reply without a boolean "d" counts as failure and keeps the screen open.
                if (res.optBoolean("d", false)) {
                    Toast.makeText(getApplicationContext(), "Orden de paradas guardado", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "No se pudo guardar el orden", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Toast.makeText(getApplicationContext(), "Error al guardar el orden - Intente más tarde.", Toast.LENGTH_SHORT).show();
            }
        });
        req.setShouldCache(false);
        RequestManager.getInstance().queue().add(req);
    }
}
