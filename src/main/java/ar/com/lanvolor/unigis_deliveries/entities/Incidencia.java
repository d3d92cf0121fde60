/*
 * Read-only incident built from JSON. The creation date arrives as text with milliseconds inside
 * parentheses, and parseDate turns it into an instant that is stored as a UTC DateTime.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class Incidencia {

	private String idIncidencia;
	private DateTime fechaCreacion;
	private String tipoIncidencia;
	private int valor;

	public Incidencia(JSONObject obj) {

		this.idIncidencia = obj.optString("IdIncidencia", "");
		// A missing or unparseable date becomes -1, which DateTime reads as one millisecond before
		// the epoch rather than as an error.
		this.fechaCreacion = new DateTime(parseDate(obj.optString("FechaCreacion", "")), DateTimeZone.UTC);
		this.tipoIncidencia = obj.optString("Descripcion", "");
		this.valor = obj.optInt("Valor", 0);
	}

	public String getIdIncidencia() {
		return idIncidencia;
	}

	public DateTime getFechaCreacion() {
		return fechaCreacion;
	}

	public String getTipoIncidencia() {
		return tipoIncidencia;
	}

	public int getValor() {
		return valor;
	}
	
	/**
	 * Takes the text between the first "(" and first ")" and parses it as a long. For example,
	 * "/Date(1000)/" gives i=5 and f=10, so the substring "1000" yields 1000. Blank input, a
	 * missing parenthesis, or content such as "1000-0300" that Long.parseLong rejects all return
	 * -1.
	 */
	private static long parseDate(String date) {
		long l = -1;
		
		if (!date.trim().isEmpty()) {
			int i = date.indexOf("(");
			int f = date.indexOf(")");
			
			if (f >= 0 && i >= 0) {
				String sLong = date.substring(i + 1, f);
				
				try {
					l = Long.parseLong(sLong);
				} catch (NumberFormatException e) {
					// si no es numérico se devuelve -1
				}
			}
		}
		
		return l;
	}

}
