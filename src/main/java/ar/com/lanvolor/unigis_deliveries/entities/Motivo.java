/*
 * Reason entry read from JSON, holding a numeric id and a description.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.Serializable;

import org.json.JSONObject;

/**
*
*Entity usado para mapear los motivos recibidos en JSON.
*
*/

public class Motivo implements Serializable {

    private Long IdMotivo;
    private String Descripcion;

    public Motivo(JSONObject obj) {
        // The id comes from the key "Id", not "IdMotivo". A missing id becomes 0 and a missing
        // description becomes an empty string.
        this.IdMotivo = obj.optLong("Id", 0);
        this.Descripcion = obj.optString("Descripcion", "");
    }

    public Long getIdMotivo() {
        return IdMotivo;
    }

    public void setIdMotivo(Long idMotivo) {
        IdMotivo = idMotivo;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }
}
