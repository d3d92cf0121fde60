// Stand-in for the company's web service: the methods for a stop's items and incidents.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class ItemsIncidencias {

	static void registrar(StandInServer s) {
		s.metodos.put("guardarParadaItem", (cuerpo, usuario) -> guardarParadaItem(s, cuerpo, usuario));
		s.metodos.put("guardarIncidencia", (cuerpo, usuario) -> guardarIncidencia(s, cuerpo, usuario));
		s.metodos.put("obtenerIncidencias", (cuerpo, usuario) -> {
			int idParada = cuerpo.get("IdParada").getAsInt();
			JsonArray lista = new JsonArray();
			if (s.parada(usuario, idParada) != null)
				for (JsonElement e : incidencias(s))
					if (e.getAsJsonObject().get("IdParada").getAsInt() == idParada) lista.add(e);
			return lista;
		});
	}

	/** Adds the item to the stop's "ParadaItems" and to the stop's totals; false when refused. */
	private static JsonElement guardarParadaItem(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		JsonObject p = s.parada(usuario, cuerpo.get("IdParada").getAsInt());
		if (p == null || StandInServer.texto(cuerpo, "Descripcion").isEmpty()) return new JsonPrimitive(false);
		for (String campo : new String[] {"Cantidad", "Peso", "Profundidad", "Ancho", "Alto", "Volumen"})
			if (!cuerpo.has(campo) || cuerpo.get(campo).getAsDouble() <= 0) return new JsonPrimitive(false);
		List<JsonElement> todos = new ArrayList<>();
		for (JsonObject otra : paradas(s))
			if (otra.has("ParadaItems")) otra.getAsJsonArray("ParadaItems").forEach(todos::add);
		JsonObject item = cuerpo.deepCopy();
		item.addProperty("IdParadaItem", siguienteId(todos, "IdParadaItem"));
		item.addProperty("ReferenciaExterna", "");
		item.addProperty("ItemCantidad", cuerpo.get("Cantidad").getAsDouble());
		item.addProperty("EstadoParada__Descripcion", StandInServer.texto(p, "EstadoParada__Descripcion"));
		if (!p.has("ParadaItems")) p.add("ParadaItems", new JsonArray());
		p.getAsJsonArray("ParadaItems").add(item);
		p.addProperty("CantidadItems", p.getAsJsonArray("ParadaItems").size());
		p.addProperty("CantidadItemsCantidad", numero(p, "CantidadItemsCantidad") + cuerpo.get("Cantidad").getAsDouble());
		p.addProperty("Peso", numero(p, "Peso") + cuerpo.get("Peso").getAsDouble());
		p.addProperty("Volumen", numero(p, "Volumen") + cuerpo.get("Volumen").getAsDouble());
		return new JsonPrimitive(true);
	}

	/** Checks the incident against its type (maquina "TiposIncidencia") and stores it under "incidencias". */
	private static JsonElement guardarIncidencia(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		JsonObject inc = cuerpo.getAsJsonObject("Incidencia");
		int idParada = inc.get("IdParada").getAsInt();
		JsonObject tipo = null;
		for (JsonElement e : s.datos.getAsJsonObject("configuracion").getAsJsonObject("maquina").getAsJsonArray("TiposIncidencia"))
			if (e.getAsJsonObject().get("IdTipoIncidencia").getAsInt() == inc.get("IdTipoIncidencia").getAsInt()) tipo = e.getAsJsonObject();
		String error = null;
		if (s.parada(usuario, idParada) == null) error = "La parada no existe";
		else if (tipo == null) error = "Tipo de incidencia inexistente";
		else if (tipo.get("PermiteValor").getAsBoolean() && !inc.has("Valor")) error = "Falta el valor de la incidencia";
		else if (tipo.getAsJsonArray("Motivos").size() > 0 && !tieneMotivo(tipo, inc)) error = "Motivo inválido";
		else {
			int cantidad = 0;
			for (JsonElement e : incidencias(s)) {
				JsonObject otra = e.getAsJsonObject();
				if (otra.get("IdParada").getAsInt() == idParada && otra.get("IdTipoIncidencia").getAsInt() == tipo.get("IdTipoIncidencia").getAsInt()) cantidad++;
			}
			if (tipo.has("CantidadMaxima") && cantidad >= tipo.get("CantidadMaxima").getAsInt())
				error = "Se alcanzó la cantidad máxima de incidencias de este tipo para la parada";
		}
		JsonObject d = new JsonObject();
		d.addProperty("HasError", error != null);
		if (error != null) {
			d.addProperty("ErrorMessage", error);
			return d;
		}
		JsonObject nueva = inc.deepCopy();
		nueva.addProperty("IdIncidencia", siguienteId(incidencias(s), "IdIncidencia"));
		nueva.addProperty("Descripcion", StandInServer.texto(tipo, "Descripcion"));
		nueva.addProperty("FechaCreacion", "/Date(" + System.currentTimeMillis() + ")/");
		incidencias(s).add(nueva);
		return d;
	}

	private static boolean tieneMotivo(JsonObject tipo, JsonObject inc) {
		for (JsonElement m : tipo.getAsJsonArray("Motivos"))
			if (inc.has("IdMotivo") && m.getAsJsonObject().get("IdMotivo").getAsInt() == inc.get("IdMotivo").getAsInt()) return true;
		return false;
	}

	private static JsonArray incidencias(StandInServer s) {
		if (!s.datos.has("incidencias")) s.datos.add("incidencias", new JsonArray());
		return s.datos.getAsJsonArray("incidencias");
	}

	private static List<JsonObject> paradas(StandInServer s) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonElement v : s.datos.getAsJsonArray("viajes"))
			if (v.getAsJsonObject().has("Paradas"))
				for (JsonElement p : v.getAsJsonObject().getAsJsonArray("Paradas")) lista.add(p.getAsJsonObject());
		return lista;
	}

	private static int siguienteId(Iterable<JsonElement> lista, String clave) {
		int max = 0;
		for (JsonElement e : lista) max = Math.max(max, e.getAsJsonObject().get(clave).getAsInt());
		return max + 1;
	}

	private static double numero(JsonObject o, String clave) {
		return o.has(clave) ? o.get(clave).getAsDouble() : 0;
	}
}
