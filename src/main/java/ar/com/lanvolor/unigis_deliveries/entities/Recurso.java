/*
 * Wraps a resource JSON object, pulling out its id, external reference, a Nuevo flag and an
 * IdOrden, and hands the nested orders to BinActivity.parsePedidos.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import ar.com.lanvolor.unigis_deliveries.views.bin_scanner.BinActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class Recurso {

	private JSONObject json;

	private String IdRecurso;
	private String ReferenciaExterna;
	private boolean Nuevo;

	private long IdOrden;
	
	private ArrayList<Pedido> pedidos;

	public Recurso() {}

	public Recurso(JSONObject json) {
		super();

		this.json = json;

		this.IdRecurso = json.optString("IdRecurso", "");
		this.ReferenciaExterna = json.optString("ReferenciaExterna", "");
		// A missing Nuevo key counts as true, and a missing IdOrden becomes -1, so -1 here means
		// the key was absent unless the JSON itself held -1.
		this.Nuevo = json.optBoolean("Nuevo", true);
		this.IdOrden = json.optLong("IdOrden", -1);
		this.pedidos = BinActivity.parsePedidos(json);

	}

	@Override
	public String toString() {
		return json.toString();
	}

	public String getIdRecurso() {
		return IdRecurso;
	}

	public void setIdRecurso(String idRecurso) {
		IdRecurso = idRecurso;
	}

	public String getReferenciaExterna() {
		return ReferenciaExterna;
	}

	public void setReferenciaExterna(String referenciaExterna) {
		ReferenciaExterna = referenciaExterna;
	}

	public boolean isNuevo() {
		return Nuevo;
	}

	public void setNuevo(boolean nuevo) {
		Nuevo = nuevo;
	}

	public ArrayList<Pedido> getPedidos() {
		return pedidos;
	}

	public void setPedidos(ArrayList<Pedido> pedidos) {
		this.pedidos = pedidos;
	}

	public long getIdOrden() {
		return IdOrden;
	}

	public void setIdOrden(long idOrden) {
		IdOrden = idOrden;
	}

	
	
	
}
