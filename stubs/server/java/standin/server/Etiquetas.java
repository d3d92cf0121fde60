// Stand-in for the company's web service: the methods for labels (barcode registration and identification) and trip creation.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static standin.server.StandInServer.texto;

final class Etiquetas {

	static void registrar(StandInServer s) {
		s.metodos.put("obtenerDepositos", (cuerpo, usuario) -> s.datos.getAsJsonArray("depositos").deepCopy());
		s.metodos.put("obtenerTiposOperacion", (cuerpo, usuario) -> s.datos.getAsJsonArray("tiposOperacion").deepCopy());
		s.metodos.put("existeEtiqueta", (cuerpo, usuario) -> new JsonPrimitive(etiquetas(s, usuario, texto(cuerpo, "etiqueta")).size()));
		s.metodos.put("buscarEtiqueta", (cuerpo, usuario) -> buscarEtiqueta(s, cuerpo, usuario));
		s.metodos.put("registrarEtiquetas", (cuerpo, usuario) -> registrarEtiquetas(s, cuerpo, usuario, "registrarEtiquetas"));
		s.metodos.put("registrarLoteEtiquetas", (cuerpo, usuario) -> registrarEtiquetas(s, cuerpo, usuario, "registrarLoteEtiquetas"));
		s.metodos.put("obtenerListadoEtiquetaViaje", (cuerpo, usuario) -> obtenerListadoEtiquetaViaje(s, cuerpo, usuario));
		s.metodos.put("cambiarEstadoControlCargas", (cuerpo, usuario) -> cambiarEstadoControlCargas(s, cuerpo, usuario));
		s.metodos.put("cambiarEstadoPedido", (cuerpo, usuario) -> cambiarEstadoPedido(s, cuerpo, usuario));
		s.metodos.put("crearViajeMobile", (cuerpo, usuario) -> crearViajeMobile(s, cuerpo, usuario));
		s.metodos.put("agregarEtiquetasViaje", (cuerpo, usuario) -> agregarEtiquetasViaje(s, cuerpo, usuario));
	}

	/** The entries of "etiquetas" with that label on the user's trips. */
	private static List<JsonObject> etiquetas(StandInServer s, JsonObject usuario, String etiqueta) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonElement e : s.datos.getAsJsonArray("etiquetas")) {
			JsonObject et = e.getAsJsonObject();
			if (texto(et, "Etiqueta").equals(etiqueta) && s.viaje(usuario, et.get("IdViaje").getAsInt()) != null) lista.add(et);
		}
		return lista;
	}

	/** The orders (stops) that hold the label. */
	private static JsonElement buscarEtiqueta(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		JsonArray d = new JsonArray();
		for (JsonObject et : etiquetas(s, usuario, texto(cuerpo, "etiqueta"))) {
			if (!et.has("IdParada")) continue;
			JsonObject p = s.parada(usuario, et.get("IdParada").getAsInt());
			JsonObject orden = new JsonObject();
			orden.addProperty("RefOrdenExterna", texto(p, "Referencia"));
			orden.addProperty("Descripcion", texto(p, "Descripcion"));
			orden.addProperty("Direccion", texto(p, "Direccion"));
			orden.addProperty("Localidad", texto(p, "Localidad"));
			JsonObject item = new JsonObject();
			item.add("Object", orden);
			d.add(item);
		}
		return d;
	}

	/** Sets the order state of the known labels and keeps the registration; "second" lists the unknown labels. */
	private static JsonElement registrarEtiquetas(StandInServer s, JsonObject cuerpo, JsonObject usuario, String metodo) {
		JsonObject d = new JsonObject();
		JsonArray noEncontradas = new JsonArray();
		d.add("second", noEncontradas);
		String estado = texto(cuerpo, "estado");
		boolean estadoValido = estado.isEmpty();
		for (JsonElement e : s.datos.getAsJsonObject("configuracion").getAsJsonArray("estadosOrden")) {
			JsonObject eo = e.getAsJsonObject();
			if (texto(eo, "Descripcion").equals(estado) && eo.get("Barcode").getAsBoolean()) estadoValido = true;
		}
		d.addProperty("first", estadoValido);
		if (!estadoValido) return d;
		for (JsonElement e : cuerpo.getAsJsonArray("etiquetas")) {
			List<JsonObject> ets = etiquetas(s, usuario, e.getAsString());
			if (ets.isEmpty()) noEncontradas.add(e.getAsString());
			if (!estado.isEmpty()) for (JsonObject et : ets) et.addProperty("EstadoOrden", estado);
		}
		JsonObject registro = cuerpo.deepCopy();
		registro.addProperty("usuario", texto(usuario, "usuario"));
		registro.addProperty("metodo", metodo);
		lista(s, "registrosEtiquetas").add(registro);
		return d;
	}

	/** The trip (modo 0) or the route's trips (modo 1) of the user, or null when there is no such trip or route. */
	private static List<JsonObject> viajesControl(StandInServer s, JsonObject usuario, int referencia, int modo) {
		List<JsonObject> viajes = new ArrayList<>();
		if (modo == 0) {
			JsonObject v = s.viaje(usuario, referencia);
			if (v == null) return null;
			viajes.add(v);
			return viajes;
		}
		for (JsonElement r : s.datos.getAsJsonArray("rutas")) {
			if (r.getAsJsonObject().get("IdRuta").getAsInt() != referencia) continue;
			for (JsonElement id : r.getAsJsonObject().getAsJsonArray("Viajes")) {
				JsonObject v = s.viaje(usuario, id.getAsInt());
				if (v != null) viajes.add(v);
			}
			return viajes;
		}
		return null;
	}

	/** Load control is allowed only while every trip is still in the inactive (planned) state. */
	private static boolean controlPermitido(StandInServer s, List<JsonObject> viajes) {
		int inactivo = s.datos.getAsJsonObject("configuracion").get("IdEstadoViajeInactivo").getAsInt();
		for (JsonObject v : viajes)
			if (v.get("IdEstadoViaje").getAsInt() != inactivo) return false;
		return true;
	}

	private static JsonElement obtenerListadoEtiquetaViaje(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		int referencia = cuerpo.get("viaje").getAsInt();
		int modo = cuerpo.get("modo").getAsInt();
		List<JsonObject> viajes = viajesControl(s, usuario, referencia, modo);
		JsonObject d = new JsonObject();
		JsonArray second = new JsonArray();
		if (viajes == null) {
			d.addProperty("first", false);
			second.add((modo == 0 ? "Viaje " : "Ruta ") + referencia + " inexistente");
			d.add("second", second);
			return d;
		}
		boolean permitido = controlPermitido(s, viajes);
		d.addProperty("first", permitido);
		if (!permitido) return d;
		second.add((modo == 0 ? "Viaje " : "Ruta ") + referencia);
		for (JsonElement e : s.datos.getAsJsonArray("etiquetas")) {
			JsonObject et = e.getAsJsonObject();
			for (JsonObject v : viajes)
				if (v.get("IdViaje").equals(et.get("IdViaje")) && !second.contains(et.get("Etiqueta"))) second.add(et.get("Etiqueta"));
		}
		d.add("second", second);
		return d;
	}

	/** Keeps the count of labels read against those expected for the trip or route. */
	private static JsonElement cambiarEstadoControlCargas(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		List<JsonObject> viajes = viajesControl(s, usuario, cuerpo.get("referencia").getAsInt(), cuerpo.get("modo").getAsInt());
		if (viajes == null || !controlPermitido(s, viajes)) return new JsonPrimitive(false);
		JsonObject control = cuerpo.deepCopy();
		control.addProperty("usuario", texto(usuario, "usuario"));
		lista(s, "controlesCarga").add(control);
		return new JsonPrimitive(true);
	}

	private static JsonElement cambiarEstadoPedido(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		String estado = texto(cuerpo, "estado");
		String etiqueta = texto(cuerpo, "referencia");
		boolean conocido = false;
		for (JsonElement e : s.datos.getAsJsonObject("configuracion").getAsJsonObject("maquina").getAsJsonArray("EstadosPedido"))
			if (texto(e.getAsJsonObject(), "Descripcion").equals(estado)) conocido = true;
		List<JsonObject> ets = etiquetas(s, usuario, etiqueta);
		String error = null;
		if (!conocido) error = "Estado de pedido desconocido: " + estado;
		else if (ets.isEmpty()) error = "Etiqueta " + etiqueta + " inexistente";
		else {
			error = "La etiqueta " + etiqueta + " ya está en estado " + estado;
			for (JsonObject et : ets)
				if (!texto(et, "EstadoPedido").equals(estado)) error = null;
		}
		if (error == null) for (JsonObject et : ets) et.addProperty("EstadoPedido", estado);
		return resultado(error != null, error == null ? "Etiqueta " + etiqueta + ": pedido " + estado : error);
	}

	/** Creates a planned trip of the user from the chosen depot and operation type, with the domain (plate) as its vehicle. */
	private static JsonElement crearViajeMobile(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		JsonObject deposito = buscar(s.datos.getAsJsonArray("depositos"), "IdDeposito", texto(cuerpo, "IdDepositoSalida"));
		JsonObject tipo = buscar(s.datos.getAsJsonArray("tiposOperacion"), "ReferenciaExterna", texto(cuerpo, "TipoOperacion"));
		if (deposito == null) return resultado(true, "Depósito inexistente");
		if (tipo == null) return resultado(true, "Tipo de operación inexistente");
		JsonObject conf = s.datos.getAsJsonObject("configuracion");
		int id = 0;
		for (JsonElement e : s.datos.getAsJsonArray("viajes")) id = Math.max(id, e.getAsJsonObject().get("IdViaje").getAsInt());
		id++;
		String estado = texto(conf, "IdEstadoViajeInactivo");
		JsonObject estadoViaje = buscar(conf.getAsJsonObject("maquina").getAsJsonArray("EstadosViaje"), "IdEstadoViaje", estado);
		String ahora = "/Date(" + System.currentTimeMillis() + ")/";
		JsonObject v = new JsonObject();
		v.addProperty("usuario", texto(usuario, "usuario"));
		v.addProperty("IdViaje", id);
		v.addProperty("IdJornada", 0);
		v.addProperty("Descripcion", texto(tipo, "Descripcion") + " " + texto(cuerpo, "Dominio"));
		v.addProperty("_TipoOperacion", texto(tipo, "Descripcion"));
		v.addProperty("IdEstadoViaje", Integer.parseInt(estado));
		v.addProperty("Estado", texto(estadoViaje, "Descripcion"));
		v.addProperty("FechaJornada", ahora);
		v.addProperty("_FechaInicioPlan", ahora);
		v.addProperty("DepositoSalidaDescripcion", texto(deposito, "Descripcion"));
		v.addProperty("DepositoLlegadaDescripcion", texto(deposito, "Descripcion"));
		v.addProperty("ReferenciaExterna", "VJ-" + id);
		v.addProperty("VehiculoRefExt", texto(cuerpo, "Dominio"));
		v.addProperty("Peso", 0);
		v.addProperty("Bultos", 0);
		v.addProperty("Volumen", 0);
		v.addProperty("NumeroDeParadas", 0);
		v.add("Paradas", new JsonArray());
		s.datos.getAsJsonArray("viajes").add(v);
		JsonObject d = resultado(false, "");
		d.add("entity", v.deepCopy());
		return d;
	}

	/** Adds the labels to the user's trip, one package each; false when there is no such trip. */
	private static JsonElement agregarEtiquetasViaje(StandInServer s, JsonObject cuerpo, JsonObject usuario) {
		JsonObject v = cuerpo.has("IdViaje") ? s.viaje(usuario, cuerpo.get("IdViaje").getAsInt()) : null;
		if (v == null) return new JsonPrimitive(false);
		for (JsonElement e : cuerpo.getAsJsonArray("etiquetas")) {
			JsonObject et = new JsonObject();
			et.add("Etiqueta", e);
			et.add("IdViaje", v.get("IdViaje"));
			s.datos.getAsJsonArray("etiquetas").add(et);
		}
		v.addProperty("Bultos", v.get("Bultos").getAsInt() + cuerpo.getAsJsonArray("etiquetas").size());
		return new JsonPrimitive(true);
	}

	private static JsonObject buscar(JsonArray lista, String clave, String valor) {
		for (JsonElement e : lista)
			if (texto(e.getAsJsonObject(), clave).equals(valor)) return e.getAsJsonObject();
		return null;
	}

	private static JsonObject resultado(boolean hasError, String mensaje) {
		JsonObject d = new JsonObject();
		d.addProperty("HasError", hasError);
		d.addProperty("ErrorMessage", mensaje);
		return d;
	}

	/** The array under that key of the data, created empty the first time. */
	private static JsonArray lista(StandInServer s, String clave) {
		if (!s.datos.has(clave)) s.datos.add(clave, new JsonArray());
		return s.datos.getAsJsonArray(clave);
	}
}
