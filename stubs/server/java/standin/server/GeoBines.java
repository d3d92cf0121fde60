// Stand-in for the company's web service: the methods for geocoding and the bin scanner.
package standin.server;

final class GeoBines {

	static void registrar(StandInServer s) {
	}
}
