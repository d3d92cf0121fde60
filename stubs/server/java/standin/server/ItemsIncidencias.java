// Stand-in for the company's web service: the methods for a stop's items and incidents.
package standin.server;

final class ItemsIncidencias {

	static void registrar(StandInServer s) {
	}
}
