/*
 * Order-type record read from a JSON object. Each of its six text fields (id, description, company
 * id, color, external reference and level) is copied out, with "" as the default for a missing
 * key. The source JSON is kept alongside, and setters change only the copied fields.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class TipoOrden {
	private JSONObject json;
	private String IdTipoOrden;
	private String Descripcion;
	private String IdEmpresa;
	private String Color;
	private String ReferenciaExterna;
	private String Nivel;

	public TipoOrden(JSONObject json) {
		super();
		this.json				= json;
		this.IdTipoOrden		= json.optString("IdTipoOrden", "");
		this.Descripcion		= json.optString("Descripcion", "");
		this.IdEmpresa			= json.optString("IdEmpresa", "");
		this.Color				= json.optString("Color", "");
		this.ReferenciaExterna 	= json.optString("ReferenciaExterna", "");
		this.Nivel				= json.optString("Nivel", "");

	}

	/**
	 * Returns the description rather than the JSON, so anything that renders the object as text
	 * shows Descripcion, which is "" when that key was missing.
	 */
	public String toString() {
		return Descripcion;
	}

	public String getIdTipoOrden() {
		return IdTipoOrden;
	}

	public void setIdTipoOrden(String idTipoOrden) {
		IdTipoOrden = idTipoOrden;
	}

	public String getDescripcion() {
		return Descripcion;
	}

	public void setDescripcion(String descripcion) {
		Descripcion = descripcion;
	}

	public String getIdEmpresa() {
		return IdEmpresa;
	}

	public void setIdEmpresa(String idEmpresa) {
		IdEmpresa = idEmpresa;
	}

	public String getColor() {
		return Color;
	}

	public void setColor(String color) {
		Color = color;
	}

	public String getReferenciaExterna() {
		return ReferenciaExterna;
	}

	public void setReferenciaExterna(String referenciaExterna) {
		ReferenciaExterna = referenciaExterna;
	}

	public String getNivel() {
		return Nivel;
	}

	public void setNivel(String nivel) {
		Nivel = nivel;
	}

}
