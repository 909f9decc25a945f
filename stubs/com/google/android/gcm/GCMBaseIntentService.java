// Stand-in for the old GCM client library's GCMBaseIntentService (gcm.jar): an IntentService that
// turns the intents GCMBroadcastReceiver hands on into callbacks. REGISTRATION with
// "registration_id" stores the id and calls onRegistered; with "unregistered" clears it and calls
// onUnregistered; with "error" calls onRecoverableError for SERVICE_NOT_AVAILABLE (no retry is
// scheduled here) and onError otherwise. RECEIVE calls onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
        this.senderIds = senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** Returning true asks the library to retry (the real one retries with backoff). */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(context, error)) {
                    Log.d(GCMRegistrar.TAG, "Retry of senders " + Arrays.toString(senderIds) + " not scheduled by the stand-in");
                }
            } else {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
