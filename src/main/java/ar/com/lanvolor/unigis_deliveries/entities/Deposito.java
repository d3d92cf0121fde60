package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class Deposito {
	private String IdDeposito;
	private String Descripcion;

	/**
	 * json may be null (a non-object entry of the list). A missing id reads "0", so callers that
	 * parse it get 0 and reject it; a missing description reads "".
	 */
	public Deposito(JSONObject json) {
		super();
		if (json == null) json = new JSONObject();
		this.IdDeposito		= json.optString("IdDeposito", "0");
		this.Descripcion	= json.optString("Descripcion", "");
	}

	/**
	 * The spinner shows this text, and the last used deposit is found again by it.
	 */
	public String toString() {
		return Descripcion;
	}

	public String getIdDeposito() {
		return IdDeposito;
	}

	public String getDescripcion() {
		return Descripcion;
	}

}
