// Stand-in for the company's web service: answers the app's JSON calls on 127.0.0.1 from data.json, kept in memory.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	/** A server method: gets the request body and the logged-in user (null for methods in sinToken), returns "d". */
	public interface Metodo {
		JsonElement atender(JsonObject cuerpo, JsonObject usuario);
	}

	private static final String[] SERVICIOS = {"/Apps/Mobile/Service/Service.asmx/", "/Mapi/SOAP/GPS/Service.asmx/"};

	private final int puerto;
	private final Path archivo;
	private HttpServer server;
	private ExecutorService hilos;

	/** The data file's contents: "configuracion", "usuarios", "viajes". */
	public JsonObject datos;
	/** Token → logged-in user (an element of "usuarios"). */
	final Map<String, JsonObject> sesiones = new HashMap<>();
	final Map<String, Metodo> metodos = new HashMap<>();
	/** Methods that answer without a Token. */
	final Set<String> sinToken = new HashSet<>();
	/** Paths answered outside the JSON methods (path ending → handler), e.g. GETs of files. */
	final Map<String, HttpHandler> rutas = new HashMap<>();

	public StandInServer(int port, Path dataFile) {
		puerto = port;
		archivo = dataFile;
		metodos.put("iniciarSesion", this::iniciarSesion);
		sinToken.add("iniciarSesion");
		Viajes.registrar(this);
		Paradas.registrar(this);
		CambiosEstado.registrar(this);
		ItemsIncidencias.registrar(this);
		Etiquetas.registrar(this);
		GeoBines.registrar(this);
		Gps.registrar(this);
	}

	/** Puts m in place of the method of that name (for tests); returns the one it replaces. */
	public synchronized Metodo reemplazar(String nombre, Metodo m) {
		return metodos.put(nombre, m);
	}

	/** The user's trips (elements of "viajes", with their "Paradas"). */
	public java.util.List<JsonObject> viajesDe(JsonObject usuario) {
		java.util.List<JsonObject> lista = new java.util.ArrayList<>();
		for (JsonElement e : datos.getAsJsonArray("viajes"))
			if (texto(e.getAsJsonObject(), "usuario").equals(texto(usuario, "usuario"))) lista.add(e.getAsJsonObject());
		return lista;
	}

	/** The user's trip with that IdViaje, or null. */
	JsonObject viaje(JsonObject usuario, int idViaje) {
		for (JsonObject v : viajesDe(usuario))
			if (v.get("IdViaje").getAsInt() == idViaje) return v;
		return null;
	}

	/** The stop with that IdParada among the user's trips, or null. */
	JsonObject parada(JsonObject usuario, int idParada) {
		for (JsonObject v : viajesDe(usuario))
			if (v.has("Paradas"))
				for (JsonElement p : v.getAsJsonArray("Paradas"))
					if (p.getAsJsonObject().get("IdParada").getAsInt() == idParada) return p.getAsJsonObject();
		return null;
	}

	public void start() throws IOException {
		datos = JsonParser.parseString(new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		server.createContext("/", this::manejar);
		hilos = Executors.newFixedThreadPool(4);
		server.setExecutor(hilos);
		server.start();
	}

	public void stop() {
		server.stop(0);
		hilos.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void manejar(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			for (Map.Entry<String, HttpHandler> r : rutas.entrySet())
				if (ruta.endsWith(r.getKey())) { r.getValue().handle(ex); return; }
			String metodo = null;
			for (String s : SERVICIOS) {
				int i = ruta.indexOf(s);
				if (i >= 0) metodo = ruta.substring(i + s.length());
			}
			if (metodo == null || !"POST".equals(ex.getRequestMethod())) {
				responder(ex, 404, mensaje("Ruta desconocida: " + ex.getRequestMethod() + " " + ruta));
				return;
			}
			Metodo m = metodos.get(metodo);
			if (m == null) {
				responder(ex, 404, mensaje("Método desconocido: " + metodo));
				return;
			}
			JsonObject usuario = null;
			if (!sinToken.contains(metodo)) {
				String token = ex.getRequestHeaders().getFirst("Token");
				usuario = token == null ? null : sesiones.get(token);
				if (usuario == null) {
					responder(ex, 401, mensaje("Token inválido"));
					return;
				}
			}
			JsonObject cuerpo;
			try {
				cuerpo = leerCuerpo(ex);
			} catch (JsonParseException | IllegalStateException e) {
				responder(ex, 400, mensaje("JSON inválido"));
				return;
			}
			JsonObject respuesta = new JsonObject();
			respuesta.add("d", m.atender(cuerpo, usuario));
			responder(ex, 200, respuesta);
		} catch (RuntimeException e) {
			e.printStackTrace();
			responder(ex, 500, mensaje(e.toString()));
		}
	}

	private JsonElement iniciarSesion(JsonObject cuerpo, JsonObject ignorado) {
		String nombre = texto(cuerpo, "usuario");
		String password = texto(cuerpo, "password");
		String dominio = texto(cuerpo, "dominio");
		JsonObject d = new JsonObject();
		for (JsonElement e : datos.getAsJsonArray("usuarios")) {
			JsonObject u = e.getAsJsonObject();
			if (texto(u, "usuario").equals(nombre) && texto(u, "password").equals(password)
					&& (texto(u, "dominio").isEmpty() || texto(u, "dominio").equals(dominio))) {
				String token = UUID.randomUUID().toString();
				sesiones.put(token, u);
				d.addProperty("HasError", false);
				d.addProperty("Token", token);
				d.add("Configuracion", configuracion(u));
				return d;
			}
		}
		d.addProperty("HasError", true);
		d.addProperty("ErrorMessage", "Usuario o contraseña incorrectos");
		return d;
	}

	/** The shared configuration with the user's own "configuracion" fields put over it. */
	private JsonObject configuracion(JsonObject usuario) {
		JsonObject conf = datos.getAsJsonObject("configuracion").deepCopy();
		JsonObject propia = usuario.getAsJsonObject("configuracion");
		if (propia != null) {
			for (Map.Entry<String, JsonElement> e : propia.entrySet()) conf.add(e.getKey(), e.getValue().deepCopy());
		}
		return conf;
	}

	static String texto(JsonObject o, String clave) {
		JsonElement e = o.get(clave);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject leerCuerpo(HttpExchange ex) throws IOException {
		String s;
		try (InputStream in = ex.getRequestBody()) {
			s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return s.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
	}

	private static JsonObject mensaje(String texto) {
		JsonObject o = new JsonObject();
		o.addProperty("Message", texto);
		return o;
	}

	private static void responder(HttpExchange ex, int estado, JsonObject cuerpo) throws IOException {
		byte[] b = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		s.start();
		System.out.println("StandInServer en http://127.0.0.1:" + s.getPort() + "/");
		Thread.currentThread().join();
	}
}
