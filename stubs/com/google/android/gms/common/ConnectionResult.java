package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (a host program these machines lack): the result codes used.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
