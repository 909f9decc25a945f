/*
 * Robolectric tests of the alert flow. Each test saves an alarm profile and logs in through the
 * login screen, then starts an alert by a direct call, by shaking, by volume presses or by opening
 * an alert screen. It checks the screen opened, the app state in Session, the location reports
 * StubServer received, camera recording, video upload and the PIN dialogs. setUp gives the shadows
 * the hardware the screens use, and endAll closes what each test started. Screens and services run
 * as the system would, by taking the next started intent and launching it.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.HeartbeatService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.ShakeService_;
import com.mm.neopanicguard.neopg.service.SoftAlertService_;
import com.mm.neopanicguard.neopg.service.UploadVideoService_;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.stubserver.StubServer;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Starting an alert, the alert screens and ending them with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Static so the static helpers can reach it; set again in each setUp.
     */
    static Application app;

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        // The shadow location manager reports GPS as enabled, and the shadow sensor manager gets
        // an accelerometer for shakeUntil to drive.
        shadowOf((LocationManager) app.getSystemService("location")).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((SensorManager) app.getSystemService("sensor")).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source is reported as one second long with no preparation delay, so players
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Two cameras, id 0 facing back and id 1 facing front (the CameraInfo.facing values), each
        // with a low-quality camcorder profile so recording can be set up.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW,
                    ShadowCamcorderProfile.createProfile(30, 0, 2, 2, 1000, 15, 176, 144, 3, 1000, 8000, 1));
        }
        // These statics outlive a test, so each test is put back into the tracking state here.
        Session.appState = Storage.AppState.TRACK;
        BaseAlertActivity.TRACK_SHAKE_SERVICE = true;
    }

    /** Logs in through the login screen with this alarm profile chosen; returns the main screen's intent. */
    static Intent login(String profile) throws Exception {
        // Stored before logging in; the tests then expect the alert screen that profile selects,
        // e.g. personal opens PersonalStealthAlertActivity_ and deterrent opens
        // DeterrentAlertActivity_.
        Storage.getInstance(app).setProfile(profile).save();
        return logInOnScreen();
    }

    /** Whether a location report with this app state and sms flag arrived after the first `from`. */
    static boolean reported(int from, String state, String sms) {
        // Reports before index from are skipped, so reports from the login or earlier tests do not
        // count.
        List<Map<String, String>> all = StubServer.locations();
        for (Map<String, String> q : all.subList(from, all.size()))
            if (state.equals(q.get("appstate")) && sms.equals(q.get("sms"))) return true;
        return false;
    }

    /** The alert screen Utils.startAlert opens, started as the system would. */
    static BaseActivity startAlert(Class<?> expected) throws Exception {
        // Under Robolectric the started intent is only recorded; launch then creates the screen it
        // names.
        Utils.startAlert(app);
        idle();
        Intent next = nextActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    static void surfaceCreated(SurfaceView view) {
        // Robolectric never creates a surface, so the callbacks each screen registered are called
        // by hand to let the camera start.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
    }

    /**
     * Presses back, then the positive button of the dialog that appears; the tests enter a PIN
     * right after.
     */
    static void backThenSafe(BaseActivity screen) {
        screen.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void enterPin(BaseActivity screen, String digits) {
        // Each digit c taps the view with id btn_c, so "12" taps btn_1 then btn_2.
        for (char c : digits.toCharArray())
            screen.findViewById(screen.getResources().getIdentifier("btn_" + c, "id", screen.getPackageName())).performClick();
        idle();
    }

    @Test
    public void startAlertOpensProfileScreenWhichReportsAlarm() throws Exception {
        login("personal");
        // Counted before the alert so that reported only looks at reports the alert caused.
        int before = StubServer.locations().size();
        startAlert(PersonalStealthAlertActivity_.class);
        assertEquals(Storage.AppState.ALARM, Session.appState);
        // The report travels over HTTP to the server, so it is polled for up to 10 seconds.
        waitFor(() -> reported(before, "ALARM", "true"), 10000);
    }

    /** Sends accelerometer jolts until the condition holds, as a shaking hand does. */
    static void shakeUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService("sensor");
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each round sends +25 then -25 on the x axis, a swing well beyond gravity, then idles and
        // pauses 40 ms; the test fails after 15 seconds of shaking.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("still not done after shaking", System.currentTimeMillis() < end);
            for (float x : new float[]{25, -25})
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                        .setValues(new float[]{x, 0, 0}).setTimestamp(System.nanoTime()).build());
            idle();
            Thread.sleep(40);
        }
    }

    @Test
    public void shakingOnMainScreenFillsWheelAndOpensAlertScreen() throws Exception {
        Intent home = login("deterrent");
        app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true).commit();
        // The main screen binds BluetoothLeService, and Robolectric only completes the bind when a
        // binder is registered for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).get().onBind(null));
        int before = StubServer.locations().size();
        ActionActivity_ main = launch(home);
        final Intent[] next = new Intent[1];
        shakeUntil(() -> (next[0] = nextActivity()) != null);
        assertEquals(DeterrentAlertActivity_.class.getName(), next[0].getComponent().getClassName());
        // The main screen finishes as the alert screen opens.
        assertTrue(main.isFinishing());
        // The deterrent profile's report carries sms false, unlike the personal profile's sms
        // true.
        waitFor(() -> reported(before, "ALARM", "false"), 10000);
    }

    @Test
    public void shakingInBackgroundOpensAlertScreen() throws Exception {
        login("personal");
        // The shake service is started directly with a timer extra of 3, as no screen is open to
        // shake on.
        service(ShakeService_.class, new Intent().putExtra("timer", 3)).startCommand(0, 1);
        final Intent[] next = new Intent[1];
        shakeUntil(() -> (next[0] = nextActivity()) != null);
        assertEquals(PersonalStealthAlertActivity_.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Storage.AppState.ALARM, Session.appState);
    }

    @Test
    public void fiveVolumePressesOpenAlertScreen() throws Exception {
        login("personal");
        service(SoftAlertService_.class, null).startCommand(0, 1);
        Intent next = null;
        // Sends up to six volume-change broadcasts 150 ms apart and stops at the first started
        // activity.
        for (int i = 0; i < 6 && next == null; i++) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            idle();
            Thread.sleep(150);
            next = nextActivity();
        }
        assertEquals(PersonalStealthAlertActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(Storage.AppState.ALARM, Session.appState);
    }

    @Test
    public void alertScreenShowsOverLockScreenAndRecordsProfileVideos() throws Exception {
        login("stealth");
        PersonalStealthAlertActivity_ screen = (PersonalStealthAlertActivity_) startAlert(PersonalStealthAlertActivity_.class);
        // These flags let the alert screen show above the lock screen and wake the display.
        int flags = screen.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        surfaceCreated((SurfaceView) screen.findViewById(R.id.surfaceView));
        // The stealth profile records three clips: each is ended by faking the max-duration info,
        // the screen then starts the next, and after the third no recorder is left.
        for (int clip = 0; clip < 3; clip++) {
            MediaRecorder recorder = ReflectionHelpers.getField(screen.cameraManager, "recorder");
            ShadowMediaRecorder r = shadowOf(recorder);
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
            // Id 1 is the front camera set up in setUp.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            // Each clip is capped at 30000 ms, that is 30 seconds.
            assertEquals(30000, r.getMaxDuration());
            assertTrue(r.getOutputPath().contains("/emergency_video/V"));
            r.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
        assertNull(ReflectionHelpers.getField(screen.cameraManager, "recorder"));
        // Ending the last clip starts the upload service.
        assertNotNull(nextService(UploadVideoService_.class));
    }

    @Test
    public void recordedVideoIsUploadedAndScreenSaysSent() throws Exception {
        login("deterrent");
        DeterrentAlertActivity_ screen = (DeterrentAlertActivity_) startAlert(DeterrentAlertActivity_.class);
        surfaceCreated((SurfaceView) screen.findViewById(R.id.surfaceView));
        List<File> clips = new ArrayList<>();
        MediaRecorder recorder;
        // Loops until the screen stops recording, writing distinct bytes into each clip's file;
        // the deterrent profile gives two clips.
        while ((recorder = ReflectionHelpers.getField(screen.cameraManager, "recorder")) != null) {
            File clip = new File(shadowOf(recorder).getOutputPath());
            Files.write(clip.toPath(), ("clip " + clips.size()).getBytes());  // what the camera wrote
            clips.add(clip);
            Thread.sleep(1000);  // a clip lasts at least a second, so the next one gets a new name
            shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
        assertEquals(2, clips.size());
        // The clips must be sent and removed, while this empty file must still be there after the
        // upload.
        File refused = new File(clips.get(0).getParentFile(), "V_empty.mp4");
        assertTrue(refused.createNewFile()); // an empty clip, which the gateway refuses
        // The upload intent recorded when recording ended is run through a created service.
        service(UploadVideoService_.class, nextService(UploadVideoService_.class)).startCommand(0, 1);
        final TextView sent = (TextView) screen.findViewById(R.id.video_sending_text_view);
        waitFor(() -> screen.getString(R.string.sent_text).equals(sent.getText().toString()), 15000);
        for (int i = 0; i < clips.size(); i++) {
            // The server must hold each clip byte for byte under its file name, and the sent file
            // must be gone.
            assertArrayEquals(("clip " + i).getBytes(), StubServer.received(clips.get(i).getName()));
            assertFalse(clips.get(i).exists());
        }
        assertTrue(refused.exists());
    }

    /** Chooses an entry (0 Play, 1 Delete, 2 Send) of a row's context menu on the not-sent videos screen. */
    static void choose(NotSentVideoActivity_ screen, ListView list, int row, int entry) {
        // The row's view comes from the adapter so the menu info can carry it, with the row index
        // as both position and id.
        final View view = list.getAdapter().getView(row, null, list);
        screen.onContextItemSelected(new RoboMenuItem(entry) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(view, row, row);
            }
        });
    }

    @Test
    public void notSentVideosAreListedSentAndDeleted() throws Exception {
        login("personal");
        File dir = new File(Environment.getExternalStorageDirectory(), "emergency_video");
        dir.mkdirs();
        // Two clips left in the video folder, which the screen is expected to list.
        Files.write(new File(dir, "V20260101_120000.mp4").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "V20260101_120100.mp4").toPath(), new byte[]{4, 5, 6});
        NotSentVideoActivity_ screen = screen(NotSentVideoActivity_.class, null).get();
        final ListView list = (ListView) screen.findViewById(R.id.listViewVideos);
        assertEquals(2, list.getAdapter().getCount());
        // Play starts a viewer with a file URI; Send then uploads row 0 and removes it from the
        // list; Delete removes the other, leaving the folder empty.
        choose(screen, list, 0, 0);
        assertEquals("file", shadowOf(screen).getNextStartedActivity().getData().getScheme());
        choose(screen, list, 0, 2);
        waitFor(() -> list.getAdapter().getCount() == 1, 10000);
        choose(screen, list, 0, 1);
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void alarmPlaysSoundStrobesFlashRecordsAndTracksFast() throws Exception {
        login("personal");
        // Reports a camera flash so the alarm can turn the torch on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Session.appState = Storage.AppState.ALARM;
        AlarmActivity_ alarm = (AlarmActivity_) startAlert(AlarmActivity_.class);
        assertTrue(alarm.mediaPlayer.isPlaying());
        Camera camera = ReflectionHelpers.getField(alarm.cameraManager, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Intent tracking;
        while (!(tracking = nextService(LocationService_.class)).hasExtra("UPDATE_LOCATION_JOURNEY_ALARM")) ;
        surfaceCreated((SurfaceView) alarm.findViewById(R.id.surfaceView));
        assertNotNull(ReflectionHelpers.getField(alarm.cameraManager, "recorder"));
    }

    @Test
    public void testAlarmCountsDownThenAlarmsWithoutCamera() throws Exception {
        login("personal");
        AlarmActivity_ alarm = launch(new Intent(app, AlarmActivity_.class).putExtra("isTestAlarm", true));
        final TextView count = (TextView) alarm.findViewById(R.id.countdown_text);
        // The test alarm counts down from 5; the state becomes TEST_ALARM when it ends, awaited
        // for up to 8 seconds.
        assertEquals("5", count.getText().toString());
        waitFor(() -> Session.appState == Storage.AppState.TEST_ALARM, 8000);
        assertTrue(alarm.mediaPlayer.isPlaying());
        // No surface holder is set, so a test alarm does not use the camera.
        assertNull(ReflectionHelpers.getField(alarm.cameraManager, "holder"));
        backThenSafe(alarm);
        enterPin(alarm, "9999"); // the duress PIN raises no real alarm in a test
        assertEquals(alarm.getString(R.string.wrong_password), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void testAlarmLeftAtItsLastTickAlarmsOnlyOnReturn() throws Exception {
        login("personal");
        ActivityController<AlarmActivity_> c = screen(AlarmActivity_.class, new Intent(app, AlarmActivity_.class).putExtra("isTestAlarm", true));
        final TextView count = (TextView) c.get().findViewById(R.id.countdown_text);
        // Waits for the countdown to show 1, then 1.5 s more so the final tick is pending when the
        // screen pauses.
        waitFor(() -> "1".equals(count.getText().toString()), 8000);
        Thread.sleep(1500); // the last tick is on its way to the screen
        c.pause();
        idle();
        // A tick that arrives while paused must not raise the test alarm; it is raised only after
        // resume.
        assertNotEquals(Storage.AppState.TEST_ALARM, Session.appState);
        c.resume();
        waitFor(() -> Session.appState == Storage.AppState.TEST_ALARM, 5000);
    }

    @Test
    public void alertReopenedByTheReceiverRecordsNoVideo() throws Exception {
        login("stealth");
        // Opened with FROM_RECEIVER, the screen sets up no camera holder.
        PersonalStealthAlertActivity_ screen = launch(new Intent(app, PersonalStealthAlertActivity_.class).putExtra("FROM_RECEIVER", true));
        assertNull(ReflectionHelpers.getField(screen.cameraManager, "holder"));
    }

    @Test
    public void rightPinEndsAlertAndReturnsToTracking() throws Exception {
        login("personal");
        BaseActivity screen = startAlert(PersonalStealthAlertActivity_.class);
        int before = StubServer.locations().size();
        backThenSafe(screen);
        // The right PIN returns the app to TRACK, opens the main screen, finishes the alert screen
        // and sends a TRACK report with sms true.
        enterPin(screen, "0203");
        assertEquals(Storage.AppState.TRACK, Session.appState);
        assertEquals(ActionActivity_.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        waitFor(() -> reported(before, "TRACK", "true"), 10000);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        login("personal");
        BaseActivity screen = startAlert(PersonalStealthAlertActivity_.class);
        backThenSafe(screen);
        enterPin(screen, "1111");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.wrong_password), shadowOf(error).getMessage().toString());
        // A wrong PIN leaves the alarm on and the screen open, and starts no other screen.
        assertEquals(Storage.AppState.ALARM, Session.appState);
        assertFalse(screen.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void duressPinSendsDangerAlarmAndShowsLoggedOut() throws Exception {
        login("personal");
        BaseActivity screen = startAlert(PersonalStealthAlertActivity_.class);
        int before = StubServer.locations().size();
        backThenSafe(screen);
        enterPin(screen, "9999");
        Intent next = nextActivity();
        assertEquals(LoggedOutActivity_.class.getName(), next.getComponent().getClassName());
        // The duress PIN opens the logged-out screen with ALARM true and sends a DANGER_ALARM
        // report, not the TRACK state the right PIN gives.
        assertTrue(next.getBooleanExtra("ALARM", false));
        waitFor(() -> reported(before, "DANGER_ALARM", "true"), 10000);
    }

    @Test
    public void heartbeatVibratesEveryFourSecondsWhileProfileAsks() throws Exception {
        login("personal");
        startAlert(PersonalStealthAlertActivity_.class);
        Intent pulse = nextService(HeartbeatService.class);
        // The alert screen asks for the heartbeat with stopPulse false; the service is then run by
        // hand.
        assertFalse(pulse.getBooleanExtra("stopPulse", false));
        service(HeartbeatService.class, pulse).startCommand(0, 1);
        final Vibrator v = (Vibrator) app.getSystemService("vibrator");
        // Waits up to 7 seconds, longer than a four-second period, for the first vibration, then
        // checks its pattern.
        waitFor(() -> shadowOf(v).getPattern() != null, 7000);
        assertArrayEquals(new long[]{300, 30, 100, 30, 300}, shadowOf(v).getPattern());
    }
}
