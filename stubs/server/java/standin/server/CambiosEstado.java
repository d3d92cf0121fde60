// Stand-in for the company's web service: the methods for a stop's state changes and file uploads.
package standin.server;

final class CambiosEstado {

	static void registrar(StandInServer s) {
	}
}
