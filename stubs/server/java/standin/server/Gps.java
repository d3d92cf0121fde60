// Stand-in for the company's web service: the methods for GPS positions (LoginYInsertarEvento).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class Gps {

	static void registrar(StandInServer s) {
		s.metodos.put("LoginYInsertarEvento", (cuerpo, ignorado) -> loginYInsertarEvento(s, cuerpo));
		s.sinToken.add("LoginYInsertarEvento");
	}

	/** Checks the call's own credentials and keeps the position under "posiciones" with its user and device serial. */
	private static JsonElement loginYInsertarEvento(StandInServer s, JsonObject cuerpo) {
		JsonObject d = new JsonObject();
		for (JsonElement e : s.datos.getAsJsonArray("usuarios")) {
			JsonObject u = e.getAsJsonObject();
			if (StandInServer.texto(u, "usuario").equals(StandInServer.texto(cuerpo, "SystemUser"))
					&& StandInServer.texto(u, "password").equals(StandInServer.texto(cuerpo, "Password"))
					&& (StandInServer.texto(u, "dominio").isEmpty()
					|| StandInServer.texto(u, "dominio").equals(StandInServer.texto(cuerpo, "Dominio")))) {
				JsonObject posicion = cuerpo.deepCopy();
				posicion.remove("Password");
				posicion.addProperty("usuario", StandInServer.texto(u, "usuario"));
				s.datos.getAsJsonArray("posiciones").add(posicion);
				d.addProperty("HasError", false);
				return d;
			}
		}
		d.addProperty("HasError", true);
		d.addProperty("ErrorMessage", "Usuario o contraseña incorrectos");
		return d;
	}

	/** The stored positions of that user and device serial, oldest first. */
	public static List<JsonObject> posiciones(StandInServer s, String usuario, String nroSerie) {
		List<JsonObject> lista = new ArrayList<>();
		synchronized (s) {
			for (JsonElement e : s.datos.getAsJsonArray("posiciones")) {
				JsonObject p = e.getAsJsonObject();
				if (StandInServer.texto(p, "usuario").equals(usuario) && StandInServer.texto(p, "NroSerie").equals(nroSerie)) lista.add(p);
			}
		}
		return lista;
	}
}
