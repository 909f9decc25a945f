// Stand-in for Google Play services' GooglePlayServicesClient (removed in Play services 6.5):
// the connect/disconnect contract and its callback interfaces, as LocationClient uses them.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
