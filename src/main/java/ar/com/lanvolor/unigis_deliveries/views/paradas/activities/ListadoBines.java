/*
 * Lists the bin strings received in the "bines" extra. Each row is coloured and labelled by the
 * order state encoded after the string's last '-'. The order states come from JSON cached under
 * "estadosOrden" in the "user_session" preferences. onCreate loads them before installing the
 * adapter, whose getView rewrites each row's text. onStart re-checks the login each time the
 * screen is shown.
 */
package ar.com.lanvolor.unigis_deliveries.views.paradas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.entities.EstadoOrden;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.network.SessionManager;
import ar.com.lanvolor.unigis_deliveries.views.MenuHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ListadoBines extends Activity
{
    private ArrayList<String> bines;
    /**
     * Filled once in onCreate and read by every getView call.
     */
    private ArrayList<EstadoOrden> estadosOrden;
    ListView listview;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_bines);

        bines=getIntent().getStringArrayListExtra("bines");
        JSONArray jarray = new JSONArray();


        listview= (ListView)findViewById(R.id.list_bines);
        listview.setTextFilterEnabled(true);

        pref = getSharedPreferences("user_session", Context.MODE_PRIVATE);

        try {
            // The "[]" default gives an empty state list when nothing is cached. In that case
            // every row keeps its raw text.
            JSONArray jsonArray = new JSONArray(pref.getString("estadosOrden", "[]"));
            estadosOrden = new ArrayList<EstadoOrden>();
            for (int i = 0; i < jsonArray.length(); i++) {
                estadosOrden.add(new EstadoOrden(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String bin = bines.get(position);
                TextView textView = (TextView) super.getView(position, convertView, parent);

                try {
                    // The state id is the text after the last '-'. For "B001 -3", lastIndexOf
                    // gives 5 and the id is 3. A non-numeric suffix throws and falls to the catch
                    // below.
                    int idEstado = Integer.parseInt(bin.substring(bin.lastIndexOf('-') + 1, bin.length()));

                    // When no state matches, the row keeps the plain string set by super.getView.
                    // When several match, the last one wins.
                    for (EstadoOrden estados : estadosOrden) {
                        if (estados.getIdEstadoOrden() == idEstado) {
                            // The row shows a mark in the state's colour, then the text before the
                            // '-' minus the character just before it, then the state description
                            // in the same colour. "B001 -3" shows "B001" followed by that state's
                            // description in parentheses.
                            textView.setText(Html.fromHtml(" <font color="+ Parser.parse_color(estados.getColor()) +">&#9726;</font> " + bin.substring(0, bin.lastIndexOf('-') - 1) + "   <font color=" + Parser.parse_color(estados.getColor()) +">" + "(" + estados.getDescripcion() + ")</font>"));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions without a message show nothing. Either way the row is still
                    // returned, with whatever text it has at that point.
                    if (e.getMessage() != null) {
                        Toast.makeText(getApplicationContext(), "error" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return textView;
            }
        });
}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOnItemSelected(item, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        new SessionManager(getApplicationContext()).check_login();
    }
}
