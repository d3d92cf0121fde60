// Stand-in for the company's web service: the methods for stops (lists, files, maps, adding, reordering, alarms, export).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

final class Paradas {

	static void registrar(StandInServer s) {
		s.metodos.put("obtenerParadas", (cuerpo, usuario) -> obtenerParadas(s, usuario, cuerpo));
		s.metodos.put("ordenarParadas", (cuerpo, usuario) -> new JsonPrimitive(ordenar(s, usuario, cuerpo)));
		s.metodos.put("agregarParada", (cuerpo, usuario) -> new JsonPrimitive(agregar(s, usuario, cuerpo)));
		s.metodos.put("obtenerEventosPlanPorViaje", (cuerpo, usuario) -> eventosPlan(s, usuario, cuerpo.get("IdViaje").getAsInt()));
		s.metodos.put("obtenerArchivosParada", (cuerpo, usuario) -> archivos(s, usuario, cuerpo.get("IdParada").getAsInt()));
		s.metodos.put("tiposAlarma", (cuerpo, usuario) -> s.datos.getAsJsonArray("tiposAlarma").deepCopy());
		s.metodos.put("crearAlarma", (cuerpo, usuario) -> new JsonPrimitive(crearAlarma(s, usuario, cuerpo)));
		s.rutas.put("/Service.asmx/cambiarFormaDePago", ex -> cambiarFormaDePago(s, ex));
		s.rutas.put("/media/image.aspx", ex -> imagen(s, ex));
		s.rutas.put("/Apps/Mobile/pdf/Exportar.aspx", ex -> exportar(s, ex));
	}

	/** The trip's stops in their order, those matching the search text (description, reference, address) and state. */
	private static JsonArray obtenerParadas(StandInServer s, JsonObject usuario, JsonObject cuerpo) {
		JsonArray d = new JsonArray();
		JsonObject viaje = s.viaje(usuario, cuerpo.get("IdViaje").getAsInt());
		if (viaje == null) return d;
		String buscador = StandInServer.texto(cuerpo, "buscador").toLowerCase();
		String estado = StandInServer.texto(cuerpo, "estadoParada");
		for (JsonObject p : ordenadas(viaje)) {
			boolean texto = buscador.isEmpty();
			for (String campo : new String[]{"Descripcion", "Referencia", "Direccion"})
				texto |= StandInServer.texto(p, campo).toLowerCase().contains(buscador);
			boolean enEstado = estado.isEmpty() || estado.equalsIgnoreCase(StandInServer.texto(p, "EstadoParada__Descripcion"))
					|| estado.equals(StandInServer.texto(p, "IdEstadoParada"));
			if (texto && enEstado) d.add(p.deepCopy());
		}
		return d;
	}

	private static List<JsonObject> ordenadas(JsonObject viaje) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonElement e : viaje.getAsJsonArray("Paradas")) lista.add(e.getAsJsonObject());
		lista.sort(Comparator.comparingInt(p -> p.get("Orden").getAsInt()));
		return lista;
	}

	/** Stores the new order when every stop named belongs to the trip. */
	private static boolean ordenar(StandInServer s, JsonObject usuario, JsonObject cuerpo) {
		JsonObject viaje = s.viaje(usuario, cuerpo.get("IdViaje").getAsInt());
		if (viaje == null) return false;
		List<JsonObject[]> cambios = new ArrayList<>();
		for (JsonElement e : cuerpo.getAsJsonArray("Paradas")) {
			JsonObject item = e.getAsJsonObject();
			JsonObject p = s.parada(usuario, item.get("IdParada").getAsInt());
			if (p == null || p.get("IdViaje").getAsInt() != viaje.get("IdViaje").getAsInt()) return false;
			cambios.add(new JsonObject[]{p, item});
		}
		for (JsonObject[] c : cambios) c[0].add("Orden", c[1].get("Orden"));
		return true;
	}

	/** Adds the stop at the end of the trip, in the machine's first state. */
	private static boolean agregar(StandInServer s, JsonObject usuario, JsonObject cuerpo) {
		JsonObject viaje = s.viaje(usuario, cuerpo.get("IdViaje").getAsInt());
		if (viaje == null) return false;
		JsonObject datos = cuerpo.getAsJsonObject("paradaJson");
		int id = 0;
		for (JsonElement v : s.datos.getAsJsonArray("viajes"))
			for (JsonElement e : v.getAsJsonObject().getAsJsonArray("Paradas")) id = Math.max(id, e.getAsJsonObject().get("IdParada").getAsInt());
		JsonObject estado = s.datos.getAsJsonObject("configuracion").getAsJsonObject("maquina").getAsJsonArray("Estados").get(0).getAsJsonObject();
		JsonArray paradas = viaje.getAsJsonArray("Paradas");
		JsonObject p = new JsonObject();
		p.addProperty("IdParada", id + 1);
		p.add("IdViaje", viaje.get("IdViaje"));
		p.add("IdEstadoParada", estado.get("IdEstadoParada"));
		p.add("EstadoParada__Descripcion", estado.get("Descripcion"));
		p.addProperty("Orden", paradas.size() + 1);
		p.add("Referencia", datos.get("ReferenciaExterna"));
		for (String campo : new String[]{"Descripcion", "Direccion", "Localidad", "Peso", "Volumen", "Bultos", "Telefono", "Latitud",
				"Longitud", "Partido", "Provincia", "Email"})
			p.add(campo, datos.get(campo));
		p.addProperty("DomicilioOrden", StandInServer.texto(datos, "Direccion") + ", " + StandInServer.texto(datos, "Localidad"));
		p.addProperty("Tipo_Orden", "E");
		paradas.add(p);
		viaje.addProperty("NumeroDeParadas", paradas.size());
		return true;
	}

	/** The planned route: departure depot, the stops in order, arrival depot; each event with its points. */
	private static JsonElement eventosPlan(StandInServer s, JsonObject usuario, int idViaje) {
		JsonObject viaje = s.viaje(usuario, idViaje);
		if (viaje == null) return JsonNull.INSTANCE;
		JsonArray data = new JsonArray();
		data.add(evento("Salida", deposito(s, StandInServer.texto(viaje, "DepositoSalidaDescripcion"))));
		for (JsonObject p : ordenadas(viaje))
			if (p.has("Latitud")) data.add(evento("Parada " + StandInServer.texto(p, "Referencia"), p));
		data.add(evento("Llegada", deposito(s, StandInServer.texto(viaje, "DepositoLlegadaDescripcion"))));
		JsonObject entity = new JsonObject();
		entity.add("data", data);
		JsonObject d = new JsonObject();
		d.add("entity", entity);
		return d;
	}

	private static JsonObject deposito(StandInServer s, String descripcion) {
		for (JsonElement e : s.datos.getAsJsonArray("depositos"))
			if (StandInServer.texto(e.getAsJsonObject(), "Descripcion").equals(descripcion)) return e.getAsJsonObject();
		return null;
	}

	private static JsonObject evento(String nombre, JsonObject lugar) {
		JsonObject ev = new JsonObject();
		ev.addProperty("first", nombre);
		if (lugar == null) {
			ev.add("second", JsonNull.INSTANCE);
		} else {
			JsonObject punto = new JsonObject();
			punto.add("Latitud", lugar.get("Latitud"));
			punto.add("Longitud", lugar.get("Longitud"));
			JsonArray puntos = new JsonArray();
			puntos.add(punto);
			ev.add("second", puntos);
		}
		return ev;
	}

	/** The stop's stored files (id first, without their contents), or null when it has none. */
	private static JsonElement archivos(StandInServer s, JsonObject usuario, int idParada) {
		JsonArray d = new JsonArray();
		if (s.parada(usuario, idParada) == null) return JsonNull.INSTANCE;
		for (JsonElement e : s.datos.getAsJsonArray("archivos")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("IdParada").getAsInt() != idParada) continue;
			JsonObject fila = new JsonObject();
			fila.add("IdArchivo", a.get("IdArchivo"));
			fila.add("Descripcion", a.get("Descripcion"));
			fila.add("ContentType", a.get("ContentType"));
			d.add(fila);
		}
		return d.size() == 0 ? JsonNull.INSTANCE : d;
	}

	private static boolean crearAlarma(StandInServer s, JsonObject usuario, JsonObject cuerpo) {
		JsonObject viaje = s.viaje(usuario, cuerpo.get("IdViaje").getAsInt());
		JsonObject tipo = null;
		for (JsonElement e : s.datos.getAsJsonArray("tiposAlarma"))
			if (StandInServer.texto(e.getAsJsonObject(), "IdTipoAlarma").equals(StandInServer.texto(cuerpo, "IdTipoAlarma"))) tipo = e.getAsJsonObject();
		if (viaje == null || tipo == null) return false;
		JsonArray alarmas = s.datos.getAsJsonArray("alarmas");
		JsonObject a = new JsonObject();
		a.addProperty("IdAlarma", alarmas.size() + 1);
		a.add("IdViaje", viaje.get("IdViaje"));
		a.add("IdTipoAlarma", tipo.get("IdTipoAlarma"));
		a.add("Latitud", cuerpo.get("Latitud"));
		a.add("Longitud", cuerpo.get("Longitud"));
		a.add("usuario", usuario.get("usuario"));
		alarmas.add(a);
		return true;
	}

	/** Answers at the top level (HasError, ErrorMessage), as the app reads it; stores the stop's payment form in Varchar1. */
	private static void cambiarFormaDePago(StandInServer s, HttpExchange ex) throws IOException {
		String token = ex.getRequestHeaders().getFirst("Token");
		JsonObject usuario = token == null ? null : s.sesiones.get(token);
		if (usuario == null) {
			enviar(ex, 401, "application/json; charset=utf-8", "{\"Message\":\"Token inválido\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject cuerpo;
		try (InputStream in = ex.getRequestBody()) {
			cuerpo = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		JsonObject p = s.parada(usuario, cuerpo.get("IdParada").getAsInt());
		String forma = StandInServer.texto(cuerpo, "nuevaCve");
		boolean existe = false;
		for (JsonElement e : s.datos.getAsJsonObject("configuracion").getAsJsonArray("formas_de_pago"))
			existe |= StandInServer.texto(e.getAsJsonObject(), "Descripcion").equals(forma);
		JsonObject r = new JsonObject();
		r.addProperty("HasError", p == null || !existe);
		if (p == null) r.addProperty("ErrorMessage", "Parada inexistente");
		else if (!existe) r.addProperty("ErrorMessage", "Forma de pago inválida: " + forma);
		else p.addProperty("Varchar1", forma);
		enviar(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET media/image.aspx?idarchivo=N: the stored file with its content type. */
	private static void imagen(StandInServer s, HttpExchange ex) throws IOException {
		String id = parametro(ex, "idarchivo");
		for (JsonElement e : s.datos.getAsJsonArray("archivos")) {
			JsonObject a = e.getAsJsonObject();
			if (StandInServer.texto(a, "IdArchivo").equals(id)) {
				enviar(ex, 200, StandInServer.texto(a, "ContentType"), Base64.getDecoder().decode(StandInServer.texto(a, "Contenido")));
				return;
			}
		}
		enviar(ex, 404, "text/plain", "Archivo inexistente".getBytes(StandardCharsets.UTF_8));
	}

	/** GET Exportar.aspx?IdViaje=N: a PDF with the trip and its stops in order. */
	private static void exportar(StandInServer s, HttpExchange ex) throws IOException {
		String id = parametro(ex, "IdViaje");
		for (JsonElement e : s.datos.getAsJsonArray("viajes")) {
			JsonObject v = e.getAsJsonObject();
			if (!StandInServer.texto(v, "IdViaje").equals(id)) continue;
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			Document doc = new Document();
			try {
				PdfWriter.getInstance(doc, pdf);
				doc.open();
				doc.add(new Paragraph("Viaje " + id + " - " + StandInServer.texto(v, "Descripcion")));
				for (JsonObject p : ordenadas(v))
					doc.add(new Paragraph(StandInServer.texto(p, "Orden") + ". " + StandInServer.texto(p, "Referencia") + " - "
							+ StandInServer.texto(p, "Descripcion") + " - " + StandInServer.texto(p, "Direccion") + " - "
							+ StandInServer.texto(p, "EstadoParada__Descripcion")));
				doc.close();
			} catch (DocumentException err) {
				throw new IOException(err);
			}
			enviar(ex, 200, "application/pdf", pdf.toByteArray());
			return;
		}
		enviar(ex, 404, "text/plain", "Viaje inexistente".getBytes(StandardCharsets.UTF_8));
	}

	private static String parametro(HttpExchange ex, String nombre) {
		String q = ex.getRequestURI().getQuery();
		if (q != null)
			for (String par : q.split("&"))
				if (par.startsWith(nombre + "=")) return par.substring(nombre.length() + 1);
		return "";
	}

	private static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}
}
