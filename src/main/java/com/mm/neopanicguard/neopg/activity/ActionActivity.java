/*
 * Hosts the app's logged-in screen and routes user answers, pin results and service messages into
 * server calls and shared Session state for meetings, journeys, location and avatar uploads.
 * Launch intents are handled the same way in onCreate and onNewIntent: a fragment is chosen, then
 * readExtras acts on an arrival message or a request to start a meeting. Are-you-safe answers go
 * to onUserAnswer, which opens the pin screen with a mode; onPinListener then cancels, logs out or
 * finishes according to that mode. Network calls run in @Background methods, and most of them read
 * and write the static fields of Session.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingNoteFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.ChosePhoneFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.StartAlertFragment;
import com.mm.neopanicguard.neopg.objects.AvatarXMLResponse;
import com.mm.neopanicguard.neopg.objects.DangerZonesSendingXML;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.DirectionGson;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.service.ContactsService_;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.MeetingTimerService;
import com.mm.neopanicguard.neopg.service.MeetingTimerService_;
import com.mm.neopanicguard.neopg.util.Utils;
import com.soundcloud.android.crop.Crop;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@EActivity
public class ActionActivity extends MainActivity implements MeetingNoteFragment.OnMeetingStart,
        ChosePhoneFragment.OnPhoneChooseListener, HomeFragment.AvatarChangeListener {

    /**
     * Used as the log tag for the errors caught in this class.
     */
    private static final String TAG = ActionActivity.class.getSimpleName();
    /**
     * Boolean extra: when true, the meeting entry is selected instead of home, both in onCreate
     * and in onNewIntent.
     */
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";


    // apiAction is BaseActivity's: AA sets fields by simple name, so a second one here left BaseActivity's unset
    @RestService
    GetDirectionsFromGoogle getDirectionsFromGoogle;
    /**
     * Shows the phone confirmation text that sendShowConfirmDialog builds.
     */
    @ViewById(R.id.check_phone_message)
    TextView checkPhoneMessage;
    /**
     * A single injected handler that setExceptionHandler attaches to both REST clients.
     */
    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Key names for the boolean extras that newIntent writes.
     */
    private static final String STOP_MEETING = "STOP_MEETING";
    private static final String STOP_JOURNEY = "STOP_JOURNEY";
    private static final String UPDATE_EVENT = "UPDATE_EVENT";

    /**
     * Injected from the extra of the same name and also re-read by hand in onCreate and
     * onNewIntent; "arrived" triggers the journey-end flow in readExtras.
     */
    @Extra("LocationServiceMessage")
    String messageString = "";

    /**
     * Set to true when a phone number is chosen in ChosePhoneFragment.
     */
    boolean phoneCheck = false;
    /**
     * True while the pin-code flow is pending; onPinListener and onBackPressed reset it to false.
     */
    boolean pinShown = false;

    @AfterInject
    void setExceptionHandler() {
        getDirectionsFromGoogle.setRestErrorHandler(myErrorHandler);
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    /**
     * requestWindowFeature has to run before any content is added to the window, so it comes
     * before super.onCreate; a failure is logged rather than thrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } catch (Exception e) {
            Log.e(TAG, "requestWindowFeature", e);
        }
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getString("LocationServiceMessage") != null) {
            messageString = getIntent().getExtras().getString("LocationServiceMessage");
        }
        registerTimeOverReceiver();
        // Reset to -1 before selectItem, so no earlier fragment id carries into this selection.
        activeFragmentId = -1;
        if (getIntent().getBooleanExtra(FROM_NOTIFICATION, false)) {
            Log.d("TAGG", "select 1");
            selectItem(sideMenuAdapter.getMeetingIndex());
        } else {
            selectItem(sideMenuAdapter.getHomeIndex());
        }
        // readExtras runs last, after a fragment has been selected, so the dialog or meeting it
        // may start comes on top of that fragment.
        readExtras(getIntent());
    }

    /**
     * Hides the action bar once views are bound; onBackPressed shows it again when the user
     * returns to HomeFragment.
     */
    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * Asks whether the user is safe before a journey is cancelled: mode 6 when a journey meeting
     * is also running, otherwise mode 2. onUserAnswer passes the mode on to the pin screen.
     */
    @Override
    public void onJourneyCancel() {
        pinShown = true;
        if (Session.isJourneyMeetingRunning()) {
            showNewAreYouSafeDialog(6);
        } else {
            showNewAreYouSafeDialog(2);
        }

    }

    /**
     * Mirrors onCreate for an intent sent to the running activity: it hides the cancel fragment,
     * updates the arrival message, reselects a fragment and acts on the extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hideCancelFragment();
        if (intent.getExtras() != null
                && intent.getExtras().getString("LocationServiceMessage") != null) {
            messageString = intent.getExtras().getString("LocationServiceMessage");
        }
        activeFragmentId = -1;
        if (intent.getBooleanExtra(FROM_NOTIFICATION, false)) {
            Log.d("TAGG", "select 2");
            selectItem(sideMenuAdapter.getMeetingIndex());
        } else {
            selectItem(sideMenuAdapter.getHomeIndex());
        }
        readExtras(intent);
    }

    /**
     * Tells the server the current event's journey has stopped; readExtras calls it when the
     * location service reports "arrived".
     */
    @Background
    void doStopJourneyAction() {
        apiAction.stopJourney(Session.EVENT_ID);
    }

    /**
     * The event ID is a parameter so that callers fix it before they clear or renew Session.
     */
    @Background
    void doCancelJourneyAction(String eventID) {
        apiAction.cancelJourney(eventID);
    }

    /**
     * Logs out on the server, then sends ACTION_LOGOUT to the Bluetooth LE service so it can react
     * to the logout.
     */
    @Background
    void doLogout(String eventID) {
        apiAction.doLogout(eventID);
        Intent i = new Intent(this, BluetoothLeService.class);
        i.setAction("com.solrenex.vsnconnect.ACTION_LOGOUT");
        startService(i);
    }


    /**
     * Each start refreshes the settings, starts location tracking and turns shake detection on or
     * off from the profile flag. A running journey with no route coordinates triggers a directions
     * fetch. The contacts service is also started, and the menu button is wired to open or close
     * the end drawer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateGlobalAppSettings();
        onCrash();
        super.startLocationService();
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            startAccelerometerTracking();
        } else {
            stopAccelerometerTracking();
        }
        if (Session.isJourneyStart && Session.googleDirectionsCoords.size() == 0) {
            getRoutPointsFromGoogle();
        }

        Intent intent = new Intent();
        intent.setClass(ActionActivity.this, ContactsService_.class);
        startService(intent);
        getSupportActionBar().getCustomView().findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
                else
                    drawerLayout.openDrawer(Gravity.END);
            }
        });
    }

    private void checkPhoneNumber() {
        Intent intent = new Intent();
        intent.setClass(ActionActivity.this, ConfirmNumberActivity_.class);
        startActivity(intent);
    }

    @Override
    public void onPhoneChoose(String phone) {
        phoneCheck = true;
    }


    @Override
    public void onMeetingStartEvent(int h, int m, boolean mandown, String notes) {
        sendCreateMeetingToServer(h, m, mandown, notes);
    }


    @Background
    void sendCreateMeetingToServer(int h, int m, boolean mandown, String notes) {
        // The server takes the duration in minutes: for example h=1 and m=30 gives 1*60+30 = 90,
        // sent as "90".
        int timer = (h * 60) + m;
        DefaultXMLResponse response = apiAction.createMeeting(notes, Session.EVENT_ID,
                String.valueOf(timer), Session.getInstance().getLoginResponse().userdetails.userid,
                Session.getInstance().getLoginResponse().userdetails.id);

        // A null response is reported as a lost connection. A non-success result shows the
        // server's message, or the lost-connection text when there is no message.
        if (response == null)
            showErrorDialog(getString(R.string.lost_data_connection));
        else {
            if (response.result.equals("success")) {
                // The server returns the new meeting ID in result_message; the timer, updateTimer
                // and the cancel calls all use it later.
                Session.MEETING_ID = response.result_message;
                Intent meetingTimerService = MeetingTimerService.newTimerService(getApplicationContext(), h, m, mandown);
                startService(meetingTimerService);
                startMeetingFragment(h, m, mandown);
            } else {
                if (response.result_message != null)
                    showErrorDialog(response.result_message);
                else showErrorDialog(getString(R.string.lost_data_connection));
            }
        }
    }

    /**
     * The change is applied only while a meeting runs. The timer service gets mode "update" with
     * the new minutes, and the server is told the same value.
     */
    @Override
    public void onTimerUpdate(int newTimer) {
        if (Session.isMeetingRunning) {
            Intent meetingTimerService = new Intent(this, MeetingTimerService_.class);
            meetingTimerService.putExtra("mode", "update");
            meetingTimerService.putExtra("mins", newTimer);
            startService(meetingTimerService);
            updateTimer(String.valueOf(newTimer));
        }
    }

    @Background
    void updateTimer(String newTimer) {
        apiAction.updateMeeting(Session.MEETING_ID, newTimer);
    }

    @Background
    void cancelMeetingAction(String meetingID) {
        apiAction.cancelMeeting(meetingID);
    }

    /**
     * The top back-stack entry decides what happens. On HomeFragment the user is asked whether
     * they are safe (mode 3, which leads to the pin screen in logout mode 5). The meeting
     * fragments go back to item 0. Any other fragment is popped, and the action bar comes back if
     * the entry below was HomeFragment.
     */
    @Override
    public void onBackPressed() {
        if (pinShown) {
            pinShown = false;
        }
        String name = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager()
                .getBackStackEntryCount() - 1).getName();
        String lowerName = "";
        // The entry below the top is looked up only off the home screen; if that lookup fails,
        // lowerName stays empty and the action bar is left hidden.
        if (!"HomeFragment".equals(name))
            try {
                lowerName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager()
                        .getBackStackEntryCount() - 2).getName();
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        else if ("HomeFragment".equals(name)) {
            showNewAreYouSafeDialog(3);
            return;
        }

        if ("MeetingFragment".equals(name) || "meetingstart".equals(name)) {
            selectItem(0);
        } else {
            if (!"HomeFragment".equals(name)) {
                getSupportFragmentManager().popBackStack();
                if ("HomeFragment".equals(lowerName)) {
                    getSupportActionBar().show();
                }
            }
        }

    }

    @AfterViews
    void sendLoc() {
        sendLocationToServer();
    }

    /**
     * The current time is formatted with Const.LOCATION_DATE_FORMAT and sent together with the
     * latitude, longitude, app state and event ID. Any exception, such as a missing location or
     * login, is logged and the send is dropped.
     */
    @Background
    void sendLocationToServer() {
        try {
            java.sql.Date c = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
            apiAction.sendLocation(Session.getInstance().getLoginResponse().userdetails.userid, Session.appState.toString(), "gps", String.valueOf(Session.myCurrentLocation.latLng.latitude), String.valueOf(Session.myCurrentLocation.latLng.longitude), Const.LOCATION_DATE_FORMAT.format(c), Const.LOCATION_ACCURACCY, Session.EVENT_ID, "", "", Session.SIM_NO, "user", false);
        } catch (Exception e) {
            Log.e(TAG, "sendLocationToServer", e);
        }
    }

    @Click(R.id.confirm_phone_button)
    void confirmNumber() {
        checkPhoneNumber();
    }

    /**
     * With no number on the profile the user is asked to set one; otherwise their number is shown
     * for confirmation. Without a login response, onCrash is called instead.
     */
    @AfterViews
    void sendShowConfirmDialog() {
        if (Session.getInstance().getLoginResponse() != null) {
            String s;
            if (Session.getInstance().getLoginResponse().userdetails.mobile == null)
                s = (getString(R.string.setup_emergency_phone));
            else
                s = (Session.getInstance().getLoginResponse().userdetails.mobile + " " + getString(R.string.is_your_current_number));
            checkPhoneMessage.setText(s);
            delayToHide();
        } else {
            onCrash();
        }
    }

    /**
     * Each resume restarts the heartbeat and refreshes the danger zones.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initHearBeat();
        getDangerZones();
    }

    /**
     * Pairs with onStart, which may have started accelerometer tracking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAccelerometerTracking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterTimerOverReceiver();
    }

    /**
     * Requests every danger zone ("get_all") for the logged-in customer and stores the reply in
     * Session. If anything fails, the exception is swallowed and the earlier Session value stays.
     */
    @Background
    void getDangerZones() {
        try {
            DangerZonesSendingXML dangerZonesSendingXML = new DangerZonesSendingXML();
            dangerZonesSendingXML.action = "get_all";
            dangerZonesSendingXML.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            Session.dangerZonesResponseXML = apiAction.getDangerZones(dangerZonesSendingXML);
        } catch (Exception e) {

        }
    }

    /**
     * Fills Session.googleDirectionsCoords with the route steps from the start point to the
     * destination; on a null reply the list stays unchanged, so the next onStart tries again.
     */
    @Background
    void getRoutPointsFromGoogle() {

        DirectionGson directionsFromGoogle = getDirectionsFromGoogle.getDerections(Session.startPoint.latLngToString(), Session.destinationPoint.latLngToString());
        if (directionsFromGoogle != null) {
            Session.googleDirectionsCoords = new ArrayList<>(directionsFromGoogle.getRoutSteps());
        }
    }

    /**
     * Uploads the avatar as multipart data. On success it stores the URL in Storage, updates the
     * cached login details, then downloads a local copy.
     */
    @Background
    void updateAvatar(MultiValueMap<String, Object> values) {
        AvatarXMLResponse avatarXMLResponse = apiAction.uploadNewAvatar(values, Session.getInstance().getLoginResponse().userdetails.id);
        if (avatarXMLResponse != null) {
            if (avatarXMLResponse.result.equals("success")) {
                if (avatarXMLResponse.data.src.startsWith("/")) {
                    avatarXMLResponse.data.src = "http:" + avatarXMLResponse.data.src;
                }
                Storage.getInstance(getApplicationContext()).setUrlAvatarPath(avatarXMLResponse.data.src).save();
                LoginResponseBean lb = Session.getInstance().getLoginResponse();
                lb.userdetails.avatar = avatarXMLResponse.data.src;
                Session.getInstance().setLoginResponse(lb);
                saveNewAvatarImage(avatarXMLResponse.data.src);
            }
        }
    }

    /**
     * Prefers the bitmap in the "data" extra and otherwise loads the image from the crop output
     * URI. The image is saved to storage and its file path is handed to prepareAvatar.
     */
    @Override
    public void avatarChose(Intent data) {
        data.getData();
        Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
        if (photo == null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String stringPath = Utils.saveBitmapSdCard(photo);
        prepareAvatar(stringPath);
    }

    /**
     * Wraps the saved file as the "avatar" part of a multipart map for updateAvatar.
     */
    void prepareAvatar(String data) {
        File toUpload = new File(data);
        MultiValueMap<String, Object> values = new LinkedMultiValueMap<String, Object>();
        values.add("avatar", new FileSystemResource(toUpload));
        updateAvatar(values);
    }

    /**
     * Saves the downloaded avatar's path in Storage and refreshes HomeFragment when a fragment
     * with that tag exists.
     */
    void saveNewAvatarImage(String url) {
        String path = Utils.DownloadFromUrlAndSaveOnSD(url);
        Storage.getInstance(getApplicationContext()).setAvatarPath(path).save();
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
        if (fragment != null) {
            fragment.updAvatar(path);
        }

    }

    /**
     * Builds the intent that opens this activity with the stop and update flags.
     */
    public static Intent newIntent(Context context, boolean stopMeeting, boolean stopJourney, boolean updateEvent) {
        return newIntent(context, stopMeeting, stopJourney, updateEvent, false);
    }


    /**
     * The fifth flag adds FROM_NOTIFICATION only when true, so that the meeting screen is selected
     * on arrival.
     */
    public static Intent newIntent(Context context, boolean stopMeeting, boolean stopJourney, boolean updateEvent, boolean isFromMeetingNotification) {
        Intent intent = new Intent();
        intent.setClass(context, ActionActivity_.class);
        intent.putExtra(STOP_MEETING, stopJourney);
        intent.putExtra(STOP_JOURNEY, stopMeeting);
        intent.putExtra(UPDATE_EVENT, updateEvent);
        if (isFromMeetingNotification) {
            intent.putExtra(FROM_NOTIFICATION, true);
        }
        return intent;
    }

    /**
     * Safe answers in modes 1, 2 and 6 open the pin screen with the same mode. Mode 3 opens it in
     * mode 5, which logs out. Mode 21 is the arrival check: journey state is cleared and the app
     * returns home. An unsafe answer in mode 21 offers to start an alert.
     */
    @Override
    public void onUserAnswer(boolean safe, int mode) {
        if (safe) {
            switch (mode) {
                case 1:
                case 2:
                case 6:
                    pinShown = true;
                    showNewPinCodeFragment(mode);
                    break;
                case 3:
                    pinShown = true;
                    showNewPinCodeFragment(5);
                    break;
                case 21:
                    // A meeting tied to the journey is cancelled before the journey state is
                    // cleared.
                    if (Session.isJourneyMeetingRunning())
                        cancelMeetingIfNeeded();
                    Session.clearJourneyStatus();
                    Session.clearJourneyMeeting();
                    activeFragmentId = -1;
                    selectItem(sideMenuAdapter.getHomeIndex());
                    stopAlarmTracking();
                    break;
            }
        } else {
            if (21 == mode) {
                showStartAlertDialog();
            }
        }
    }

    /**
     * is9999 cancels any journey and meeting and opens LoggedOutActivity with the ALARM extra.
     * Otherwise the mode from onUserAnswer decides: 5 logs out and finishes, 3 cancels and
     * finishes, 6 cancels the journey and its meeting, 2 cancels only the journey, and 1 cancels
     * the meeting, but only when a network is available.
     */
    @Override
    public void onPinListener(boolean is9999, boolean isTestAlert, int mode) {
        pinShown = false;
        if (is9999) {
            cancelJourneyIfNeeded();
            cancelMeetingIfNeeded();
            Intent intent = new Intent();
            intent.putExtra("ALARM", true);
            intent.setClass(this, LoggedOutActivity_.class);
            startActivity(intent);
        } else {
            if (mode == 5) {
                // The logout runs in the background while the local meeting and journey state is
                // cleared and the activity finishes. Its event ID is taken now, before the cancels
                // below renew it.
                doLogout(Session.EVENT_ID);
                cancelJourneyIfNeeded();
                cancelMeetingIfNeeded();
                stopLocationService();
                finish();
            }
            if (mode == 3) {
                cancelJourneyIfNeeded();
                cancelMeetingIfNeeded();
                finish();
            }
            if (mode == 6) {
                // The event ID is passed before clearJourneyStatus runs, as in
                // cancelJourneyIfNeeded.
                doCancelJourneyAction(Session.EVENT_ID);
                Session.clearJourneyStatus();
                stopAlarmTracking();
                cancelMeetingIfNeeded();
                Session.clearJourneyMeeting();
                selectItem(sideMenuAdapter.getHomeIndex());
            }
            if (mode == 2) {
                doCancelJourneyAction(Session.EVENT_ID);
                Session.clearJourneyStatus();
                selectItem(sideMenuAdapter.getHomeIndex());
                stopAlarmTracking();
            }
            if (mode == 1) {
                if (isNetworkAvailable()) {
                    cancelMeetingIfNeeded();
                    selectItem(sideMenuAdapter.getHomeIndex());
                }
            }
        }
    }

    /**
     * Sends the location service an UPDATE_LOCATION_REQUEST extra; the intent is made explicit
     * before startService is called.
     */
    private void stopAlarmTracking() {
        Intent intent = new Intent(ActionActivity.this, LocationService_.class);
        intent = createExplicitFromImplicitIntent(this, intent);
        intent.putExtra("UPDATE_LOCATION_REQUEST", true);
        startService(intent);
    }

    /**
     * Does nothing unless a meeting is running. The timer service is stopped, and the meeting ID
     * is passed to the background cancel now, before the status is cleared. The event ID is then
     * renewed and a fresh location is sent.
     */
    public void cancelMeetingIfNeeded() {
        if (Session.isMeetingRunning) {
            stopService(new Intent(this, MeetingTimerService_.class));
            cancelMeetingAction(Session.MEETING_ID);
            Session.clearMeetingStatus();
            Session.updateEventID();
            sendLocationToServer();
        }
    }

    public void cancelJourneyIfNeeded() {
        if (Session.isJourneyStart) {
            // The event ID is taken now, as an argument, before it is renewed below.
            doCancelJourneyAction(Session.EVENT_ID);
            Session.clearJourneyStatus();
            startLocationServiceWithStopJourney(true);
            Session.updateEventID();
        }
    }

    /**
     * Any journey or meeting is cancelled first, whether or not the user then starts an alert or
     * goes back home.
     */
    @Override
    public void startAlert(boolean startAlert) {
        cancelJourneyIfNeeded();
        cancelMeetingIfNeeded();

        if (startAlert) {
            Utils.startAlert(getApplicationContext());
        } else
            selectItem(sideMenuAdapter.getHomeIndex());
    }

    private void showStartAlertDialog() {
        DialogFragment fragment = StartAlertFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * An "arrived" message ends the journey on the server. The message is cleared so a later
     * intent does not repeat this; notifications are cleared and the user is asked the mode 21
     * safety question. Separately, a true "meetingExtra" creates a meeting from the hours,
     * minutes, mandown and notes extras.
     */
    private void readExtras(Intent intent) {
        if (messageString != null && messageString.equals("arrived")) {
            doStopJourneyAction();
            messageString = "";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            showNewAreYouSafeDialog(21);
        }

        if (intent.getExtras() != null && intent.getExtras().getBoolean("meetingExtra", false)) {
            Bundle e = intent.getExtras();
            sendCreateMeetingToServer(e.getInt("meetingExtraTimeHours"),
                    e.getInt("meetingExtraTimeMinutes"),
                    e.getBoolean("meetingExtraMandown"),
                    e.getString("meetingExtraNotes"));
        }
    }

    /**
     * Starts the avatar flow: pick an image, crop it in onPicChoose, then pass the result on in
     * cropResult.
     */
    public void pickAvatar() {
        Crop.pickImage(this);
    }

    /**
     * The picked image is cropped to a square and written to a "cropped" file in the cache
     * directory.
     */
    @OnActivityResult(Crop.REQUEST_PICK)
    void onPicChoose(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).asSquare().start(this);
        }
    }

    /**
     * Passes a successful crop to the HomeFragment found by its tag; nothing happens if that
     * fragment is missing.
     */
    @OnActivityResult(Crop.REQUEST_CROP)
    void cropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
            if (fragment != null) {
                fragment.cropResult(data);
            }
        }
    }
}
