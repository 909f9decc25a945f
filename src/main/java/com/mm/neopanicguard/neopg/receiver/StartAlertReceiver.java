/*
 * Reacts to a broadcast by opening the screen that matches the current alert stage, using the
 * shared Session app state and profile. A first trigger while tracking moves the state to ALARM
 * and opens the deterrent or personal/stealth alert screen. A trigger while already in ALARM opens
 * the alarm screen.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.AlarmActivity_;
import com.mm.neopanicguard.neopg.activity.DeterrentAlertActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.cache.Session;

public class StartAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       Log.d(getClass().getSimpleName(), ""+Session.PROFILE_CURRENT);
        // Nobody is logged in (a test fall from the login screen): the alert screens need the login.
        if (Session.getInstance().getLoginResponse() == null) return;

        // The state switches to ALARM before any profile check. A profile other than the three
        // listed still leaves the state at ALARM but opens no screen. States other than TRACK and
        // ALARM are ignored.
        if (Session.appState == Storage.AppState.TRACK) {
            Session.appState = Storage.AppState.ALARM;

            if(Session.PROFILE_CURRENT.equals("deterrent")){
                startdeterrent(context);
            }
            if(Session.PROFILE_CURRENT.equals("personal")){
                startPersonalStealth(context);
            }
            if(Session.PROFILE_CURRENT.equals("stealth")){
            	startPersonalStealth(context);
            }
        } else if (Session.appState == Storage.AppState.ALARM) {
            startAlarm(context);
        }

    }

	/**
	 * The receiver's context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private void startdeterrent(Context context){
		Intent newIntent = new Intent(context, DeterrentAlertActivity_.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(newIntent);
	}
	
	private void startPersonalStealth(Context context){
		Intent newIntent = new Intent(context, PersonalStealthAlertActivity_.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(newIntent);
	}

    private void startAlarm(Context context){
    	Intent newIntent = new Intent(context, AlarmActivity_.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(newIntent);
    }

}
