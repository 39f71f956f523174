// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
// the stand-in services are present unless a test sets another status.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static int status = ConnectionResult.SUCCESS;

    /**
     * The context is ignored; Play services checks the installed services package.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** For tests: the status every later call reports, until set back to SUCCESS. */
    public static void setStatus(int status) {
        GooglePlayServicesUtil.status = status;
    }
}
