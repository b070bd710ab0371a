// Stand-in for Google Play services' ConnectionResult (Play services is a program on the device,
// not to be had here): the result codes the availability check gives.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
