/*
 * Wraps one phone number with the application context: startCall places the call through an
 * ACTION_CALL intent, and stop tries to end it through TelecomManager.
 */
package com.mm.neopanicguard.neopg.erc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Calls the emergency response centre (ERC) and hangs up again.
 */
public class DialerUtil {

    private static final String TAG = DialerUtil.class.getSimpleName();

    private final Context context;
    private final String number;

    public DialerUtil(Context context, String number) {
        this.context = context.getApplicationContext();
        this.number = number;
    }

    public void startCall() {
        // Uri.encode escapes characters such as # or spaces so the whole number stays inside the
        // tel: URI. NEW_TASK is required because the application context is not an activity.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A refused call, for example a SecurityException without the call permission, is only
        // logged.
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "startCall", e);
        }
    }

    /** Ends the call in progress, where the platform lets the app do so. */
    public void stop() {
        // TelecomManager.endCall exists only from Android P, so on older versions stop does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                telecom.endCall();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop", e);
            }
        }
    }
}
