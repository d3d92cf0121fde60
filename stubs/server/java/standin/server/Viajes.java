// Stand-in for the company's web service: the methods for trips (obtenerViajes, viajeParadasItems, trip state changes).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class Viajes {

	static void registrar(StandInServer s) {
		s.metodos.put("obtenerViajes", (cuerpo, usuario) -> viajes(s, usuario, false));
		s.metodos.put("viajeParadasItems", (cuerpo, usuario) -> viajes(s, usuario, true));
		s.metodos.put("cambiarEstadoViaje", (cuerpo, usuario) ->
				new JsonPrimitive(cambiar(s, s.viaje(usuario, cuerpo.get("IdViaje").getAsInt()), cuerpo.get("IdEstado").getAsInt())));
		s.metodos.put("activarFinalizarViaje", (cuerpo, usuario) -> {
			int activo = s.datos.getAsJsonObject("configuracion").get("IdEstadoViajeActivo").getAsInt();
			int activar = cuerpo.get("IdViajeActivar").getAsInt();
			if (activar != 0) return new JsonPrimitive(cambiar(s, s.viaje(usuario, activar), activo));
			// Finishing follows the state machine's transition out of the active state.
			JsonObject viaje = s.viaje(usuario, cuerpo.get("IdviajeDesactivar").getAsInt());
			List<Integer> destinos = destinos(s, activo);
			boolean ok = viaje != null && viaje.get("IdEstadoViaje").getAsInt() == activo && !destinos.isEmpty()
					&& cambiar(s, viaje, destinos.get(0));
			return new JsonPrimitive(ok);
		});
	}

	/** The user's trips without the owner, with or without their stops. */
	private static JsonArray viajes(StandInServer s, JsonObject usuario, boolean conParadas) {
		JsonArray d = new JsonArray();
		for (JsonObject v : s.viajesDe(usuario)) {
			JsonObject copia = v.deepCopy();
			copia.remove("usuario");
			if (!conParadas) copia.remove("Paradas");
			d.add(copia);
		}
		return d;
	}

	private static JsonObject maquina(StandInServer s) {
		return s.datos.getAsJsonObject("configuracion").getAsJsonObject("maquina");
	}

	/** The states the machine allows after the given one. */
	private static List<Integer> destinos(StandInServer s, int origen) {
		List<Integer> lista = new ArrayList<>();
		for (JsonElement e : maquina(s).getAsJsonArray("TransicionesEstadoViaje"))
			if (e.getAsJsonObject().get("IdEstadoViajeOrigen").getAsInt() == origen)
				lista.add(e.getAsJsonObject().get("IdEstadoViajeDestino").getAsInt());
		return lista;
	}

	/** Stores the trip's new state if the machine allows the change. */
	private static boolean cambiar(StandInServer s, JsonObject viaje, int destino) {
		if (viaje == null || !destinos(s, viaje.get("IdEstadoViaje").getAsInt()).contains(destino)) return false;
		viaje.addProperty("IdEstadoViaje", destino);
		for (JsonElement e : maquina(s).getAsJsonArray("EstadosViaje"))
			if (e.getAsJsonObject().get("IdEstadoViaje").getAsInt() == destino)
				viaje.addProperty("Estado", StandInServer.texto(e.getAsJsonObject(), "Descripcion"));
		return true;
	}
}
