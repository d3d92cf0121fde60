/*
 * Serializable request-state description read from one JSON object. Its fields are public and also
 * exposed through getters and setters that write the same fields.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.Serializable;

import org.json.JSONObject;

public class EstadoPedido implements Serializable{

	public String Descripcion;
	public int IdEstadoPedido;
	public String ReferenciaExterna;

	public EstadoPedido(JSONObject objeto){

		// A missing Descripcion or ReferenciaExterna becomes an empty string, so these fields are
		// never null right after construction.
		this.setDescripcion(objeto.optString("Descripcion"));
		// A missing key leaves it at 0.
		this.setIdEstadoPedido(objeto.optInt("IdEstadoPedido"));
		this.setReferenciaExterna(objeto.optString("ReferenciaExterna"));
	}

	public int getIdEstadoPedido() {
		return IdEstadoPedido;
	}
	public void setIdEstadoPedido(int idEstado) {
		IdEstadoPedido = idEstado;
	}
	public String getDescripcion() {
		return Descripcion;
	}
	public void setDescripcion(String descripcion) {
		Descripcion = descripcion;
	}
	public String getReferenciaExterna() {
		return ReferenciaExterna;
	}
	public void setReferenciaExterna(String referenciaExterna) {
		ReferenciaExterna = referenciaExterna;
	}

}
