// Stand-in for Google Play services (location): hands location requests on to the device's LocationManager until the
// client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.Executor;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Unlike the real API, it does not require a connected client, and the request's fastest
     * interval is not passed on.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener reenvio = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // The priority values are the ones android.location.LocationRequest uses as quality; it has no "no power" one.
        android.location.LocationRequest pedido = new android.location.LocationRequest.Builder(request.getInterval())
                .setMinUpdateDistanceMeters(request.getSmallestDisplacement())
                .setQuality(request.getPriority() == LocationRequest.PRIORITY_NO_POWER ? LocationRequest.PRIORITY_LOW_POWER : request.getPriority())
                .build();
        Executor principal = client.getContext().getMainExecutor();
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, pedido, principal, reenvio);
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, pedido, principal, reenvio);
        }
        client.alDesconectar(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(reenvio);
            }
        });
    }

}
