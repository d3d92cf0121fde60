// Stand-in for the company's web service: the methods for a stop's state changes and file uploads.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLConnection;

final class CambiosEstado {

	static void registrar(StandInServer s) {
		for (String metodo : new String[]{"CambiarEstado", "CambiarEstadoEtiquetas", "cambiarEstadoEtiquetasFotosEncuesta"})
			s.metodos.put(metodo, (cuerpo, usuario) -> cambiarEstado(s, metodo, cuerpo, usuario));
		s.metodos.put("obtenerItems", (cuerpo, usuario) -> items(s, usuario, cuerpo.get("IdParada").getAsInt()));
		s.metodos.put("guardarArchivoParada", (cuerpo, usuario) -> guardarArchivo(s, usuario, cuerpo));
	}

	/**
	 * Checks the change against the machine's transitions from the stop's present state, records it in "cambiosEstado"
	 * and sets the stop's new state; a change to the present state is answered "Cambio OK" with trace 0. CambiarEstado drops the labels and packages, and both older methods the survey photos.
	 */
	private static JsonObject cambiarEstado(StandInServer s, String metodo, JsonObject cuerpo, JsonObject usuario) {
		JsonObject d = new JsonObject();
		d.add("IdParada", cuerpo.get("IdParada"));
		d.addProperty("IdParadaTraceEstado", 0);
		JsonObject parada = s.parada(usuario, cuerpo.get("IdParada").getAsInt());
		if (parada == null) {
			d.addProperty("Observaciones", "Parada inexistente");
			return d;
		}
		JsonObject maquina = s.datos.getAsJsonObject("configuracion").getAsJsonObject("maquina");
		int actual = parada.get("IdEstadoParada").getAsInt();
		int nuevo = cuerpo.get("IdEstado").getAsInt();
		if (actual == nuevo) {
			// A change sent again (e.g. from the offline queue) after it was already applied: accepted, not recorded twice.
			d.addProperty("Observaciones", "Cambio OK");
			d.addProperty("IdEstadoParadaDestino", actual);
			return d;
		}
		if (!existeTransicion(maquina, actual, nuevo, parada.has("IdTipoParada") ? parada.get("IdTipoParada").getAsInt() : 0)) {
			d.addProperty("Observaciones", "La parada está " + estado(maquina, actual) + ": no puede pasar a " + estado(maquina, nuevo));
			d.addProperty("IdEstadoParadaDestino", actual);
			return d;
		}
		if (!s.datos.has("cambiosEstado")) s.datos.add("cambiosEstado", new JsonArray());
		JsonArray cambios = s.datos.getAsJsonArray("cambiosEstado");
		JsonObject cambio = cuerpo.deepCopy();
		cambio.addProperty("Metodo", metodo);
		cambio.addProperty("IdParadaTraceEstado", cambios.size() + 1);
		cambio.addProperty("IdEstadoOrigen", actual);
		if (metodo.equals("CambiarEstado")) {
			cambio.remove("etiquetas");
			cambio.remove("bultos");
		}
		if (!metodo.equals("cambiarEstadoEtiquetasFotosEncuesta") && cambio.has("respuestas"))
			for (JsonElement r : cambio.getAsJsonArray("respuestas")) r.getAsJsonObject().remove("FotosEncuesta");
		cambios.add(cambio);
		parada.addProperty("IdEstadoParada", nuevo);
		parada.addProperty("EstadoParada__Descripcion", estado(maquina, nuevo));
		d.add("IdParadaTraceEstado", cambio.get("IdParadaTraceEstado"));
		d.addProperty("Observaciones", "Cambio OK");
		d.addProperty("IdEstadoParadaDestino", nuevo);
		return d;
	}

	/** A transition leaves the state towards the new one for every stop type (IdTipoParada 0) or for this one. */
	private static boolean existeTransicion(JsonObject maquina, int origen, int destino, int tipoParada) {
		for (JsonElement e : maquina.getAsJsonArray("Transiciones")) {
			JsonObject t = e.getAsJsonObject();
			int tipo = t.get("IdTipoParada").getAsInt();
			if (t.get("IdEstadoParadaOrigen").getAsInt() == origen && t.get("IdEstadoParadaDestino").getAsInt() == destino
					&& (tipo < 1 || tipo == tipoParada)) return true;
		}
		return false;
	}

	private static String estado(JsonObject maquina, int id) {
		for (JsonElement e : maquina.getAsJsonArray("Estados"))
			if (e.getAsJsonObject().get("IdEstadoParada").getAsInt() == id) return StandInServer.texto(e.getAsJsonObject(), "Descripcion");
		return "?";
	}

	private static JsonArray items(StandInServer s, JsonObject usuario, int idParada) {
		JsonObject parada = s.parada(usuario, idParada);
		return parada == null || !parada.has("ParadaItems") ? new JsonArray() : parada.getAsJsonArray("ParadaItems").deepCopy();
	}

	/** Keeps the file with the stop among "archivos" (as obtenerArchivosParada and the image GET read them). */
	private static JsonObject guardarArchivo(StandInServer s, JsonObject usuario, JsonObject cuerpo) {
		JsonObject d = new JsonObject();
		if (s.parada(usuario, cuerpo.get("IdParada").getAsInt()) == null) {
			d.addProperty("HasError", true);
			d.addProperty("ErrorMessage", "Parada inexistente");
			return d;
		}
		if (!s.datos.has("archivos")) s.datos.add("archivos", new JsonArray());
		JsonArray archivos = s.datos.getAsJsonArray("archivos");
		int id = 9000;
		for (JsonElement e : archivos) id = Math.max(id, e.getAsJsonObject().get("IdArchivo").getAsInt());
		String nombre = StandInServer.texto(cuerpo, "Nombre");
		JsonObject a = new JsonObject();
		a.addProperty("IdArchivo", id + 1);
		a.add("IdParada", cuerpo.get("IdParada"));
		a.addProperty("Clasificacion", StandInServer.texto(cuerpo, "Clasificacion"));
		a.addProperty("Descripcion", StandInServer.texto(cuerpo, "Descripcion"));
		a.addProperty("Nombre", nombre);
		a.addProperty("ContentType", URLConnection.guessContentTypeFromName(nombre));
		a.addProperty("Contenido", StandInServer.texto(cuerpo, "Archivo"));
		archivos.add(a);
		d.add("IdArchivo", a.get("IdArchivo"));
		return d;
	}
}
