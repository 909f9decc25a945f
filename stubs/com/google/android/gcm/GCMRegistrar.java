// Stand-in for the old GCM client library's GCMRegistrar (gcm.jar). There is no GCM server:
// register() makes up a registration id and delivers it the way the server does, as a
// com.google.android.c2dm.intent.REGISTRATION broadcast with extra "registration_id" to the app's
// package, which GCMBroadcastReceiver hands to the app's GCMBaseIntentService. That service stores
// the id in the SharedPreferences "com.google.android.gcm" (key "regId"), as the real client does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    static final String TAG = "GCMRegistrar";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws IllegalStateException when no receiver of the app takes REGISTRATION and RECEIVE broadcasts. */
    public static void checkManifest(Context context) {
        for (String action : new String[]{ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asynchronous, like the real one: the new id arrives later through the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + senderIds.length);
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
