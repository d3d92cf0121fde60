/*
 * Holds a state machine for stops, built from one JSON configuration object. It covers stop
 * states, the transitions between them with what each transition requires (signature, photo,
 * reason, survey and so on), trip states and their transitions, order states, stop types and
 * incident types. hidrateMaquina is the only loader: it clears every map, then parses stop states
 * and surveys before the transitions that point at them. Most maps are static and shared by all
 * instances and by the static getters, while the per-origin transition lists and incident types
 * belong to the instance that was hydrated. Several id lookups fall back to "?", 0 or true for
 * unknown ids instead of failing.
 */
package ar.com.lanvolor.unigis_deliveries.states;

import android.util.SparseArray;

import ar.com.lanvolor.unigis_deliveries.entities.EstadoPedido;

import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maquina {
	
	/**
	 * A reason attached to a transition; hidrateMaquina sets its private fields directly, and
	 * equality covers both the id and the description.
	 */
	public static class Motivo implements Serializable {
		private int IdMotivo;
		private String Descripcion;
		
		/**
		 * Combines description and id with the usual 31 multiplier, counting a null description as
		 * 0; e.g. IdMotivo 5 with a null description gives 31 * (31 * 1 + 0) + 5 = 966.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((Descripcion == null) ? 0 : Descripcion.hashCode());
			result = prime * result + IdMotivo;
			return result;
		}

		/**
		 * Two reasons are equal only when they have the same concrete class, the same IdMotivo and
		 * the same description, where two null descriptions match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Motivo other = (Motivo) obj;
			if (Descripcion == null) {
				if (other.Descripcion != null)
					return false;
			} else if (!Descripcion.equals(other.Descripcion))
				return false;
			if (IdMotivo != other.IdMotivo)
				return false;
			return true;
		}

		public int getId() {
			return IdMotivo;
		}

		public String getDescripcion() {
			return Descripcion;
		}
	}
	/**
	 * One selectable value of an incident type, filled by Gson from the incident type JSON; its
	 * display text from toString is Label.
	 */
	public static class TipoIncidenciaValor implements Serializable {
		public int IdTipoIncidenciaValor;
		public String Label;
		public BigDecimal Valor;
		@SuppressWarnings("unused")
		public int Orden;
		public int IdTipoIncidencia;
		
		@Override
		public String toString(){
			return this.Label;
		}
	}
	/**
	 * Incident type built by Gson from each TiposIncidencia entry, so field names must match the
	 * JSON keys exactly; list fields stay null when their keys are absent.
	 */
	public static class TipoIncidencia implements Serializable {
		public String Descripcion;
		public int IdTipoIncidencia;
		public int IdEmpresa;
		public String EntidadAplicable;
		public String CondicionDinamica;
		public boolean PermiteFirma, PermiteFoto, PermiteValor;
		public String LabelValor;
		public List<TipoIncidenciaValor> Valores;
		public Integer CantidadMaxima;
		public List<Motivo> Motivos;
		
		/**
		 * Returns the reason descriptions in list order, with index i holding the description of
		 * Motivos element i.
		 */
		public String[] getMotivosAsArray(){
			String[] a = new String[this.Motivos.size()];
			for(int i = 0; i < this.Motivos.size(); i++){
				a[i] = this.Motivos.get(i).Descripcion;
			}
			return a;
		}
		
		
		@Override
		public String toString(){
			return this.Descripcion;
		}
	}
	public static class TipoParada implements Serializable {
		public int IdTipoParada;
		public String Descripcion;
	}
	/**
	 * Immutable stop state with no getters; Maquina reads its fields directly in getEstado,
	 * getColorEstado, getPermiteParada and the transition getters.
	 */
	public static class EstadoParada implements Serializable {
		
		private final int IdEstadoParada;
		private final String Descripcion;
		private final int Color;
		private final boolean PermiteParada;
		
		EstadoParada(int id, String desc, int c, boolean pp){
			this.IdEstadoParada = id;
			this.Descripcion = desc;
			this.Color = c;
			this.PermiteParada = pp;
		}

	}

	/**
	 * One allowed move out of a stop state, populated field by field in hidrateMaquina;
	 * description, id and color are read from the destination state rather than stored here.
	 */
	public static class Transicion implements Serializable {
		private EstadoParada destino;
		private boolean firma, foto, control, motivo;
		private boolean RequiereObservacion;
		private boolean validacion_cantidades;
		private boolean modificarUbicacion = false;
		private boolean permiteEtiqueta = false;
		/**
		 * Key of this transition in the static Transiciones map.
		 */
		private Integer idEstadoParadaTransicion;
		private Integer idEstadoParadaTransicionAlternativo;
		/**
		 * null means the transition is offered for every stop type; see transiciones().
		 */
		private Integer id_tipo_parada;
		/**
		 * Positive survey id from the JSON, or -1 when none was given.
		 */
		private Integer IdEncuesta;
		public Integer cantidadFoto;
		public List<Transicion> transicion;
		private List<Motivo> Motivos = new ArrayList<Motivo>();
		private Encuesta encuesta = null;
		
		public int getIdEstadoParada() {
			return destino.IdEstadoParada;
		}

		public String getDescripcion() {
			return destino.Descripcion;
		}
		
		public int getColor() {
			return destino.Color;
		}
		
		public List<Motivo> getMotivos(){
			return this.Motivos;
		}
		
		public String[] getMotivosAsArray(){
			// Same mapping as in TipoIncidencia, over this transition's reasons, which
			// hidrateMaquina always sets to a new list.
			String[] a = new String[this.Motivos.size()];
			for(int i = 0; i < this.Motivos.size(); i++){
				a[i] = this.Motivos.get(i).Descripcion;
			}
			return a;
		}
		
		public boolean requiereFirma() {
			return firma;
		}
		
		public boolean requiereFoto() {
			return foto;
		}
		
		public boolean requiereControl() {
			return control;
		}
		
		public boolean requiereObservacion() {
			return RequiereObservacion;
		}
		
		public boolean requiereValidacionCantidades() {
			return this.validacion_cantidades;
		}
		
		public boolean requiereMotivo() {
			return motivo;
		}
		
		public boolean permiteModicarUbicacion() {
			return modificarUbicacion;
		}

		public boolean permiteEtiqueta() {
			return permiteEtiqueta;
		}

		/**
		 * Holds -1 when the JSON had no alternative transition id.
		 */
		public Integer getIdEstadoParadaTransicionAlternativo() {
			return idEstadoParadaTransicionAlternativo;
		}
		
		/**
		 * True only when hidrateMaquina found a parsed survey whose id equals this transition's
		 * IdEncuesta.
		 */
		public boolean tiene_encuesta() {
			return encuesta != null;
		}
		
		public Encuesta encuesta() {
			return encuesta;
		}

		public Integer getCantidadFoto() {
			return this.cantidadFoto;
		}
	}

	public static class EncuestaPreguntaOpcionRespuesta implements Serializable {
		public int IdEncuestaPreguntaOpcionRespuesta;
		public String OpcionRespuesta;
	}

	/**
	 * Survey question built by Gson; Orden drives the ascending sort applied after a survey's
	 * questions are parsed.
	 */
	public static class EncuestaPregunta implements Serializable {
		public int IdEncuestaPregunta;
		public int IdEncuesta;
		public int Orden;
		public int Tipo;
		public String Pregunta;
		public int Fotos;
		public List<EncuestaPreguntaOpcionRespuesta> Opciones;

        @SuppressWarnings("unused")
        public String Formato;
	}

	public static class Encuesta implements Serializable {
		public int IdEncuesta;
		public String Descripcion;
		public boolean Opcional;
		public List<EncuestaPregunta> Preguntas;
	}

	/**
	 * Trip state deserialized by Gson from EstadosViaje and keyed by IdEstadoViaje in
	 * estados_viaje.
	 */
	public static class EstadoViaje implements Serializable{
		private int IdEstadoViaje;
		private int IdSeguimientoEstado;
		private String Descripcion;
		private int Color;
		public int getIdEstadoViaje() {
			return IdEstadoViaje;
		}
		public void setIdEstadoViaje(int idEstadoViaje) {
			IdEstadoViaje = idEstadoViaje;
		}
		public int getIdSeguimientoEstado() {
			return IdSeguimientoEstado;
		}
		public void setIdSeguimientoEstado(int idSeguimientoEstado) {
			IdSeguimientoEstado = idSeguimientoEstado;
		}
		public String getDescripcion() {
			return Descripcion;
		}
		public void setDescripcion(String descripcion) {
			Descripcion = descripcion;
		}
		public int getColor() {
			return Color;
		}
		public void setColor(int color) {
			Color = color;
		}
	}

	/**
	 * Link between two trip states by id; getEstadoViajeTransiciones resolves the destination id
	 * through estados_viaje.
	 */
	public static class EstadoViajeTransicion implements Serializable{
		private int IdEstadoViajeTransicion;
		private int IdEstadoViajeOrigen;
		private int IdEstadoViajeDestino;
		public int getIdEstadoViajeOrigen() {
			return IdEstadoViajeOrigen;
		}
		public int getIdEstadoViajeDestino() {
			return IdEstadoViajeDestino;
		}

	}
	/**
	 * Stop states by IdEstadoParada; because this map is static, any instance's hidrateMaquina
	 * replaces it for all instances.
	 */
	public static SparseArray<EstadoParada> estados = new SparseArray<Maquina.EstadoParada>();
	/**
	 * Per-instance lists of transitions keyed by origin stop state; every parsed stop state gets a
	 * list, possibly empty.
	 */
	private SparseArray<List<Transicion>> estado_transiciones = new SparseArray<List<Transicion>>();
	private static SparseArray<EstadoViaje> estados_viaje = new SparseArray<EstadoViaje>();
	
    private static SparseArray<EstadoPedido> estados_pedido = new SparseArray<EstadoPedido>();
	public static SparseArray<TipoParada> tipos_parada = new SparseArray<TipoParada>();
	private SparseArray<TipoIncidencia> tipos_incidencia = new SparseArray<TipoIncidencia>();
	/**
	 * Every stop transition keyed by IdEstadoParadaTransicion; a later transition with the same id
	 * replaces the earlier one.
	 */
	public static SparseArray<Transicion> Transiciones = new SparseArray<Transicion>();
	public static SparseArray<EstadoViajeTransicion> estadoViajeTransiciones = new SparseArray<EstadoViajeTransicion>();
	
	public String getEstado(int id_estado){
		if(estados.indexOfKey(id_estado) < 0) return "?";
		else return estados.get(id_estado).Descripcion;
	}
	
	public boolean getPermiteParada(int id_estado){
		// A state id that was not loaded is treated as allowing the stop.
		if(estados.indexOfKey(id_estado) < 0) return true;
		return estados.get(id_estado).PermiteParada;
	}
	
	public boolean existeEstado(int id){
		return estados.indexOfKey(id) >= 0;
	}
	
	public String getTipoParada(int id){
		if(tipos_parada.indexOfKey(id) < 0) return "?";
		else return tipos_parada.get(id).Descripcion;
	}

	/**
	 * One shared Gson instance serves every deserialization in hidrateMaquina.
	 */
	private static final Gson gson = new Gson();
	public int getColorEstado(int id_estado){
		if(estados.indexOfKey(id_estado) < 0) return 0;
		else return estados.get(id_estado).Color;
	}
	
	/**
	 * Rebuilds the whole machine from d. Estados, EstadosViaje, TiposParada and Transiciones are
	 * required, so if one is missing a JSONException is thrown after the maps were already
	 * cleared, leaving them partly filled. EstadosPedido, TiposIncidencia, Encuestas and
	 * TransicionesEstadoViaje may be absent.
	 */
	public void hidrateMaquina(JSONObject d) throws JSONException{
		estados.clear();
		this.estado_transiciones.clear();
		this.estados_viaje.clear();
		estados_pedido.clear();
		
		tipos_parada.clear();
		this.tipos_incidencia.clear();
		Transiciones.clear();
		estadoViajeTransiciones.clear();

		// Stop states come first because the transition loop below looks up destinations in
		// estados and appends to the origin's list in estado_transiciones; Color defaults to 0 and
		// PermiteMobile to true.
		JSONArray a_estados = d.getJSONArray("Estados");
		for(int i = 0; i < a_estados.length(); i++){
			JSONObject ep = a_estados.getJSONObject(i);
			int id = ep.getInt("IdEstadoParada");
			int c = ep.optInt("Color", 0);
			String desc = ep.getString("Descripcion");
			boolean pp = ep.optBoolean("PermiteMobile", true);
			estados.put(id, new EstadoParada(id, desc, c, pp));
			// A repeated stop state id keeps its existing transition list, while the state object
			// itself is replaced.
			if(this.estado_transiciones.indexOfKey(id) < 0)
				this.estado_transiciones.put(id, new ArrayList<Maquina.Transicion>());
		}


		JSONArray a_estados_v = d.getJSONArray("EstadosViaje");
		for(int i = 0; i < a_estados_v.length(); i++){
			// Each entry is turned back into text and handed to Gson, which fills the fields whose
			// names match the JSON keys.
			EstadoViaje ev = gson.fromJson(a_estados_v.getJSONObject(i).toString(), EstadoViaje.class);
			estados_viaje.put(ev.IdEstadoViaje, ev);
		}

        if(d.has("EstadosPedido")) {
            JSONArray a_estados_p = d.getJSONArray("EstadosPedido");
            for (int i = 0; i < a_estados_p.length(); i++) {
                EstadoPedido ep = gson.fromJson(a_estados_p.getJSONObject(i).toString(),
                        EstadoPedido.class);
                estados_pedido.put(ep.getIdEstadoPedido(), ep);
            }
        }

		JSONArray a_tipos_incidencia = d.optJSONArray("TiposIncidencia");
		if (a_tipos_incidencia != null) for(int i = 0; i < a_tipos_incidencia.length(); i++){
			TipoIncidencia ti = gson.fromJson(a_tipos_incidencia.getJSONObject(i).toString(), TipoIncidencia.class);
			this.tipos_incidencia.put(ti.IdTipoIncidencia, ti);
		}
		

		// Surveys are collected in a local map keyed by IdEncuesta (0 when missing) only so the
		// transitions below can be linked to them; they are not kept anywhere else.
		SparseArray<Encuesta> map_encuestas = new SparseArray<Maquina.Encuesta>();
		
		JSONArray a_encuestas = d.optJSONArray("Encuestas");
		if (a_encuestas != null) for(int i = 0; i < a_encuestas.length(); i++){
			JSONObject encuesta = a_encuestas.getJSONObject(i);
			Encuesta enc = new Encuesta();
			
			enc.IdEncuesta = encuesta.optInt("IdEncuesta");
			enc.Descripcion = encuesta.optString("Descripcion");
			enc.Opcional = encuesta.optBoolean("Opcional");
			JSONArray preguntas = encuesta.optJSONArray("Preguntas");
			if (preguntas != null) {
				enc.Preguntas = new ArrayList<EncuestaPregunta>();
				for(int ip = 0; ip < preguntas.length(); ip++){
					JSONObject o_ep = preguntas.getJSONObject(ip);
					EncuestaPregunta ep = gson.fromJson(o_ep.toString(), EncuestaPregunta.class);
					enc.Preguntas.add(ep);
				}
				// Questions are put in ascending Orden, e.g. Orden 2, 1, 3 becomes 1, 2, 3.
				Collections.sort(enc.Preguntas, new Comparator<EncuestaPregunta>() {
					@Override
					public int compare(EncuestaPregunta o1, EncuestaPregunta o2) {
						return o1.Orden - o2.Orden;
					}
				});
			}
			map_encuestas.put(enc.IdEncuesta, enc);
		}
		
		JSONArray a_tipos_parada = d.getJSONArray("TiposParada");
		for(int i = 0; i < a_tipos_parada.length(); i++){
			TipoParada tp = gson.fromJson(a_tipos_parada.getJSONObject(i).toString(), TipoParada.class);
			tipos_parada.put(tp.IdTipoParada, tp);
		}
		
		JSONArray a_trans = d.getJSONArray("Transiciones");
		for(int i = 0; i < a_trans.length(); i++){
			JSONObject tr = a_trans.getJSONObject(i);
			int id_origen = tr.getInt("IdEstadoParadaOrigen");
			// The destination resolves to the EstadoParada parsed above, so the transition shares
			// that object.
			EstadoParada ep_destino = estados.get(tr.getInt("IdEstadoParadaDestino"));
			
			Transicion transicion = new Transicion();
			transicion.destino = ep_destino;
			transicion.firma = tr.getBoolean("RequiereFirma");
			transicion.foto = tr.getBoolean("RequiereFoto");
			// CantidadFoto defaults to 1, and a missing alternative transition id defaults to -1.
			transicion.cantidadFoto = tr.optInt("CantidadFoto",1);
			transicion.motivo = tr.getBoolean("RequiereMotivo");
			transicion.control = tr.getBoolean("RequiereControl");
			transicion.modificarUbicacion = tr.getBoolean("PermiteModificarUbicacion");
			transicion.RequiereObservacion = tr.getBoolean("RequiereObservacion");
			transicion.idEstadoParadaTransicion = tr.getInt("IdEstadoParadaTransicion");
			transicion.idEstadoParadaTransicionAlternativo = tr.optInt("IdEstadoParadaTransicionAlternativo", -1);
			// A missing key and a JSON null both count as not permitting a label.
			if( tr.isNull("PermiteParadaEtiqueta"))
				transicion.permiteEtiqueta = false;
			else
				transicion.permiteEtiqueta = tr.getBoolean("PermiteParadaEtiqueta");
			// a tipo de parada below 1 means the transition applies to every tipo de parada
			int id_tipo_parada = tr.optInt("IdTipoParada", 0);
			if (id_tipo_parada < 1) transicion.id_tipo_parada = null;
			else transicion.id_tipo_parada = id_tipo_parada;
			transicion.validacion_cantidades = tr.getBoolean("RequiereValidacionCantidades");
			transicion.Motivos = new ArrayList<Maquina.Motivo>();
			// Zero, negative or missing survey ids are stored as -1, so such a transition links to
			// a survey only if one was parsed with id -1.
			int id_encuesta = tr.optInt("IdEncuesta", 0);
			if (id_encuesta > 0) transicion.IdEncuesta = id_encuesta;
			else transicion.IdEncuesta = -1;
			JSONArray a_motivos = tr.getJSONArray("Motivos");
			for(int j = 0; j < a_motivos.length(); j++){
				JSONObject om = a_motivos.getJSONObject(j);
				Motivo motivo = new Motivo();
				motivo.IdMotivo = om.getInt("IdMotivo");
				motivo.Descripcion = om.getString("Descripcion");
				transicion.Motivos.add(motivo);
			}
			
			// The transition joins its origin's list, which must exist from the Estados loop; the
			// survey link is set on the same object afterwards, so the list entry sees it too.
			this.estado_transiciones.get(id_origen).add(transicion);
			if(map_encuestas.indexOfKey(transicion.IdEncuesta) >= 0)
				transicion.encuesta = map_encuestas.get(transicion.IdEncuesta);

			Transiciones.put(transicion.idEstadoParadaTransicion, transicion);
		}

		// Trip transitions are optional and keyed by their own id.
		if(d.has("TransicionesEstadoViaje")){
			JSONArray evt= d.getJSONArray("TransicionesEstadoViaje");
			for(int i = 0; i<evt.length();i++) {
				JSONObject tr = evt.getJSONObject(i);
				EstadoViajeTransicion transicion = new EstadoViajeTransicion();
				transicion.IdEstadoViajeTransicion = tr.getInt("IdEstadoViajeTransicion");
				transicion.IdEstadoViajeOrigen= tr.getInt("IdEstadoViajeOrigen");
				transicion.IdEstadoViajeDestino = tr.getInt("IdEstadoViajeDestino");
				estadoViajeTransiciones.put(transicion.IdEstadoViajeTransicion, transicion);
			}
		}

	
	}
	
	/**
	 * Returns a fresh list of the transitions out of id_estado that apply to id_tipo_parada. One
	 * with a null stop type is kept for every type, and one with type 3 only when id_tipo_parada
	 * is 3. An unknown state yields an empty list.
	 */
	public List<Transicion> transiciones(int id_estado, int id_tipo_parada){
		List<Transicion> candidatos = new ArrayList<Transicion>();
		List<Transicion> disponibles = new ArrayList<Transicion>();
		if(this.estado_transiciones.indexOfKey(id_estado) >= 0) candidatos.addAll(this.estado_transiciones.get(id_estado));
		for(Transicion t : candidatos){
			if(t.id_tipo_parada != null && t.id_tipo_parada.intValue() != id_tipo_parada) continue;
			disponibles.add(t);
		}
		return disponibles;
	}
	
	/**
	 * Copies the incident types into a new list in ascending IdTipoIncidencia order, since
	 * SparseArray keeps its keys sorted.
	 */
	public List<TipoIncidencia> tipos_incidencia(){
		List<TipoIncidencia> ret = new ArrayList<TipoIncidencia>();
		for(int i = 0 ; i < this.tipos_incidencia.size(); i++){
			TipoIncidencia ti = this.tipos_incidencia.valueAt(i);
			ret.add(ti);
		}
		return ret;
	}
	
	public boolean tiene_transiciones(int id_estado, int id_tipo_parada){
		return transiciones(id_estado, id_tipo_parada).size() > 0;
	}

	/**
	 * Returns null for an unknown trip state.
	 */
	public static EstadoViaje getEstadoViaje(int id_estado) {
        return estados_viaje.get(id_estado);
	}

	/**
	 * Collects the trip states reachable from id_estado by scanning every trip transition in key
	 * order; any exception is printed and the states gathered so far are returned.
	 */
	public static List<EstadoViaje> getEstadoViajeTransiciones(int id_estado){
		List<EstadoViaje>  estadosViaje= new ArrayList<EstadoViaje> ();
		EstadoViajeTransicion evt;
		int key;
		try {
			for (int i = 0; i < estadoViajeTransiciones.size(); i++) {
				key = estadoViajeTransiciones.keyAt(i);
				evt = estadoViajeTransiciones.get(key);
				if (evt.getIdEstadoViajeOrigen() == id_estado) {
					estadosViaje.add(getEstadoViaje(evt.getIdEstadoViajeDestino()));
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
			return estadosViaje;
	}


	/**
	 * Uses 0 as the fallback color for an unknown trip state, matching getColorEstado.
	 */
	public int getColorEstadoViaje(int id_estado) {
		return estados_viaje.indexOfKey(id_estado) >= 0 ? estados_viaje.get(id_estado).getColor() : 0;
	}
	
	public static List<String> getEstadosParada() {
		return getEstadosParada(false);
	}
	
	/**
	 * Descriptions of stop states in ascending id order; with filtro true, only states whose
	 * PermiteMobile flag was true are listed.
	 */
	public static List<String> getEstadosParada(boolean filtro) {
		List<String> ep = new ArrayList<String>();
		int key;
		for(int i = 0; i < estados.size(); i++) {
			key = estados.keyAt(i);
			if(!filtro || estados.get(key).PermiteParada) ep.add(estados.get(key).Descripcion);
		}
		return ep;
	}

    /**
     * Descriptions of order states in ascending IdEstadoPedido order; empty when the configuration
     * had no EstadosPedido.
     */
    public static List<String> getEstadosPedidos() {
        List<String> ep = new ArrayList<String>();
        int key;
        for(int i = 0; i < estados_pedido.size(); i++) {
            key = estados_pedido.keyAt(i);
            ep.add(estados_pedido.get(key).Descripcion);
        }
        return ep;
    }

}
