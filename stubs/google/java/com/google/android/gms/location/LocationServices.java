// Stand-in for Google Play services (location): entry point to the fused location API.
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

}
