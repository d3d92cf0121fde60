// Stand-in for the company's web service: the methods for trips (obtenerViajes, viajeParadasItems, trip state changes).
package standin.server;

final class Viajes {

	static void registrar(StandInServer s) {
	}
}
