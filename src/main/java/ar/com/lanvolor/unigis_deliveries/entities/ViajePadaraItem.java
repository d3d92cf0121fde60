/*
 * Static cache of trips, their stops and the stops' items, all filled from one response object.
 * hydrateArray resets the three lists and then reads array "d". Trips come from
 * Viaje.hydrateArray, and stops come from Paradahydrate, which also appends each stop's items to
 * ParadaItems as it goes. The getters return the cached lists themselves, and cleanCache replaces
 * them with empty ones.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajePadaraItem {

	private static List<Viaje> Viajes;
	private static List<Parada> Paradas;
	private static List<ParadaItem> ParadaItems;

	static public void hydrateArray(JSONObject res) throws JSONException{
		
		Viajes = new ArrayList<Viaje>(0);
		Paradas = new ArrayList<Parada>(0);
		// ParadaItems must be reset before Paradahydrate runs, because that method adds to it
		// rather than replacing it.
		ParadaItems = new ArrayList<ParadaItem>(0);
		
		final JSONArray resArray = res.getJSONArray("d");
		if(resArray != null){
			Viajes = Viaje.hydrateArray(resArray);
			Paradas = Paradahydrate(resArray);
		}
	}


	public static List<Viaje> getViajes() {
		return Viajes;
	}

	public static List<Parada> getParadas() {
		return Paradas;
	}
	
	/**
	 * Returns a new list of the cached stops whose IdViaje matches; it is empty when nothing
	 * matches or the cache is null.
	 */
	public static List<Parada> getParadasByIdViaje(int idViaje) {
		List<Parada> paradasFiltradas = new ArrayList<Parada>();
		if (Paradas != null) {
			for (Parada p : Paradas) {
				if (idViaje == p.getIdViaje()) {
					paradasFiltradas.add(p);
				}
			}
		}
		return paradasFiltradas;
	}

	public static List<ParadaItem> getParadaItems() {
		return ParadaItems;
	}

	/**
	 * A trip element without a "Paradas" array is skipped; on a JSONException the stack trace is
	 * printed and no stops are returned.
	 */
	private static List<Parada> Paradahydrate(JSONArray array){
		List<Parada> list = new ArrayList<Parada>();;
		try {
			for(int i = 0; i < array.length(); i++){
				
				final JSONArray paradasJson = array.optJSONObject(i).optJSONArray("Paradas");
				if(paradasJson != null){
					List<Parada> paradas = Parada.hydrateArray(array.optJSONObject(i).getJSONArray("Paradas"));
					list.addAll(paradas);
					ParadaItems.addAll(ParadaItemshydrate(paradasJson));
				}
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<Parada>();
		}
	}

	private static List<ParadaItem> ParadaItemshydrate(JSONArray paradaArray) {
		List<ParadaItem> ret = new ArrayList<ParadaItem>();
		for (int x = 0; x < paradaArray.length(); x++) {
			final JSONArray paradaItem = paradaArray.optJSONObject(x).optJSONArray("ParadaItems");
			if(paradaItem != null) ret.addAll(ParadaItem.hydrateArray(paradaItem));
		}
		return ret;
	}

	public static void cleanCache(){
		Viajes		= new ArrayList<Viaje>();
		Paradas 	= new ArrayList<Parada>();
		ParadaItems = new ArrayList<ParadaItem>();
	}
	
}
