/*
 * Reports whether the device currently has a connected active network.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }
}
