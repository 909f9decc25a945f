/*
 * Runs the alert screen that keeps calling an emergency number until the user proves they are
 * safe. When views are ready it sets up the camera preview and either starts a fresh call sequence
 * or schedules a retry. On start it reports the location to the server in the background. Back
 * press stops dialing and opens the "are you safe" dialog; a safe answer opens the pin fragment,
 * and the pin result decides between closing, tracking or alarm. State is shared through static
 * Session fields, the redial count persisted in Storage, and the static TRACK_SHAKE_SERVICE flag.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.erc.DialerUtil;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.video.CameraManager;
import com.mm.neopanicguard.neopg.video.RecordingObserver;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.rest.RestService;

@EActivity
public class BaseAlertActivity extends BaseActivity implements RecordingObserver,
        NewAreYouSafeNowDialog.OnUserAnswerListener,
        NewPinCodeFragment.OnPinEnterListener {
    private static final String TAG = BaseAlertActivity.class.getSimpleName();
    @RestService
    ServerApiAction apiAction;
    /**
     * Read by the delayed retry in showCallAgain. It is cleared in onDestroy and once ten attempts
     * are reached, so a pending timer stops dialing instead of calling again.
     */
    boolean redial;
    @Bean
    CameraManager cameraManager;
    /**
     * The constructor's default from Session.MANDOWN_FLAG stays only when the launching intent
     * carries no "mandown" extra, because extras are injected after construction.
     */
    @Extra("mandown")
    boolean mandown;
    protected String ercNumber;
    @Bean
    ServerApiErrorHandler myErrorHandler;
    @Extra("FROM_RECEIVER")
    boolean fromReceiver;

    @Extra("from_notification")
    boolean fromNotification;

    /**
     * Static, so its value outlives the activity. It is false only while this screen is resumed
     * with the alarm profile off, and true otherwise.
     */
    public static boolean TRACK_SHAKE_SERVICE = true;

    /**
     * True while the pin fragment is on the back stack, so back press pops it rather than
     * reopening the safety dialog.
     */
    boolean pinShown;

    protected DialerUtil dialerUtil;

    public BaseAlertActivity() {
        super();
        redial = true;
        mandown = Session.MANDOWN_FLAG;
        fromReceiver = false;
        fromNotification = false;
        pinShown = false;
    }

    /**
     * Runs after injection, so apiAction and myErrorHandler both exist here; REST failures then go
     * to the handler instead of being thrown.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @AfterViews
    void afterViews() {


        // Recording is requested only for a first launch. For example, with PROFILE_VIDEORECORDING
        // true and fromReceiver true, the flag passed is false.
        cameraManager.init((SurfaceView) findViewById(R.id.surfaceView), Session.PROFILE_VIDEORECORDING && !fromReceiver);

        // A launch from the receiver is a retry, so it waits for the next attempt; any other
        // launch is a fresh alert and resets the persisted count to 1 before calling.
        if (fromReceiver) {
            Log.d(TAG, "fromReceiver");
            showCallAgain();
        } else {
            redial = true;
            Storage.getInstance(getApplicationContext()).setRedialCount(1);
            callErc();
        }
        if (!Session.PROFILE_ALARM) {
            stopAccelerometerTracking();
        }

        getSupportActionBar().hide();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // While tracking, a notification tap goes to ActionActivity instead of this alert screen.
        if (Session.appState == Storage.AppState.TRACK && fromNotification) {
            startActivity(ActionActivity.newIntent(getApplicationContext(), false, false, true));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
        // The null arguments make sendLocationToServer use the Session's current location, event
        // ID and app state.
        sendLocationToServer(null, null, null, true);
        initPulse();
        Session.clearJourneyStatus();
        Session.clearMeetingStatus();

        cameraManager.setObserver(this);
        // Repeated on every start because onPause releases the camera, so returning to the
        // foreground needs a fresh init.
        cameraManager.init((SurfaceView) findViewById(R.id.surfaceView), Session.PROFILE_VIDEORECORDING && !fromReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraManager != null) {
            cameraManager.stopRecording();
            cameraManager.releaseCamera();
        }
        TRACK_SHAKE_SERVICE = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Session.PROFILE_ALARM) {
            TRACK_SHAKE_SERVICE = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPulse();
        stopAccelerometerTracking();
        stopDialing();
        redial = false;
        if (cameraManager != null) {
            cameraManager.stopRecording();
            cameraManager.releaseCamera();
        }
    }

    @Override
    public void onBackPressed() {
        // Any back press halts an ongoing call first, whichever branch follows.
        stopDialing();
        if (pinShown) {
            pinShown = false;
            getSupportFragmentManager().popBackStack();
        } else {
            showNewAreYouSafeDialog(0);
        }
    }

    @Override
    public void recordingFinished() {
        Log.d(TAG, "recordingFinished");
    }

    @Background
    void sendLocationToServer(LatLng latlng, String eventID, Storage.AppState state, boolean sdState) {

        // This local shadows the field and is sent as either "MANDOWN" or an empty string.
        String mandown = "";
        if (this.mandown) {
            mandown = "MANDOWN";
        }

        if (latlng == null) {
            latlng = Session.myCurrentLocation.latLng;
        }

        if (eventID == null || eventID == "") {
            eventID = Session.EVENT_ID;
        }

        if (state == null) {
            state = Session.appState;
        }

        Date date = new Date(Calendar.getInstance().getTimeInMillis());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = dateFormat.format(date);
        String userid = Session.getInstance().getLoginResponse().userdetails.userid;
        apiAction.sendLocation(userid, state.toString(), "gps", String.valueOf(latlng.latitude),
                String.valueOf(latlng.longitude), timestamp, String.valueOf("50"), eventID, "", mandown, Session.SIM_NO, "user", sdState);
    }

    /**
     * Only logs here. It is protected and not final, so a subclass can override it; showCallAgain
     * may invoke it from a timer thread.
     */
    protected void callErc() {
        Log.d(TAG, "callErc");
    }

    void showCallAgain() {
        Log.d(TAG, "showCallAgain");
        // The count is persisted in Storage, so it survives the activity being relaunched from the
        // receiver.
        final int redialCount = Storage.getInstance(getApplicationContext()).getRedialCount();
        Log.d(TAG, "redialCount: " + redialCount);
        // Example: with a stored count of 3, after 5 s the count becomes 4 and callErc runs; with
        // a count of 10, no timer is scheduled and redialing ends.
        if (redialCount < 10) {
            final Timer timerBeforeNextCall = new Timer();
            timerBeforeNextCall.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The timer is one-shot and shuts itself down after firing, so each
                            // retry needs a new Timer.
                            timerBeforeNextCall.cancel();
                            timerBeforeNextCall.purge();
                            if (redial) {
                                Storage.getInstance(getApplicationContext()).setRedialCount(redialCount + 1);
                                Log.d(TAG, "redialCount: " + redialCount);
                                callErc();
                            } else {
                                stopDialing();

                            }
                        }
                    },
                    5 * 1000);
        } else {
            stopDialing();
            redial = false;
        }
    }

    /**
     * dialerUtil is not assigned in this class and may be null, in which case nothing is stopped.
     */
    private void stopDialing() {
        if (dialerUtil != null)
            dialerUtil.stop();
    }

    /*
     * Called once the user has entered the pin code.
     */
    @Override
    public void onPinListener(boolean isAlarm, boolean isTestAlert, int mode) {
        // Clearing the flag first means later alerts default to not man-down. The branches that
        // follow are: a test alert that is not an alarm only closes; a non-alarm switches to
        // tracking; an alarm reports a danger state and goes to the logged-out screen.
        Session.MANDOWN_FLAG = false;
        if (isAlarm == false && isTestAlert) {
            finish();
        } else if (!isAlarm) {
            Intent i = new Intent(BaseAlertActivity.this, BluetoothLeService.class);
            // mode 3 is stealth mode
            if (mode == 3) {
                i.setAction("com.solrenex.vsnconnect.ACTION_STEALTH_MODE");
            } else {
                i.setAction("com.solrenex.vsnconnect.ACTION_TOGGLE_ALERT");
            }
            startService(i);

            // The state is set before sending so the report carries TRACK. EVENT_ID is passed
            // explicitly because the background send may run after updateEventID has already
            // replaced it.
            Session.appState = Storage.AppState.TRACK;
            sendLocationToServer(null, Session.EVENT_ID, null, true);
            Session.updateEventID();
            Storage.getInstance(getApplicationContext()).setRedialCount(1);
            startActivity(ActionActivity.newIntent(getApplicationContext(), false, false, true));
            finish();
        } else {
            Storage.getInstance(getApplicationContext()).setRedialCount(1);
            Intent intent = new Intent();
            intent.putExtra("ALARM", true);

            // The alarm branch reports DANGER_ALARM explicitly instead of the Session state, and
            // resets the count so the next alert starts again from 1.
            sendLocationToServer(null, Session.EVENT_ID, Storage.AppState.DANGER_ALARM, true);
            intent.setClass(this, LoggedOutActivity_.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onUserAnswer(boolean safe, int mode) {
        if (safe) {//check whether user is safe or not
            pinShown = true;
            showNewPinCodeFragment(mode);
        } else {
            // An unsafe answer restarts the call immediately.
            callErc();
        }
    }
}
