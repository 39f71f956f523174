// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer: nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * Always returns 0, ConnectionResult.SUCCESS.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
