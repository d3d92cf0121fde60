// Stand-in for the company's web service: the methods for geocoding and the bin scanner.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class GeoBines {

	static void registrar(StandInServer s) {
		s.metodos.put("obtenerDomicilios", (cuerpo, usuario) -> {
			String refDomicilio = StandInServer.texto(cuerpo, "RefDomicilioExterno");
			String refCliente = StandInServer.texto(cuerpo, "RefClienteExterna");
			JsonArray d = new JsonArray();
			for (JsonElement e : s.datos.getAsJsonArray("domicilios")) {
				JsonObject dom = e.getAsJsonObject();
				if ((refDomicilio.isEmpty() || refDomicilio.equals(StandInServer.texto(dom, "RefDomicilioExterno")))
						&& (refCliente.isEmpty() || refCliente.equals(StandInServer.texto(dom, "RefClienteExterna"))))
					d.add(dom);
			}
			return d;
		});
		s.metodos.put("guardarDomicilio", (cuerpo, usuario) -> {
			JsonObject dom = buscar(s, "domicilios", "IdDomicilioOrden", cuerpo.get("IdDomicilioOrden").getAsLong());
			if (dom == null) throw new IllegalArgumentException("Domicilio inexistente");
			dom.add("Latitud", cuerpo.get("Latitud"));
			dom.add("Longitud", cuerpo.get("Longitud"));
			return dom;
		});
		s.metodos.put("obtenerTiposOrdenNivelSuperior", (cuerpo, usuario) -> {
			JsonArray d = new JsonArray();
			for (JsonElement e : s.datos.getAsJsonArray("tiposOrden"))
				if (e.getAsJsonObject().get("Nivel").getAsInt() > 1) d.add(e);
			return d;
		});
		s.metodos.put("obtenerRecurso", (cuerpo, usuario) -> {
			String ref = StandInServer.texto(cuerpo, "referenciaExterna");
			String tipo = StandInServer.texto(cuerpo, "tipoRecurso");
			int idDeposito = cuerpo.get("idDeposito").getAsInt();
			if (buscar(s, "depositos", "IdDeposito", idDeposito) == null) throw new IllegalArgumentException("Depósito inexistente");
			JsonArray recursos = s.datos.getAsJsonArray("recursos");
			JsonObject recurso = null;
			for (JsonElement e : recursos) {
				JsonObject r = e.getAsJsonObject();
				if (StandInServer.texto(r, "ReferenciaExterna").equals(ref) && StandInServer.texto(r, "TipoRecurso").equals(tipo)
						&& r.get("IdDeposito").getAsInt() == idDeposito) recurso = r;
			}
			boolean nuevo = recurso == null;
			if (nuevo) {
				recurso = new JsonObject();
				recurso.addProperty("IdRecurso", siguienteId(recursos, "IdRecurso"));
				recurso.addProperty("ReferenciaExterna", ref);
				recurso.addProperty("TipoRecurso", tipo);
				recurso.addProperty("IdDeposito", idDeposito);
				recurso.addProperty("IdOrden", -1);
				recursos.add(recurso);
			}
			JsonObject d = recurso.deepCopy();
			d.addProperty("Nuevo", nuevo);
			JsonArray pedidos = new JsonArray();
			JsonObject orden = buscar(s, "ordenes", "IdOrden", recurso.get("IdOrden").getAsLong());
			if (orden != null)
				for (JsonElement id : orden.getAsJsonArray("Pedidos")) pedidos.add(buscar(s, "pedidos", "IdPedido", id.getAsLong()));
			d.add("Pedidos", pedidos);
			return d;
		});
		s.metodos.put("obtenerPedido", (cuerpo, usuario) -> {
			JsonObject d = new JsonObject();
			JsonObject pedido = null;
			for (JsonElement e : s.datos.getAsJsonArray("pedidos"))
				if (StandInServer.texto(e.getAsJsonObject(), "ReferenciaExterna").equals(StandInServer.texto(cuerpo, "referenciaExterna")))
					pedido = e.getAsJsonObject();
			d.add("entity", pedido == null ? JsonNull.INSTANCE : pedido);
			String error = null;
			if (pedido != null) {
				long destino = cuerpo.get("idDomicilioOrden").getAsLong();
				JsonObject orden = ordenDe(s, pedido.get("IdPedido").getAsLong());
				if (orden != null) error = "El pedido ya está en la OT " + StandInServer.texto(orden, "RefOrdenExterna");
				else if (destino != -1 && destino != pedido.get("IdDomicilioOrden").getAsLong()) error = "El pedido tiene otro destino";
			}
			d.addProperty("ErrorMessage", error);
			return d;
		});
		s.metodos.put("CrearOrdenNivelSuperior", (cuerpo, usuario) -> {
			JsonObject recurso = buscar(s, "recursos", "IdRecurso", cuerpo.get("idRecurso").getAsLong());
			JsonObject tipo = buscar(s, "tiposOrden", "IdTipoOrden", cuerpo.get("idTipoOrden").getAsLong());
			if (recurso == null || tipo == null) throw new IllegalArgumentException("Recurso o tipo de orden inexistente");
			JsonArray pedidos = cuerpo.getAsJsonArray("pedidos");
			for (JsonElement id : pedidos)
				if (buscar(s, "pedidos", "IdPedido", id.getAsLong()) == null || ordenDe(s, id.getAsLong()) != null)
					throw new IllegalArgumentException("Pedido inválido: " + id);
			JsonObject orden = buscar(s, "ordenes", "IdOrden", cuerpo.get("idOrden").getAsLong());
			if (orden == null) {
				JsonArray ordenes = s.datos.getAsJsonArray("ordenes");
				long id = siguienteId(ordenes, "IdOrden");
				orden = new JsonObject();
				orden.addProperty("IdOrden", id);
				orden.addProperty("Descripcion", StandInServer.texto(tipo, "Descripcion") + " " + id);
				orden.addProperty("RefOrdenExterna", "OT-" + id);
				orden.addProperty("IdRecurso", recurso.get("IdRecurso").getAsLong());
				orden.addProperty("IdTipoOrden", tipo.get("IdTipoOrden").getAsLong());
				orden.addProperty("Destino", StandInServer.texto(cuerpo, "destino"));
				orden.add("Pedidos", new JsonArray());
				ordenes.add(orden);
				recurso.addProperty("IdOrden", id);
			}
			orden.getAsJsonArray("Pedidos").addAll(pedidos);
			return orden;
		});
	}

	/** The element of that top-level array whose numeric key equals id, or null. */
	private static JsonObject buscar(StandInServer s, String lista, String clave, long id) {
		for (JsonElement e : s.datos.getAsJsonArray(lista))
			if (e.getAsJsonObject().get(clave).getAsLong() == id) return e.getAsJsonObject();
		return null;
	}

	/** The higher-level order that already holds that IdPedido, or null. */
	private static JsonObject ordenDe(StandInServer s, long idPedido) {
		for (JsonElement e : s.datos.getAsJsonArray("ordenes"))
			for (JsonElement id : e.getAsJsonObject().getAsJsonArray("Pedidos"))
				if (id.getAsLong() == idPedido) return e.getAsJsonObject();
		return null;
	}

	private static long siguienteId(JsonArray lista, String clave) {
		long max = 0;
		for (JsonElement e : lista) max = Math.max(max, e.getAsJsonObject().get(clave).getAsLong());
		return max + 1;
	}
}
