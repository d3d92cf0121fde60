/*
 * Single-method callback reporting an outcome as one boolean.
 */
package ar.com.lanvolor.unigis_deliveries.entities;

public interface DataCallback {
    void onSuccess(boolean succed);
}
