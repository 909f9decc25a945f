// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: there is no crash reporting
// service, so messages only go to logcat.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(tag, msg);
    }
}
