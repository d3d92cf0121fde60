// Stand-in for Google Play services (maps): map controls; nothing is drawn, so settings have no effect.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

}
