/*
 * Trip record that Gson fills from each element of a JSON array, plus helpers that derive display
 * values from it. hydrateArray turns the array into Viaje objects. getDescripcion picks a label
 * according to getIdentificador, which reads the app-wide trip label setting from UNIApp on every
 * call. getColorEstado turns the trip state into a color through UNIApp.getMaquina() and
 * Parser.parse_color. BY_ESTADO sorts trips by state id.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import ar.com.lanvolor.unigis_deliveries.UNIApp;
import ar.com.lanvolor.unigis_deliveries.json.Parser;
import ar.com.lanvolor.unigis_deliveries.util.Utils;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Viaje {
	
	public static enum IDENTIFICADOR {ID, REFERENCIA, DESCRIPCION};
	/**
	 * Orders trips by ascending IdEstadoViaje; for example, state 2 sorts before state 5 because 2
	 * - 5 is negative.
	 */
	public static final Comparator<Viaje> BY_ESTADO = new Comparator<Viaje>(){
		@Override public int compare(Viaje lhs, Viaje rhs) {
			return lhs.IdEstadoViaje - rhs.IdEstadoViaje;
		}};
	private IDENTIFICADOR identificador = IDENTIFICADOR.ID;
	
	/**
	 * Gson fills fields by their exact names, so these names, underscores included (as in
	 * _TipoOperacion and _FechaInicioPlan), must match the keys in the JSON.
	 */
	private int IdViaje;
	private int IdJornada;
	private String Descripcion;
	private String _TipoOperacion;
	private int IdEstadoViaje; 
	private String Estado;
	private String FechaJornada;
	private String DepositoSalidaDescripcion;
	private String DepositoLlegadaDescripcion;
	private String ReferenciaExterna;

	private String _FechaInicioPlan;
	private String VehiculoRefExt;
	
	private double Peso;
	private double Bultos;
	private double Volumen;
	private int NumeroDeParadas;
	
	
	/**
	 * A null array gives an empty list. A JSONException on any element throws away the trips read
	 * so far and also returns an empty list. Each element is turned back into text and parsed by a
	 * new Gson instance.
	 */
	public static List<Viaje> hydrateArray(JSONArray array){
		List<Viaje> list = new ArrayList<Viaje>();;
		if(array == null) return new ArrayList<Viaje>();
		try {
			for(int i = 0; i < array.length(); i++){
				// deserealizar con GSON
				final Viaje viaje = new Gson().fromJson(array.getJSONObject(i).toString(), Viaje.class);
				if(viaje == null)
					continue ;
				list.add(viaje);
			}
			return list;
		} catch (JSONException e) {
			return new ArrayList<Viaje>();
		}
	}
	
	public int getColorEstado(){
		// The int comes from Parser.parse_color applied to the color that UNIApp.getMaquina()
		// holds for this trip's IdEstadoViaje.
		return Parser.parse_color(UNIApp.getMaquina().getColorEstadoViaje(IdEstadoViaje));
	}
	
	public int getNumeroDeParadas() {
		return NumeroDeParadas;
	}
	
	public void setNumeroDeParadas(int numeroDeParadas) {
		NumeroDeParadas = numeroDeParadas;
	}
	
	public int getIdViaje() {
		return IdViaje;
	}
	
	public void setIdViaje(int idViaje) {
		IdViaje = idViaje;
	}
	
	public int getIdJornada() {
		return IdJornada;
	}
	
	public void setIdJornada(int idJornada) {
		IdJornada = idJornada;
	}
	
	public String getDescripcion() {
		// Example with IdViaje 42: ID mode gives "VIAJE 42 " with a trailing space. In DESCRIPCION
		// or REFERENCIA mode, a null or empty result from Utils._string falls back to "VIAJE 42"
		// without the space.
		String ret = "";
		switch (this.getIdentificador()) {
		case ID:
         	ret = "VIAJE " + this.IdViaje + " ";
			break;
		case DESCRIPCION: 
			 ret = Utils._string(this.Descripcion);
			break;
		case REFERENCIA: 
			ret = Utils._string(this.ReferenciaExterna);
			break;
			default: break;
		}
		
		if(Strings.isNullOrEmpty(ret))
			ret = "VIAJE " + this.IdViaje;
		return ret;
	}
	
	public void setDescripcion(String descripcion) {
		Descripcion = descripcion;
	}
	
	public String getTipoOperacion() {
		return _TipoOperacion;
	}
	
	public void setTipoOperacion(String tipoOperacion) {
		_TipoOperacion = tipoOperacion;
	}
	
	public int getIdEstadoViaje() {
		return IdEstadoViaje;
	}
	
	public void setIdEstadoViaje(int idEstadoViaje) {
		IdEstadoViaje = idEstadoViaje;
	}
	
	public String getEstado() {
		return Estado;
	}
	
	public void setEstado(String estado) {
		Estado = estado;
	}
	
	public String getFechaJornada() {
		return FechaJornada;
	}
	
	public void setFechaJornada(String fechaJornada) {
		FechaJornada = fechaJornada;
	}
	
	public String getDepositoSalidaDescripcion() {
		return DepositoSalidaDescripcion;
	}
	
	public void setDepositoSalidaDescripcion(String depositoSalidaDescripcion) {
		DepositoSalidaDescripcion = depositoSalidaDescripcion;
	}
	
	public String getDepositoLlegadaDescripcion() {
		return DepositoLlegadaDescripcion;
	}
	
	public void setDepositoLlegadaDescripcion(String depositoLlegadaDescripcion) {
		DepositoLlegadaDescripcion = depositoLlegadaDescripcion;
	}
	
	public String getFechaInicioPlan() {
		return _FechaInicioPlan;
	}
	
	public void setFechaInicioPlan(String fechaInicioPlan) {
		_FechaInicioPlan = fechaInicioPlan;
	}
	
	public String getVehiculoRefExt() {
		return VehiculoRefExt;
	}
	
	public void setVehiculoRefExt(String vehiculoRefExt) {
		VehiculoRefExt = vehiculoRefExt;
	}
	
	public double getPeso() {
		return Peso;
	}
	
	public void setPeso(double peso) {
		Peso = peso;
	}
	
	public double getBultos() {
		return Bultos;
	}
	
	public void setBultos(double bultos) {
		Bultos = bultos;
	}
	
	public double getVolumen() {
		return Volumen;
	}
	
	public void setVolumen(double volumen) {
		Volumen = volumen;
	}
	
	public void setReferenciaExterna(String referenciaExterna) {
		ReferenciaExterna = referenciaExterna;
	}
	

	/**
	 * Chooses the mode from the lowercased prefix of UNIApp.getEtiquetaViaje(), checking "id",
	 * then "descripci", then "ref"; anything else means ID, and "Referencia", for example, gives
	 * REFERENCIA. The choice is also stored in identificador.
	 */
	public IDENTIFICADOR getIdentificador() {
		if(UNIApp.getEtiquetaViaje().toLowerCase().startsWith("id"))
			return identificador = IDENTIFICADOR.ID;
		else 
			if(UNIApp.getEtiquetaViaje().toLowerCase().startsWith("descripci"))
				return identificador = IDENTIFICADOR.DESCRIPCION;
			else
				if(UNIApp.getEtiquetaViaje().toLowerCase().startsWith("ref"))
					return identificador = IDENTIFICADOR.REFERENCIA;
			  else return identificador = IDENTIFICADOR.ID;

	}
}
