// Stand-in for the company's web service: the methods for GPS positions (LoginYInsertarEvento).
package standin.server;

final class Gps {

	static void registrar(StandInServer s) {
	}
}
