/*
 * Unit of measure read from a JSON object, with the id defaulting to 0 and the description to ""
 * when absent; it implements Serializable so instances can be written in serialized form.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.Serializable;

import org.json.JSONObject;

public class UnidadMedida implements Serializable {
	private Long IdUnidadMedida;
	private String Descripcion;

	public UnidadMedida(JSONObject obj) {
		this.IdUnidadMedida		= obj.optLong("IdUnidadMedida", 0);
		this.Descripcion 		= obj.optString("Descripcion", "");
	}

	public Long getIdUnidadMedida() {
		return IdUnidadMedida;
	}

	public void setIdUnidadMedida(Long idUnidadMedida) {
		IdUnidadMedida = idUnidadMedida;
	}

	public String getDescripcion() {
		return Descripcion;
	}

	public void setDescripcion(String descripcion) {
		Descripcion = descripcion;
	}

}
