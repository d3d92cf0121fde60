/*
 * Checked exception with no fields, signalling that no server is configured.
 */
package ar.com.lanvolor.unigis_deliveries.error_handling;

public class ServerNoConfiguradoException extends Exception {}
