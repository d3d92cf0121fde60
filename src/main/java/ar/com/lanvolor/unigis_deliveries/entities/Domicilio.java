package ar.com.lanvolor.unigis_deliveries.entities;

import org.json.JSONObject;

public class Domicilio {
	private long IdDomicilioOrden;
	private String Direccion;
	private String Calle;
	private String NumeroPuerta;
	private String Descripcion;
	private String Localidad;
	private String Partido;
	private String Provincia;
	private String RefDomicilioExterno;

	/**
	 * json may be null. Direccion, Calle and NumeroPuerta are null when missing or JSON null (the
	 * adapter rebuilds the address from the parts). The other texts read "null" when missing or
	 * JSON null, which DomicilioAdapter shows as "Sin información".
	 */
	public Domicilio(JSONObject json) {
		super();
		if (json == null) json = new JSONObject();
		this.IdDomicilioOrden		= json.optLong("IdDomicilioOrden");
		this.Direccion				= json.isNull("Direccion") ? null : json.optString("Direccion");
		this.Calle					= json.isNull("Calle") ? null : json.optString("Calle");
		this.NumeroPuerta			= json.isNull("NumeroPuerta") ? null : json.optString("NumeroPuerta");
		this.Descripcion			= json.optString("Descripcion", "null");
		this.Localidad				= json.optString("Localidad", "null");
		this.Partido				= json.optString("Partido", "null");
		this.Provincia				= json.optString("Provincia", "null");
		this.RefDomicilioExterno	= json.optString("RefDomicilioExterno", "null");
	}

	public long getIdDomicilioOrden() {
		return IdDomicilioOrden;
	}

	public String getDireccion() {
		return Direccion;
	}

	public String getCalle() {
		return Calle;
	}

	public String getNumeroPuerta() {
		return NumeroPuerta;
	}

	public String getDescripcion() {
		return Descripcion;
	}

	public String getLocalidad() {
		return Localidad;
	}

	public String getPartido() {
		return Partido;
	}

	public String getProvincia() {
		return Provincia;
	}

	public String getRefDomicilioExterno() {
		return RefDomicilioExterno;
	}

}
