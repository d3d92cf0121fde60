/*
 * Checked exception for a connection failure, carrying the URL it concerned.
 */
package ar.com.lanvolor.unigis_deliveries.error_handling;

public class ErrorConexion extends Exception{

    private final String url;

    public ErrorConexion(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
