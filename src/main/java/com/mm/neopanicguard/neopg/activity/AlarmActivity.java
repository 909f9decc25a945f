/*
 * Runs the alarm screen and drives an alert from start to cancellation. On each resume a real
 * alarm starts at once, while a test alarm first shows a countdown driven by a one-second Timer
 * whose ticks run on the UI thread. Starting the alarm sounds it, flashes the light, registers a
 * receiver for video upload results and, for real alarms only, starts the camera and sets
 * Session.appState to ALARM. Back or cancel opens the are-you-safe dialog; a safe answer opens the
 * PIN fragment, and the PIN result either ends a test, switches to tracking or raises a danger
 * alarm. Location updates switch to alarm tracking in onStart and back to normal requests in
 * onStop.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.video.CameraManager;
import com.mm.neopanicguard.neopg.video.FlashlightManager;
import com.mm.neopanicguard.neopg.video.RecordingObserver;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import java.sql.Date;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_alarm)
public class AlarmActivity extends BaseActivity implements RecordingObserver,
        NewAreYouSafeNowDialog.OnUserAnswerListener, NewPinCodeFragment.OnPinEnterListener {


    private static final String TAG = AlarmActivity.class.getSimpleName();
    @ViewById(R.id.account_name_text_view)
    TextView account_name_text_view;
    @ViewById(R.id.alert_text_view)
    TextView alert_text_view;
    @ViewById(R.id.alert_sending_text_view)
    TextView alertSendingTextView;
    @ViewById(R.id.gps_text_view)
    TextView gps_text_view;
    @ViewById(R.id.gps_sending_text_view)
    TextView gpsSendingTextView;
    @ViewById(R.id.video_text_view)
    TextView video_text_view;
    @ViewById(R.id.video_text_layout)
    LinearLayout video_text_layout;
    @ViewById(R.id.video_sending_text_view)
    TextView videoSendingTextView;
    @ViewById(R.id.countdown_text)
    TextView countdownText;
    @ViewById(R.id.imageView)
    ImageView imageView;
    @ViewById(R.id.homescreen_background)
    View screenBg;
    @ViewById(R.id.avatar_container)
    View animationContainer;
    @ViewById(R.id.countdown_container)
    View countDownContainer;
    @Extra("mandown")
    boolean mandown = Session.MANDOWN_FLAG;
    /**
     * Chooses the test path: countdown before starting, test backgrounds and title, dialog mode 4,
     * and no camera start.
     */
    @Extra("isTestAlarm")
    boolean isTestAlarm = false;
    @ViewById(R.id.surfaceView)
    SurfaceView surfaceView;
    AnimationDrawable bracketsAnimation;
    @RestService
    ServerApiAction apiAction;
    @Bean
    ServerApiErrorHandler myErrorHandler;
    VideoUploaderReceiver uploaderReceiver;
    @Bean
    FlashlightManager flashlightManager;
    @Bean
    CameraManager cameraManager;
    /**
     * Seconds left in the test countdown. It is never reset, so a test alarm paused mid-countdown
     * resumes from the remaining value rather than from 5.
     */
    private int alertCounter = 5;
    /**
     * Non-null only while a countdown is scheduled and not yet stopped by onPause; queued ticks
     * check it to know they are stale.
     */
    private Timer panicTimer;
    /**
     * True while the PIN fragment is on the back stack, so back pops it instead of reopening the
     * safety dialog.
     */
    boolean pinShown = false;

    @AfterInject
    void setExceptionHandler() {
        // Runs after injection and before views are bound, so REST failures from apiAction go to
        // myErrorHandler from the first call.
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Click(R.id.cancel_button)
    void showCancelDialog() {
        onBackPressed();
    }

    /**
     * Clears any color filter on each status icon before setting it. The video row is shown only
     * when the profile records video, and the avatar replaces the layout image only when one is
     * available.
     */
    @AfterViews
    void redrawIcons() {
        Drawable single = getResources().getDrawable(R.drawable.ic_alert_sending_icon);
        single.clearColorFilter();
        alert_text_view.setCompoundDrawablesWithIntrinsicBounds(single, null, null, null);

        single = getResources().getDrawable(R.drawable.ic_gps_sending_icon);
        single.clearColorFilter();
        gps_text_view.setCompoundDrawablesWithIntrinsicBounds(single, null, null, null);

        if (Session.PROFILE_VIDEORECORDING) {
            single = getResources().getDrawable(R.drawable.ic_video_sending_icon);
            single.clearColorFilter();
            video_text_view.setCompoundDrawablesWithIntrinsicBounds(single, null, null, null);
            video_text_layout.setVisibility(View.VISIBLE);
        } else {
            video_text_layout.setVisibility(View.GONE);
        }

        Drawable drawable = Utils.getAvatarDrawable(this);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    @AfterViews
    void initViews() {
        Log.d(TAG, "initViews");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.alarm_actionbar));
        getSupportActionBar().setCustomView(R.layout.actionbar_alarm);
        screenBg.setBackgroundResource(R.drawable.alarm_bg);
        alertSendingTextView.setText(R.string.sending_text);
        gpsSendingTextView.setText(R.string.sending_text);
        videoSendingTextView.setText(R.string.sending_text);

        // Null first or last names are stored back into the session as empty strings, so later
        // reads of these fields get text instead of null.
        if (Session.getInstance().getLoginResponse().userdetails.firstname == null) {
            LoginResponseBean lb = Session.getInstance().getLoginResponse();
            lb.userdetails.firstname = "";
            Session.getInstance().setLoginResponse(lb);
        }
        if (Session.getInstance().getLoginResponse().userdetails.lastname == null) {
            LoginResponseBean lb = Session.getInstance().getLoginResponse();
            lb.userdetails.lastname = "";
            Session.getInstance().setLoginResponse(lb);
        }

        // A failure while setting the name is ignored, so the alarm screen still opens.
        try {
            account_name_text_view.setText(Session.getInstance().getLoginResponse().userdetails.firstname);
        } catch (Exception e) {
        }

        if (isTestAlarm) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.test_alarm_actionbar));
            screenBg.setBackgroundResource(R.drawable.test_alarm_bg);
            getSupportActionBar().setTitle(getString(R.string.test_alarm));
        }

        animationContainer.setBackgroundResource(R.drawable.alarm_screen_animation);
        // The cast only works if alarm_screen_animation is an animation-list drawable.
        bracketsAnimation = (AnimationDrawable) animationContainer.getBackground();
        bracketsAnimation.start();
    }

    @Override
    public void onBackPressed() {
        if (pinShown) {
            pinShown = false;
            getSupportFragmentManager().popBackStack();
        } else {
            if (isTestAlarm) {
                // Mode 4 marks a test and 0 a real alarm; the dialog passes the mode back into
                // onUserAnswer and then onPinListener.
                showNewAreYouSafeDialog(4);
            } else {
                showNewAreYouSafeDialog(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first. A test starts a new countdown each time, and a
        // real alarm calls startPanic again.
        if (isTestAlarm) {
            startDelayed();
        } else {
            startPanic();
        }
    }

    /**
     * The first tick runs immediately and later ones run one second apart. With alertCounter at 5,
     * ticks one to five show 5, 4, 3, 2, 1, and the sixth tick hides the countdown and starts the
     * alarm about five seconds in.
     */
    private void startDelayed() {
        panicTimer = new Timer();
        panicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick queued before onPause cancelled the timer does nothing.
                        if (panicTimer == null) {
                            return;
                        }
                        if (alertCounter != 0) {
                            countDownContainer.setVisibility(View.VISIBLE);
                            countdownText.setText(String.valueOf(alertCounter));
                            alertCounter--;
                        } else {
                            countDownContainer.setVisibility(View.GONE);
                            startPanic();
                            // Cancelling after startPanic stops further ticks. panicTimer keeps
                            // its reference until onPause clears it.
                            panicTimer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void startPanic() {
        startAlarmSound();

        flashlightManager.init(this, cameraManager);

        flashlightManager.turnFlashingOn();

        // Registered once; onDestroy unregisters it.
        if (Session.PROFILE_VIDEORECORDING && uploaderReceiver == null) {
            uploaderReceiver = new VideoUploaderReceiver();
            registerReceiver(uploaderReceiver, new IntentFilter(
                    "com.mm.neopanicguard.neopg.service.VIDEO_UPLOADED"));
        }

        // A test alarm changes only the app state and leaves the camera off.
        if (!isTestAlarm) {
            cameraManager.setObserver(this);
            cameraManager.init((SurfaceView) findViewById(R.id.surfaceView), Session.PROFILE_VIDEORECORDING);
            Session.appState = Storage.AppState.ALARM;
        } else {
            Session.appState = Storage.AppState.TEST_ALARM;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        onCrash();

        // Stop listening for accelerometer events
        stopAccelerometerTracking();

        // Puts the location service into alarm-journey updates; stopAlarmTracking in onStop sends
        // the plain update request instead.
        startAlarmTracking();
    }

    private void startAlarmTracking() {
        Intent intent = new Intent(this, LocationService_.class);

        intent = createExplicitFromImplicitIntent(this, intent);

        intent.putExtra("UPDATE_LOCATION_JOURNEY_ALARM", true);
        startService(intent);
    }

    private void stopAlarmTracking() {
        Intent intent = new Intent(this, LocationService_.class);

        intent = createExplicitFromImplicitIntent(this, intent);
        intent.putExtra("UPDATE_LOCATION_REQUEST", true);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling, purging and then clearing the field lets any tick already posted to the UI
        // thread see null and return.
        if (panicTimer != null) {
            panicTimer.cancel();
            panicTimer.purge();
            panicTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAlarmTracking();
        // The observer is cleared before recording stops. The flashlight is turned off only when
        // cameraManager is present.
        if (cameraManager != null) {
            cameraManager.setObserver(null);
            cameraManager.stopRecording();
            cameraManager.releaseCamera();
            if (flashlightManager != null)
                flashlightManager.turnOff();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only registered by startPanic, so it is unregistered only if it was
        // created.
        if (uploaderReceiver != null)
            unregisterReceiver(uploaderReceiver);
        flashlightManager.pause();
        if (cameraManager != null)
            cameraManager.releaseCamera();
        stopAlarmSound();
    }

    @Override
    public void onUserAnswer(boolean safe, int mode) {
        // An unsafe answer changes nothing, so the alarm keeps running; a safe answer shows the
        // PIN entry and silences the alarm.
        if (safe) {
            pinShown = true;
            showNewPinCodeFragment(mode);
            stopAlarmSound();
        }
    }

    @Override
    public void onPinListener(boolean is9999, boolean isTestAlert, int mode) {
        // A normal PIN on a test just closes the screen. A normal PIN on a real alarm cancels it
        // and switches to tracking. The 9999 PIN escalates to a danger alarm.
        if (!is9999 && isTestAlert) {
            finish();
        } else if (!is9999) {
            Intent i = new Intent(this, BluetoothLeService.class);

            // Mode 3 sends the stealth action to the Bluetooth service; every other mode sends the
            // alert toggle.
            if (mode == 3) {
                i.setAction("com.solrenex.vsnconnect.ACTION_STEALTH_MODE");
            } else {
                i.setAction("com.solrenex.vsnconnect.ACTION_TOGGLE_ALERT");
            }
            startService(i);
            Session.appState = Storage.AppState.TRACK;
            // The arguments are read before updateEventID runs, so the TRACK update still carries
            // the alarm's event id even though the send runs later in the background.
            sendLocationToServer(null, Session.EVENT_ID, Storage.AppState.TRACK, true);
            Session.updateEventID();
            finish();

            startActivity(ActionActivity.newIntent(getApplicationContext(), false, false, true));
        } else if (is9999) {
            sendLocationToServer(null, Session.EVENT_ID, Storage.AppState.DANGER_ALARM, true);
            Intent intent = new Intent();
            intent.putExtra("ALARM", true);
            intent.putExtra("FROM_ALARM", true);
            intent.setClass(this, LoggedOutActivity_.class);
            startActivity(intent);
            finish();
            stopAlarmSound();
        }
    }

    @Override
    public void recordingFinished() {

    }

    @Background
    void sendLocationToServer(LatLng latlng, String event_id, Storage.AppState appStateToSend, boolean silent) {
        if (latlng == null) {
            latlng = Session.myCurrentLocation.latLng;
        }

        if (event_id == null || event_id.equals("")) {
            event_id = Session.EVENT_ID;
        }

        if (appStateToSend == null) {
            appStateToSend = Session.appState;
        }

        Date c = new Date(Calendar.getInstance().getTimeInMillis());

        // Send location to server
        apiAction.sendLocation(
                Session.getInstance().getLoginResponse().userdetails.userid,
                appStateToSend.toString(), "gps",
                String.valueOf(latlng.latitude),
                String.valueOf(latlng.longitude),
                Const.LOCATION_DATE_FORMAT.format(c),
                Const.LOCATION_ACCURACCY,
                event_id, "",
                "", Session.SIM_NO,
                "user", silent);
    }

    /**
     * Registered only when video recording is on; it changes the video status from sending to sent
     * when the upload broadcast arrives.
     */
    public class VideoUploaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            videoSendingTextView.setText(getResources().getString(R.string.sent_text));
        }
    }

}
