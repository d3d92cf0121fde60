/*
 * Order summary that keeps the JSON it was built from next to three fields extracted from it.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class Orden {
	
	private String idOrden;
	private String descripcion;
	private String refOrdenExterna;
	private JSONObject json;
	
	public Orden() {}
	
	/**
	 * The three string fields default to empty when their keys are absent.
	 */
	public Orden(JSONObject json) {
		this.json = json;
		this.idOrden = json.optString("IdOrden", ""); 
		this.descripcion = json.optString("Descripcion", "");
		this.refOrdenExterna = json.optString("RefOrdenExterna", "");
	}
	
	@Override
	public String toString() {
		return this.json.toString();
	}

	public String getIdOrden() {
		return idOrden;
	}

	public void setIdOrden(String idOrden) {
		this.idOrden = idOrden;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getRefOrdenExterna() {
		return refOrdenExterna;
	}

	public void setRefOrdenExterna(String refOrdenExterna) {
		this.refOrdenExterna = refOrdenExterna;
	}

}
