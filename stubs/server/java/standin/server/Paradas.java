// Stand-in for the company's web service: the methods for stops (lists, files, maps, adding, reordering, alarms, export).
package standin.server;

final class Paradas {

	static void registrar(StandInServer s) {
	}
}
