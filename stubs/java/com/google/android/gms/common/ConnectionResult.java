// Stand-in for Google Play services availability (com.google.android.gms.common): no Play services here, so it reports them missing.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
