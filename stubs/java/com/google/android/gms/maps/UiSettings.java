// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * The settings are only stored; nothing reads them.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
