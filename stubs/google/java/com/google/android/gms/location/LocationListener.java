// Stand-in for Google Play services (location): receives the positions asked for through FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);

}
