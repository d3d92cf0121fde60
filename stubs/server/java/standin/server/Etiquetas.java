// Stand-in for the company's web service: the methods for labels (barcode registration and identification) and trip creation.
package standin.server;

final class Etiquetas {

	static void registrar(StandInServer s) {
	}
}
