/*
 * Checked exception for an expired password, carrying a reason string read back through getReason.
 */
package ar.com.lanvolor.unigis_deliveries.error_handling;

public class PasswordExpiradoException extends Exception {

    String reason;

    public PasswordExpiradoException(String r) {
        reason = r;
    }

    public String getReason() {
        return reason;
    }
}
