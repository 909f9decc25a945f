// Stand-in for the old GCM client library's GCMBroadcastReceiver (gcm.jar): takes the
// REGISTRATION and RECEIVE broadcasts and starts the app's GCM intent service with them, named by
// getGCMIntentServiceClassName (by default <package>.GCMIntentService, as in the real library).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(GCMRegistrar.TAG, "GCM IntentService class: " + className);
        intent.setClassName(context, className);
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
