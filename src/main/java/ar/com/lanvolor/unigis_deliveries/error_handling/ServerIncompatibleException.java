/*
 * Checked exception for an incompatible server, carrying the server's version string, returned by
 * getVersion.
 */
package ar.com.lanvolor.unigis_deliveries.error_handling;

public class ServerIncompatibleException extends Exception {

    private final String server_version;

    public ServerIncompatibleException(String version) {
        this.server_version = version;
    }

    public String getVersion() {
        return server_version;
    }
}
