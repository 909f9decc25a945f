package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.mm.neopanicguard.neopg.service.BaseGCMIntentService;

/** Hands GCM registrations and messages to BaseGCMIntentService (the client's default is <package>.GCMIntentService). */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return BaseGCMIntentService.class.getName();
    }
}
