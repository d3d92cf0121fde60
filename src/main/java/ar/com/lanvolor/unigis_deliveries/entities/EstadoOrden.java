/*
 * Serializable order state built from one JSON object. Its fields are public and also reachable
 * through getters and setters, so either path changes the same value.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.io.Serializable;

import org.json.JSONObject;

public class EstadoOrden implements Serializable{

	public long IdEstadoOrden;
	public String Descripcion;
	public String ReferenciaExterna;
	public boolean Barcode;
	public int Color;

	/**
	 * Defaults apply when a key is absent. Barcode becomes true, so a state without that flag
	 * counts as barcode-enabled. Color becomes 0, Descripcion and ReferenciaExterna become empty
	 * strings, and the id becomes 0.
	 */
	public EstadoOrden(JSONObject objeto){

		this.setDescripcion(objeto.optString("Descripcion"));
		// optInt yields an int that is widened into the long field, so the stored id never exceeds
		// the int range.
		this.setIdEstadoOrden(objeto.optInt("IdEstadoOrden"));
		this.setReferenciaExterna(objeto.optString("ReferenciaExterna"));
		this.setBarcode(objeto.optBoolean("Barcode", true));
		this.setColor(objeto.optInt("Color", 0));
	}

	public long getIdEstadoOrden() {
		return IdEstadoOrden;
	}
	public void setIdEstadoOrden(long idEstadoOrden) {
		IdEstadoOrden = idEstadoOrden;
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

	public boolean isBarcode() {
		return Barcode;
	}

	public void setBarcode(boolean barcode) {
		Barcode = barcode;
	}

	public int getColor() {
		return Color;
	}

	public void setColor(int color) {
		Color = color;
	}
}
