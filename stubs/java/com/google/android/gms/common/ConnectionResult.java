// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (the status codes the app switches on, and one it shows as a number).
package com.google.android.gms.common;

/**
 * Only four status codes, with Play services' values.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
