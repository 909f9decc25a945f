/*
 * Serves as the shared base for the app's activities. On each resume it copies the current
 * profile's settings from its shared-preferences file into Session statics, then starts or stops
 * the shake and soft-alert services. Shake broadcasts from an accelerometer listener show a
 * progress wheel: one timer fills it while shaking lasts, and another winds it back once shaking
 * stops. When the wheel reports a state change, or a meeting-timer broadcast arrives, stateChanged
 * moves Session from TRACK to ALARM, reports the location in the background and opens the alert
 * screen for the current profile. It also offers helpers for dialogs, the PIN screen, services and
 * alarm sound.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.ThreadExceptionHandler;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener;
import com.mm.neopanicguard.neopg.service.HeartbeatService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.ShakeService_;
import com.mm.neopanicguard.neopg.service.SoftAlertService_;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity
public class BaseActivity extends ActionBarActivity {
    private static final String TAG="BaseActivity";
    protected SensorManager mSensorManager;
    /**
     * Tag under which showNewPinCodeFragment adds the PIN fragment to the fragment manager.
     */
    public static final String PIN_FRAGMENT_TAG = "PIN_FRAGMENT_TAG";
    /**
     * Created lazily with the application context by startAccelerometerTracking and reused
     * afterwards; the timer tasks reset its shake parameters.
     */
    protected BackgroundSensorEventListener sensorListener;
    @ViewById(R.id.progress_layout)
    RelativeLayout progressLayout;
    /**
     * Injected by AndroidAnnotations; sendLocationToServer checks it for null before calling.
     */
    @RestService
    ServerApiAction apiAction;
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog, so at most one dialog is
     * tracked at a time.
     */
    ProgressDialog progressDialog;
    @ViewById(R.id.profile_name_textview)
    TextView profileNameTextView;

    @UiThread
    public void showProgressDialog() {
        // Indeterminate dialog; a second call replaces the reference without dismissing the
        // earlier dialog.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
    }

    @UiThread
    public void hideProgressDialog() {
        // Exceptions from dismiss are swallowed; the finally block clears the reference in every
        // case so the next show starts fresh.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (IllegalArgumentException e) {

        } catch (Exception e) {

        } finally {
            progressDialog = null;
        }
    }

    protected void showNewAreYouSafeDialog(int mode) {
        DialogFragment newFragment = NewAreYouSafeNowDialog.newInstance(mode);
        newFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Runs after view injection and replaces the action bar title with the inflated custom layout.
     */
    @AfterViews
    void tuneSupportActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View customView = LayoutInflater.from(this).inflate(R.layout.base, null);
        getSupportActionBar().setCustomView(customView);
        // The cast requires the support action bar to be backed by a Toolbar; otherwise a
        // ClassCastException is thrown here.
        Toolbar parent = (Toolbar) customView.getParent();
        // Zero insets let the custom view span the full toolbar width.
        parent.setContentInsetsAbsolute(0, 0);
        // ReportActivity_ hides the menu button, and the colour tint is applied only when the
        // button is shown.
        customView.findViewById(R.id.menu_button).setVisibility(this instanceof ReportActivity_ ? View.GONE : View.VISIBLE);
        if (!(this instanceof ReportActivity_))
            ((ImageView) customView.findViewById(R.id.menu_button)).setColorFilter(getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns false and opens the no-network error dialog as a side effect whenever there is no
     * active network info; any active network counts as available.
     */
    protected boolean isNetworkAvailable() {
        boolean isConnected = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            showNoNetworkError();
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * A crash flag left set in "crash_pref" signs the user out and resets the flag through
     * exitFromAppForgetData.
     */
    void onCrash() {
        SharedPreferences prefs = getSharedPreferences("crash_pref", MODE_PRIVATE);
        boolean isCrashOccurred = prefs.getBoolean("crash_occured", false);
        if (isCrashOccurred) {
            exitFromAppForgetData();
        }
    }

    @AfterViews
    void addAppStateListener() {
        // The wheel is null on layouts that lack it, and then no listener is attached.
        if (shakeProgressWheel != null) {
            shakeProgressWheel.setOnAppStateListener(new ProgressWheelWithAlarm.OnAppStateListener() {
                @Override
                public void appStateChange() {
                    // Changes raised by the wheel are never treated as man-down.
                    stateChanged(false);
                }
            });
        }
    }

    /**
     * The man-down flag goes into Session before any screen starts. Pulse and shake tracking stop
     * first. In TRACK the state moves to ALARM, the location is posted and the profile's alert
     * screen opens ("personal" and "stealth" share one screen; any other profile opens none). In
     * ALARM only the alarm screen opens. Every path, including other states, finishes this
     * activity.
     */
    void stateChanged(boolean mandown) {
        Session.MANDOWN_FLAG = mandown;
        isShake = false;
        stopPulse();
        stopAccelerometerTracking();
        if (Session.appState == Storage.AppState.TRACK) {
            Session.appState = Storage.AppState.ALARM;
            sendLocationToServer(mandown, Storage.AppState.ALARM);
            if (Session.PROFILE_CURRENT.equals("deterrent"))
                startdeterrent(mandown);
            if (Session.PROFILE_CURRENT.equals("personal"))
                startPersonalStealth(mandown);
            if (Session.PROFILE_CURRENT.equals("stealth"))
                startPersonalStealth(mandown);
        } else if (Session.appState == Storage.AppState.ALARM) {
            startAlarm(mandown);
        }
        finish();
    }

    /**
     * Runs on a background thread through AndroidAnnotations. Any exception, such as a missing
     * login response or location, is logged and dropped, so the alert flow continues.
     */
    @Background
    void sendLocationToServer(boolean mandown, Storage.AppState appState) {
        // The server receives "MANDOWN" for man-down events and an empty string otherwise.
        String mandownFlag = "";
        if (mandown)
            mandownFlag = "MANDOWN";
        try {
            // Current time, formatted with Const.LOCATION_DATE_FORMAT before sending.
            Date date = new Date(Calendar.getInstance().getTimeInMillis());
            if (apiAction != null) {
                apiAction.sendLocation(Session.getInstance().getLoginResponse().userdetails.userid, appState.toString(), "gps", String.valueOf(Session.myCurrentLocation.latLng.latitude),
                        String.valueOf(Session.myCurrentLocation.latLng.longitude), Const.LOCATION_DATE_FORMAT.format(date), Const.LOCATION_ACCURACCY, Session.EVENT_ID, "",
                        mandownFlag, Session.SIM_NO, "user", false);
            }
        } catch (Exception e) {
            Log.e(TAG,"sendLocationToServer",e);
        }
    }

    private void startdeterrent(boolean mandown) {
        // CLEAR_TOP with NEW_TASK brings the alert screen to the front and removes activities
        // above an existing instance of it.
        Intent newIntent = new Intent(this, DeterrentAlertActivity_.class);
        newIntent.putExtra("mandown", mandown);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    private void startPersonalStealth(boolean mandown) {
        // Shared by the "personal" and "stealth" profiles; the mandown extra tells the screen
        // which kind of alert it shows.
        Intent newIntent = new Intent(this, PersonalStealthAlertActivity_.class);
        newIntent.putExtra("mandown", mandown);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    private void startAlarm(boolean mandown) {
        // Used when the app is already in ALARM, so a repeated trigger reopens the alarm screen.
        Intent newIntent = new Intent(this, AlarmActivity_.class);
        newIntent.putExtra("mandown", mandown);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    /**
     * Only the GPS provider is checked; when it is off the GPS error dialog is shown and false is
     * returned.
     */
    protected boolean isLocationaAvalible() {
        boolean isAvalible = true;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSUnavalibleError();
            isAvalible = false;
        }
        return isAvalible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs ThreadExceptionHandler only if the current default is not already one, so
        // creating further activities does not wrap handlers again; the previous handler is passed
        // to it.
        Thread.UncaughtExceptionHandler uncaughtExeptionHandlerPrev = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtExeptionHandlerPrev == null || (!(uncaughtExeptionHandlerPrev instanceof ThreadExceptionHandler))) {
            Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler(this, uncaughtExeptionHandlerPrev));
        }
    }

    protected void showNoNetworkError() {
        // Shown with an empty fragment tag, like the other error helpers here.
        DialogFragment newFragment = ShowErrorFragment.newInstance(getString(R.string.no_data_connectivity));
        newFragment.show(getSupportFragmentManager(), "");
    }

    protected void showIncorrectPasswordError() {
        DialogFragment newFragment = ShowErrorFragment.newInstance(getString(R.string.incorrect_login));
        newFragment.show(getSupportFragmentManager(), "");
    }

    @UiThread
    protected void showErrorDialog(String string) {
        DialogFragment newFragment = ShowErrorFragment.newInstance(string);
        newFragment.show(getSupportFragmentManager(), "");
    }

    @UiThread
    protected void showErrorDialog(String title, String message) {
        DialogFragment newFragment = ShowErrorFragment.newInstance(title, message, false);
        newFragment.show(getSupportFragmentManager(), "");
    }

    protected void showGPSUnavalibleError() {
        DialogFragment newFragment = ShowErrorFragment.newInstance(getString(R.string.gps_is_off));
        newFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Reuses the listener and SensorManager if they exist. The listener is registered at UI rate
     * and the shake-broadcast receiver is registered next; isShakeEventReceiver records this so
     * stopAccelerometerTracking unregisters only once.
     */
    protected void startAccelerometerTracking() {
        if (sensorListener == null)
            sensorListener = new BackgroundSensorEventListener(getApplicationContext());
        if (mSensorManager == null)
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI);
        registerReceiver(mShakeEventReceiver, new IntentFilter("com.mm.panicguard.SHAKE_EVENT"));
        isShakeEventReceiver = true;
    }

    /**
     * Millisecond time of the latest shake broadcast; the timers measure gaps against it.
     */
    long lastTimeStamp = 0;
    /**
     * Written by the broadcast receiver on the main thread and by Timer threads; it marks whether
     * a shake burst is in progress.
     */
    boolean isShake = false;
    /**
     * A gap over 300 ms since the last broadcast ends the shake and resets the listener; once not
     * shaking, the task cancels itself and resets the wheel count.
     */
    TimerTask ts = new TimerTask() {
        @Override
        public void run() {
            shakeProgressWheel.incrementProgress();
            if (Calendar.getInstance().getTimeInMillis() - lastTimeStamp > 300) {
                isShake = false;
                sensorListener.resetShakeParameters();
            }
            if (!isShake) {
                cancel();
                shakeProgressWheel.resetCount();
            }
        }
    };

    @ViewById(R.id.shake_progress_build)
    ProgressWheelWithAlarm shakeProgressWheel;
    /**
     * Each broadcast refreshes lastTimeStamp. Only the first broadcast of a burst shows the
     * progress layout and starts the fill timer; later ones just keep the burst alive.
     */
    protected BroadcastReceiver mShakeEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            lastTimeStamp = Calendar.getInstance().getTimeInMillis();
            if (!isShake) {
                // The profile name is set but hidden while the wheel is on screen.
                profileNameTextView.setText(Session.PROFILE_CURRENT);
                profileNameTextView.setVisibility(View.INVISIBLE);
                // PersonalStealthAlertActivity_ shows the wheel only when the profile's alarm
                // setting is on, and hides it otherwise.
                if (!(BaseActivity.this instanceof PersonalStealthAlertActivity_))
                    progressLayout.setVisibility(View.VISIBLE);
                else {
                    if (Session.PROFILE_ALARM) {
                        progressLayout.setVisibility(View.VISIBLE);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                    }
                }
                isShake = true;
                lastTimeStamp = Calendar.getInstance().getTimeInMillis();
                startTimer();
            }
            if (Calendar.getInstance().getTimeInMillis() - lastTimeStamp > 400) {
                isShake = false;
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded on every resume, so changes made on other screens apply when the
        // user returns, and the services are started or stopped to match.
        updateGlobalAppSettings();
    }

    /**
     * Per-tick wind-back amount passed to decrementProgress by revertProgress; it grows by one
     * every 11 ticks.
     */
    int acceleration = 0;
    /**
     * Countdown of ticks before acceleration next grows; reset to 10 whenever a wind-back ends.
     */
    int stepsToIncress = 10;

    // Winds the shake wheel back, speeding up every few ticks, until it is empty or shaking resumes
    @UiThread
    protected void revertProgress() {
        // First tick after 400 ms, then every 10 ms. For example, ticks 1–11 pass acceleration 0:
        // stepsToIncress counts 10 down to 0, and on tick 11 it is 0, so acceleration becomes 1.
        // Ticks 12–22 then pass 1, and so on.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                // A true result from decrementProgress hides the bar, stops this timer and resets
                // the counters.
                if (shakeProgressWheel.decrementProgress(acceleration)) {
                    hideProgrestBar();
                    t.cancel();
                    acceleration = 0;
                    stepsToIncress = 10;
                }
                // A new shake stops winding back and leaves the wheel where it is, so startTimer
                // continues from that point.
                if (isShake) {
                    acceleration = 0;
                    stepsToIncress = 10;
                    t.cancel();
                }
                if (stepsToIncress > 0)
                    stepsToIncress--;
                else {
                    acceleration++;
                    stepsToIncress = 10;
                }
            }
        }, 400, 10);
    }

    @UiThread
    protected void hideProgrestBar() {
        progressLayout.setVisibility(View.GONE);
    }

    protected void startTimer() {
        // Milliseconds per increment, so 360 increments take about the shake length. Example:
        // stored shake_length 3 gives PROFILE_SHAKE_LENGTH 4 and step 4000/360 = 11 ms, about 3.96
        // s to fill. The +1 in updateGlobalAppSettings keeps step positive for stored values of 0
        // or more; a step of 0 would make Timer.schedule throw.
        final int step = Session.PROFILE_SHAKE_LENGTH * 1000 / 360;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                shakeProgressWheel.incrementProgress();
                // When the burst has ended, the wheel is handed to revertProgress and this timer
                // stops.
                if (!isShake) {
                    revertProgress();
                    t.cancel();
                }
                // More than 400 ms without a broadcast ends the burst; the next tick acts on it.
                if (Calendar.getInstance().getTimeInMillis() - lastTimeStamp > 400) {
                    isShake = false;
                }
            }
        }, step, step);
    }

    protected void stopAccelerometerTracking() {
        // The flag prevents a second unregisterReceiver, which would throw
        // IllegalArgumentException.
        if (mShakeEventReceiver != null && isShakeEventReceiver) {
            unregisterReceiver(mShakeEventReceiver);
            if (mSensorManager != null)
                mSensorManager.unregisterListener(sensorListener);
            isShakeEventReceiver = false;
        }
    }

    boolean isShakeEventReceiver = false;

    /**
     * Each value comes from the "<profile>_profile" preferences file, with a default from a string
     * resource whose name is prefixed by getPrefix. Numeric values are stored as strings, so a
     * non-numeric entry makes Integer.parseInt throw.
     */
    protected void updateGlobalAppSettings() {
        String profile = Storage.getInstance(getApplicationContext()).getProfile();
        SharedPreferences sharedPref = getProfilePreference(profile);
        Session.PROFILE_CURRENT = profile;
        Session.PROFILE_ALARM = sharedPref.getBoolean("alarm", getDefaultBooleanSetting(profile, "alarm"));
        Session.PROFILE_SHAKE_TO_ACTIVATE = sharedPref.getBoolean("shake_active", getDefaultBooleanSetting(profile, "shake_active"));
        Session.USE_FRONT_CAMERA = sharedPref.getBoolean("use_front_camera", getDefaultBooleanSetting(profile, "use_front_camera"));
        Session.PROFILE_PULSE = sharedPref.getBoolean("pulse", getDefaultBooleanSetting(profile, "pulse"));
        Session.PROFILE_HEARTBEAT = sharedPref.getBoolean("heartbeat", getDefaultBooleanSetting(profile, "heartbeat"));
        Session.PROFILE_VIDEORECORDING = sharedPref.getBoolean("video", getDefaultBooleanSetting(profile, "video"));
        Session.PROFILE_SHAKE_STRENGTH = Integer.parseInt(sharedPref.getString("shake_strength", getDefaultStringSetting(profile, "shake_strength")));
        // Stored shake length plus one; startShakeService sends the same adjusted value to the
        // service.
        Session.PROFILE_SHAKE_LENGTH = Integer.parseInt(sharedPref.getString("shake_length", getDefaultStringSetting(profile, "shake_length"))) + 1;
        Session.PROFILE_NUMBERS_OF_VIDEO = Integer.parseInt(sharedPref.getString("video_number", getDefaultStringSetting(profile, "video_number")));
        Session.PROFILE_LENGTH_OF_VIDEO = Integer.parseInt(sharedPref.getString("video_length", getDefaultStringSetting(profile, "video_length")));
        Session.SOFT_ALERT = Storage.getInstance(getApplicationContext()).getSoftAlertStatus();
        // Defaults to an empty string when no fake desktop is chosen.
        Session.PROFILE_ALERT_SCREEN_NAME = sharedPref.getString("fake_desktop", "");
        // Services start after Session is updated, so they see the new settings.
        startSoftAlertService();
        startShakeService();
    }

    void startShakeService() {
        Intent intent = new Intent();
        intent.setClass(this, ShakeService_.class);
        String profile = Storage.getInstance(getApplicationContext()).getProfile();
        SharedPreferences sharedPref = getProfilePreference(profile);
        // Reads the preferences again instead of Session, and starts the service only when shake
        // activation is on; otherwise it stops it.
        if (sharedPref.getBoolean("shake_active", getDefaultBooleanSetting(profile, "shake_active"))) {
            intent.putExtra("timer", Integer.parseInt(sharedPref.getString("shake_length", getDefaultStringSetting(profile, "shake_length"))) + 1);
            // The intent is made explicit because services must be started with explicit intents
            // on newer Android versions.
            intent = createExplicitFromImplicitIntent(this,intent);
            startService(intent);
        } else {
            intent = createExplicitFromImplicitIntent(this,intent);
            stopService(intent);
        }
    }

    void stopShakeService() {
        Intent intent = new Intent();
        intent.setClass(this, ShakeService_.class);
        intent = createExplicitFromImplicitIntent(this,intent);
        stopService(intent);
    }

    void startLocationService() {
        Intent intent = new Intent(this, LocationService_.class);
        intent = createExplicitFromImplicitIntent(this,intent);
        startService(intent);
    }

    void startLocationServiceWithStopJourney(boolean isStopJourney) {
        Intent intent = new Intent(this, LocationService_.class);
        // The journeyStop extra tells the location service whether a journey is ending.
        intent.putExtra("journeyStop", isStopJourney);
        intent = createExplicitFromImplicitIntent(this,intent);
        startService(intent);
    }

    void stopLocationService() {
        Intent intent = new Intent(this, LocationService_.class);
        intent = createExplicitFromImplicitIntent(this,intent);
        stopService(intent);
    }

    void startSoftAlertService() {
        // Does nothing when soft alert is off; the service is stopped only through
        // stopSoftAlertSerice.
        if (Session.SOFT_ALERT) {
            Intent intent = new Intent();
            intent.setClass(this, SoftAlertService_.class);
            intent = createExplicitFromImplicitIntent(this,intent);
            startService(intent);
        }
    }

    // Returns a copy bound to the single matching service component, or null if not exactly one matches
    public static Intent createExplicitFromImplicitIntent(Context context,Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 apply no extra filtering to the service query.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;
        if(resolveInfo!=null && resolveInfo.size()==1){

            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // The copy keeps the action and extras of the original; only the component is added.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;

    }

    void stopSoftAlertSerice() {
        Intent intent = new Intent();
        intent.setClass(this, SoftAlertService_.class);
        intent = createExplicitFromImplicitIntent(this,intent);
        stopService(intent);
    }

    /**
     * A default counts as true only when its resource text is exactly "on". getIdentifier returns
     * 0 for an unknown name, so getString throws NotFoundException, which is logged and gives
     * false.
     */
    private boolean getDefaultBooleanSetting(String profile, String param) {
        boolean result = false;
        try {
            int resId = getResources().getIdentifier(getPrefix(profile, param), "string", getPackageName());
            result = getResources().getString(resId).equals("on");
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, String.format("getDefaultBooleanSetting(%s, %s): %s", profile, param,e.getMessage()));
        }

        return result;
    }

    /**
     * Unlike the boolean version, a missing resource is not caught, so NotFoundException reaches
     * the caller.
     */
    private String getDefaultStringSetting(String profile, String param) {
        int resId = getResources().getIdentifier(getPrefix(profile, param), "string", getPackageName());
        return getResources().getString(resId);
    }

    /**
     * Example: profile "deterrent" with param "shake_length" gives "d_shake_length"; an unknown
     * profile uses the bare param name.
     */
    private String getPrefix(String profileName, String param) {
        String result = param;

        if (profileName.equals("personal"))
            result = "p_" + param;
        if (profileName.equals("deterrent"))
            result = "d_" + param;
        if (profileName.equals("stealth"))
            result = "s_" + param;
        return result;
    }

    /**
     * Example: "personal" opens the private preferences file "personal_profile".
     */
    protected SharedPreferences getProfilePreference(String profileName) {
        String result = profileName + "_profile";
        return getApplicationContext().getSharedPreferences(result, MODE_PRIVATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected MeetingTimeOverReceiver meetingTimeOverReceiver;

    /**
     * Registers at most one receiver; unregisterTimerOverReceiver clears the field so it can be
     * registered again.
     */
    protected void registerTimeOverReceiver() {
        if (meetingTimeOverReceiver == null) {
            meetingTimeOverReceiver = new MeetingTimeOverReceiver();
            registerReceiver(meetingTimeOverReceiver, new IntentFilter("com.mm.neopanicguard.neopg.MEETING_TIMER_INTENT"));
        }
    }

    protected class MeetingTimeOverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra means no man-down.
            boolean mandownFlag=intent.getBooleanExtra("mandown", false);
            stateChanged(mandownFlag);
        }
    }

    protected void unregisterTimerOverReceiver() {
        if (meetingTimeOverReceiver != null) {
            unregisterReceiver(meetingTimeOverReceiver);
            meetingTimeOverReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the wheel's listener so it no longer calls stateChanged on a destroyed
        // activity.
        if (shakeProgressWheel != null)
            shakeProgressWheel.setOnAppStateListener(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Holds the last stop intent sent by stopPulse.
     */
    private Intent pulseIntent;

    protected void startPulse() {
        Intent intent = new Intent(this, HeartbeatService.class);
        startService(intent);
    }

    protected void stopPulse() {
        // Stopping also goes through startService; the stopPulse extra tells HeartbeatService to
        // stop pulsing.
        pulseIntent = new Intent(this, HeartbeatService.class);
        pulseIntent.putExtra("stopPulse", true);
        startService(pulseIntent);
    }

    protected void setPhoneNo() {
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        String tmpPhoneNo = tm.getLine1Number();
        // getLine1Number may return null; an empty string is stored instead, so the location
        // request always gets a value.
        tmpPhoneNo = tmpPhoneNo == null ? "" : tmpPhoneNo;
        Session.SIM_NO = tmpPhoneNo;
    }

    protected void showNewPinCodeFragment(int mode) {
        String pincode = Storage.getInstance(getApplicationContext()).getPin();
        // The isTestAlarm extra of the launching intent (default false) and the stored PIN are
        // passed to the fragment.
        Fragment pinFragment = NewPinCodeFragment.newInstance(mode, getIntent().getBooleanExtra("isTestAlarm", false), pincode);
        FragmentManager manager = getSupportFragmentManager();
        // Added over the content view and put on the back stack, so Back removes it.
        manager.beginTransaction().setCustomAnimations(R.anim.pin_animation, R.anim.abc_fade_out).add(android.R.id.content, pinFragment, PIN_FRAGMENT_TAG).addToBackStack(null).commit();
    }

    protected void initHearBeat() {
        // Heartbeat and pulse both drive HeartbeatService but are chosen by separate profile
        // flags.
        if (Session.PROFILE_HEARTBEAT)
            startPulse();
        else
            stopPulse();
    }

    protected void initPulse() {
        if (Session.PROFILE_PULSE)
            startPulse();
        else
            stopPulse();
    }

    /**
     * Signs out, stops location updates, opens the logged-out screen with CLEAR_TOP and NEW_TASK,
     * then clears the crash flag with a synchronous commit.
     */
    void exitFromAppForgetData() {
        Session.getInstance().signOut();
        stopLocationService();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, LoggedOutActivity_.class);
        startActivity(intent);
        final SharedPreferences prefs = getSharedPreferences("crash_pref", MODE_PRIVATE);
        prefs.edit().putBoolean("crash_occured", false).commit();
    }

    MediaPlayer mediaPlayer;
    boolean isSoundStart = false;

    protected void startAlarmSound() {
        // The flag stops overlapping starts from creating a second player.
        if (!isSoundStart) {
            isSoundStart = true;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            // Sets the music stream to index 30; flags 0 show no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
            mediaPlayer.start();
            // Loops until stopAlarmSound stops it.
            mediaPlayer.setLooping(true);
        }
    }

    protected void stopAlarmSound() {
        if (mediaPlayer != null) {
            // Stop, reset and release run only while the player is playing; the reference is
            // cleared either way.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }

    }
}
