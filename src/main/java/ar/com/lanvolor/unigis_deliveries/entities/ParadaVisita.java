/*
 * Plain holder for one stop visit: the stop id, a boxed Control flag that stays null until set,
 * and a Joda DateTime for the visit start, each with a getter and setter.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import org.joda.time.DateTime;

public class ParadaVisita {
	private int IdParada;	
	private Boolean Control;
	private DateTime InicioVisita;
	
	public int getIdParada() {
		return IdParada;
	}
	public void setIdParada(int idParada) {
		IdParada = idParada;
	}
	public Boolean getControl() {
		return Control;
	}
	public void setControl(Boolean control) {
		Control = control;
	}
	public DateTime getInicioVisita() {
		return InicioVisita;
	}
	public void setInicioVisita(DateTime inicioVisita) {
		InicioVisita = inicioVisita;
	}
	
}
