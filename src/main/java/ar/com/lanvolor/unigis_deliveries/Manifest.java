/*
 * Holds the fully qualified names of the application's two custom permissions as string constants.
 */
package ar.com.lanvolor.unigis_deliveries;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ar.com.lanvolor.unigis_deliveries.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "ar.com.lanvolor.unigis_deliveries.permission.MAPS_RECEIVE";
    }
}
