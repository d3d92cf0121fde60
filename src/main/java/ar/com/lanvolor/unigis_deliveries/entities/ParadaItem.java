/*
 * Decodes the item rows of a stop from a JSON response into read-only ParadaItem objects, either
 * from a response whose rows sit under "d" or from a bare array, both going through convert. Every
 * field except Motivo comes from convert; Motivo is only filled in later through its setter.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParadaItem {

    private int IdParadaItem;
    private int IdParada;
    private String ReferenciaExterna;
    private String Descripcion;
    private double Cantidad;
    private double Volumen;
    private double Peso;
    private int ItemCantidad;

    private String Motivo;

    /**
     * A null response or an empty "d" gives an empty list, and a missing "d" throws JSONException,
     * which is caught and also yields an empty list.
     */
    public static List<ParadaItem> hydrateArray(JSONObject res) {
        List<ParadaItem> list = new ArrayList<ParadaItem>();
        try {
            if (res != null && res.getJSONArray("d") != null
                    && res.getJSONArray("d").length() != 0) {
                JSONArray array = res.getJSONArray("d");
                for (int i = 0; i < array.length(); i++) {
                    ParadaItem v = ParadaItem.convert(array.optJSONObject(i));
                    if (v != null)
                        list.add(v);
                }
            } else {
                list = new ArrayList<ParadaItem>(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList<ParadaItem>();
        }
        return list;
    }

    private static ParadaItem convert(JSONObject json) {
        ParadaItem pi = new ParadaItem();
        pi.IdParadaItem = json.optInt("IdParadaItem");
        pi.IdParada = json.optInt("IdParada");

        String ref = json.optString("ReferenciaExterna", "");
        if (ref == null) {
            ref = "";
        }
        pi.ReferenciaExterna = ref;

        String desc = json.optString("Descripcion", "");
        if (desc == null) {
            desc = "";
        }
        pi.Descripcion = desc;
        // A missing quantity counts as 1, whereas Peso and Volumen use optDouble without a default
        // and become NaN when absent.
        pi.Cantidad = json.optDouble("Cantidad", 1);
        pi.Peso = json.optDouble("Peso");
        pi.Volumen = json.optDouble("Volumen");
        pi.ItemCantidad = json.optInt("ItemCantidad");
        pi.EstadoParadaDesc = json.optString("EstadoParada__Descripcion", "");

        return pi;
    }

    public int getIdParadaItem() {
        return IdParadaItem;
    }

    public int getIdParada() {
        return IdParada;
    }

    public String getReferenciaExterna() {
        return ReferenciaExterna;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public double getCantidad() {
        return Cantidad;
    }

    public double getVolumen() {
        return Volumen;
    }

    public double getPeso() {
        return Peso;
    }

    public String getMotivo() {
        return Motivo;
    }

    public void setMotivo(String motivo) {
        this.Motivo = motivo;
    }

    public int getItemCantidad() {
        return ItemCantidad;
    }

    /**
     * Handles a bare array directly, without the "d" lookup or exception handling of the
     * JSONObject overload.
     */
    public static List<ParadaItem> hydrateArray(JSONArray array) {
        List<ParadaItem> ret = new ArrayList<ParadaItem>();
        for (int i = 0; i < array.length(); i++) {
            ParadaItem v = ParadaItem.convert(array.optJSONObject(i));
            if (v != null)
                ret.add(v);
        }
        return ret;
    }

    private String EstadoParadaDesc;

    public String getEstadoParadaDesc() {
        return EstadoParadaDesc;
    }
}
