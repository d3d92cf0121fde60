/*
 * Builds an order record from a JSON object by copying out its ids, external reference, address
 * and address-order number. It keeps the source JSON and an error message given by the caller.
 * Setters change the fields afterwards but leave the stored JSON as it was.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class Pedido {

	private JSONObject json;

	private String IdPedido;
	private String IdOperacion;
	private String ReferenciaExterna;
	private String domicilio;

	private String errorMessage;

	private long IdDomicilioOrden;

	public Pedido() {}

	/**
	 * A missing string key becomes "" and a missing IdDomicilioOrden becomes 0; json must not be
	 * null, since every field is read from it.
	 */
	public Pedido(JSONObject json, String errorMessage) {
		super();
		this.json = json;
		this.IdPedido = json.optString("IdPedido", "");
		this.IdOperacion = json.optString("IdOperacion", "");
		this.ReferenciaExterna = json.optString("ReferenciaExterna", "");
		this.domicilio = json.optString("Domicilio", "");
		this.errorMessage = errorMessage;
		this.IdDomicilioOrden = json.optLong("IdDomicilioOrden", 0);
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public String getIdPedido() {
		return IdPedido;
	}

	public void setIdPedido(String idPedido) {
		IdPedido = idPedido;
	}

	public String getIdOperacion() {
		return IdOperacion;
	}

	public void setIdOperacion(String idOperacion) {
		IdOperacion = idOperacion;
	}

	public String getReferenciaExterna() {
		return ReferenciaExterna;
	}

	public void setReferenciaExterna(String referenciaExterna) {
		ReferenciaExterna = referenciaExterna;
	}

	public long getIdDomicilioOrden() {
		return IdDomicilioOrden;
	}

	public void setIdDomicilioOrden(long idDomicilioOrden) {
		IdDomicilioOrden = idDomicilioOrden;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getDomicilio() {
		return domicilio;
	}

	public void setDomicilio(String domicilio) {
		this.domicilio = domicilio;
	}
	
	
	
}
