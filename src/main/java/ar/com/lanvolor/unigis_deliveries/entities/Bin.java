/*
 * Maps one JSON object to an external reference plus a stop-state id, read once in the constructor
 * and then kept through plain getters and setters.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class Bin {

    private String ReferenciaExterna;

    private int IdEstadoParada;

    /**
     * optString gives an empty string for a missing ReferenciaExterna, and optInt gives 0 for a
     * missing IdEstadoParada, so construction never fails on absent keys.
     */
    public Bin(JSONObject objeto){
        this.setReferenciaExterna(objeto.optString("ReferenciaExterna"));
        this.setIdEstadoParada(objeto.optInt("IdEstadoParada"));
    }

    public String getReferenciaExterna() {
        return ReferenciaExterna;
    }

    public void setReferenciaExterna(String referenciaExterna) {
        ReferenciaExterna = referenciaExterna;
    }

    public int getIdEstadoParada() {
        return IdEstadoParada;
    }

    public void setIdEstadoParada(int idEstadoParada) {
        IdEstadoParada = idEstadoParada;
    }

}
