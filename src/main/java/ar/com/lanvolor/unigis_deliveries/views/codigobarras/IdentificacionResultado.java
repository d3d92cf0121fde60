package ar.com.lanvolor.unigis_deliveries.views.codigobarras;

/**
 * Una orden encontrada para una etiqueta (respuesta de "buscarEtiqueta").
 */
public class IdentificacionResultado {
	private final String referencia;
	private final String descripcion;
	private final String direccion;
	private final String localidad;

	/** El quinto valor llega siempre vacío y no se muestra. */
	public IdentificacionResultado(String referencia, String descripcion, String direccion, String localidad, String otro) {
		this.referencia = referencia;
		this.descripcion = descripcion;
		this.direccion = direccion;
		this.localidad = localidad;
	}

	public String getReferencia() {
		return referencia;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getLocalidad() {
		return localidad;
	}
}
