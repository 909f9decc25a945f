// Stand-in for Google Play services' ConnectionResult (old client API): only the status code the
// app compares against. The stand-in clients never fail to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
