/*
 * Lets a logged-out user choose login or registration, and doubles as a fake exit screen when
 * started with the "ALARM" extra. In that mode, binding the views sets Session.appState to
 * DANGER_ALARM and reports it with SMS requested. Login, register and back then open the PIN
 * dialog instead of navigating, and a PIN result with is9999 false switches back to tracking.
 * Every location report reads the user ID, coordinates and SIM number from the static Session.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;

import java.sql.Date;
import java.util.Calendar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_login_register_actyvity)
public class LoggedOutActivity extends BaseActivity implements NewPinCodeFragment.OnPinEnterListener {

    @RestService
    ServerApiAction apiAction;
    @Bean
    ServerApiErrorHandler myErrorHandler;
    /**
     * Read from the "ALARM" extra; when true, the location service is left running and every
     * navigation goes through the PIN dialog.
     */
    @Extra("ALARM")
    boolean fakeExit = false;
    /**
     * Read from the "FROM_ALARM" extra and checked only by sendAlarmToServer, where true skips the
     * separate ALARM report.
     */
    @Extra("FROM_ALARM")
    boolean fakeExitFromAlarm = false;
    /**
     * Records whether this activity opened the PIN dialog, so the back key alternates between
     * popping it and showing it.
     */
    boolean pinShown = false;

    final private static int EXIT_FROM_FAKE = 33;


    @Click(R.id.login_btn)
    void goToLoginActivity() {
        // In fake exit mode the PIN dialog replaces opening LoginActivity_, the subclass
        // AndroidAnnotations generates for LoginActivity.
        if (fakeExit) {
            pinShown = true;
            showNewPinCodeFragment(EXIT_FROM_FAKE);
        } else {
            Intent i = new Intent();
            i.setClass(LoggedOutActivity.this, LoginActivity_.class);
            startActivity(i);
        }

    }

    @Click(R.id.register_btn)
    void goToInterestActivity() {
        if (fakeExit) {
            pinShown = true;
            showNewPinCodeFragment(EXIT_FROM_FAKE);
        } else {
            Intent i = new Intent();
            i.setClass(LoggedOutActivity.this, ShowInterestActivity_.class);
            startActivity(i);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().hide();
        // Tracking is stopped only in normal mode; a fake exit leaves the location service
        // running.
        if (!fakeExit) {
            stopLocationService();
        }
    }

    // The location argument is not used; the current location is always sent
    @Background
    void sendLocationToServer(LatLng loc, String eventID, Storage.AppState alarm_type, boolean sendSMS) {
        String elapsed_time = "";
        // A null or empty eventID falls back to Session.EVENT_ID, and a null alarm_type falls back
        // to Session.appState, so (null, null) sends the session's own event ID and state.
        LatLng latLng = Session.myCurrentLocation.latLng;
        String eventIdToSend = eventID == null || eventID.isEmpty() ? Session.EVENT_ID : eventID;
        Storage.AppState appStateToSend = alarm_type == null ? Session.appState : alarm_type;
        Date now = new Date(Calendar.getInstance().getTimeInMillis());
        String userID = Session.getInstance().getLoginResponse().userdetails.userid;
        // Blocking call on the background thread; sendSMS is forwarded as given, whereas the
        // String overload always passes false.
        apiAction.sendLocation(userID, appStateToSend.toString(),
                "gps", String.valueOf(latLng.latitude), String.valueOf(latLng.longitude),
                Const.LOCATION_DATE_FORMAT.format(now), Const.LOCATION_ACCURACCY,
                eventIdToSend, "", elapsed_time, Session.SIM_NO, "user", sendSMS);
    }

    @Override
    public void onBackPressed() {
        // In fake exit mode the back key never leaves the screen: it pops the PIN dialog if shown,
        // otherwise it shows it.
        if (fakeExit) {
            if (pinShown) {
                pinShown = false;
                getSupportFragmentManager().popBackStack();
            } else {
                pinShown = true;
                showNewPinCodeFragment(EXIT_FROM_FAKE);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPinListener(boolean is9999, boolean isTestAlert, int mode) {
        // Any result with is9999 false ends the fake exit: the activity finishes, the state
        // becomes TRACK, a TRACK report with SMS is queued and ActionActivity is opened.
        if (!is9999) {
            finish();
            // The current event ID is captured before updateEventID renews it, so the queued
            // background report still carries the alarm's event ID.
            String event_id = Session.EVENT_ID;
            Session.appState = Storage.AppState.TRACK;
            sendLocationToServer(null, event_id, Storage.AppState.TRACK, true);
            Session.updateEventID();
            Intent intent = ActionActivity.newIntent(getApplicationContext(), true, true, true);
            startActivity(intent);
        }
    }

    @AfterViews
    void sendAlarmDangerAlarm() {
        // Runs on each view binding, so the DANGER_ALARM state is reported as soon as the fake
        // exit screen is created.
        if (fakeExit) {
            Session.appState = Storage.AppState.DANGER_ALARM;
            sendLocationToServer(null, Session.EVENT_ID, Storage.AppState.DANGER_ALARM, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().getCustomView().findViewById(R.id.menu_button).setVisibility(View.GONE);
        // Clears the "crash_occured" flag with a synchronous commit on every resume.
        SharedPreferences prefs = getSharedPreferences("crash_pref", MODE_PRIVATE);
        prefs.edit().putBoolean("crash_occured", false).commit();
        stopShakeService();
        stopSoftAlertSerice();
    }

    @AfterInject
    void setExceptionHandler() {
        // Runs before views are bound, so apiAction has its error handler before any report is
        // sent.
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Background
    void sendAlarmToServer() {
        // Sends up to two reports, ALARM unless fakeExitFromAlarm is set, then DANGER_ALARM; each
        // reads Session.appState at call time, which is left as DANGER_ALARM.
        if (!fakeExitFromAlarm) {
            Session.appState = Storage.AppState.ALARM;
            sendLocationToServer(Session.EVENT_ID);
        }
        //send the main one too
        Session.appState = Storage.AppState.DANGER_ALARM;
        sendLocationToServer(Session.EVENT_ID);
    }

    @Background
    void sendLocationToServerInBackground(String eventId) {
        sendLocationToServer(eventId);
    }

    void sendLocationToServer(String eventId) {
        String elapsed_time = "";
        Date now = new Date(Calendar.getInstance().getTimeInMillis());
        apiAction.sendLocation(Session.getInstance().getLoginResponse().userdetails.userid, Session.appState.toString(),
                "gps", String.valueOf(Session.myCurrentLocation.latLng.latitude), String.valueOf(Session.myCurrentLocation.latLng.longitude),
                Const.LOCATION_DATE_FORMAT.format(now), Const.LOCATION_ACCURACCY,
                eventId, "", elapsed_time, Session.SIM_NO, "user", false);
    }
}
