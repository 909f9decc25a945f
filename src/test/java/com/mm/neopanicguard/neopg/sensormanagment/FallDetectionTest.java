/*
 * Drives fall detection end to end under Robolectric by registering shadow sensors and pushing
 * accelerometer readings to whatever listeners the app has registered. Each fall test first clears
 * the FallingSensorManager singleton, then registers the accelerometer, then creates the screen or
 * manager, so the new manager is built with this test's application. A fall is simulated as a
 * near-zero reading, a real 250 ms sleep, then a reading of 35. The tests then check the log
 * screen text, the alert screen, the app state and the wake lock. A separate test checks that the
 * rotation-vector demo prints raw readings.
 */
package com.mm.neopanicguard.neopg.sensormanagment;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.FallingSettingsActivity_;
import com.mm.neopanicguard.neopg.activity.LoginActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.MeetingTest;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Fall detection with its settings and log screen, and the rotation-vector demo. */
@RunWith(RobolectricTestRunner.class)
public class FallDetectionTest {

    /**
     * Every helper here goes through this shadow, so sensors added and events sent reach the
     * listeners the app registered with the application's SensorManager.
     */
    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Registers the sensor with the shadow manager so the app can find it by type; callers do this
     * before creating the screen or manager that looks it up.
     */
    static Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors().addSensor(s);
        return s;
    }

    @After
    public void endScreensAndServices() {
        // Closes the screens and services the support helpers started, so the next test starts
        // from a fresh state.
        endAll();
    }

    /** Drops the manager, a singleton holding its first context, which an earlier test's application may own. */
    static void newFallManager() throws Exception {
        // Clears the static field by reflection, so the next getInstance builds a new manager with
        // the current application.
        Field instance = FallingSensorManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void freeFallThenImpactStartsTheAlert() throws Exception {
        // Stores a login first; the test further down that signs out instead expects no alert
        // screen.
        MeetingTest.storedLogin();
        newFallManager();
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
        ActivityController<FallingSettingsActivity_> c = screen(FallingSettingsActivity_.class, null);
        FallingSettingsActivity_ a = c.get();
        CheckBox enable = (CheckBox) a.findViewById(R.id.falling_enable);
        // Clicks only when unchecked, so the box ends up checked whatever state was stored; an
        // unconditional click would switch it off if it was already on.
        if (!enable.isChecked()) enable.performClick();
        ((SeekBar) a.findViewById(R.id.sensitivityG_seek_bar)).setProgress(10);
        ((SeekBar) a.findViewById(R.id.falling_time)).setProgress(100);
        // The screen turns seek-bar positions into stored values: a sensitivity progress of 10 is
        // stored as 30, and a falling-time progress of 100 as 200.
        assertEquals(30, Storage.getInstance(a).getSensitivity());
        assertEquals(200, Storage.getInstance(a).getFallingDelay());
        // The test button opens the fall log screen, whose intent is then taken from the
        // started-activity queue.
        a.findViewById(R.id.test).performClick();
        Intent logScreen = nextActivity();
        // Pauses and stops the settings screen before the log screen is launched from its intent.
        c.pause().stop();
        TestFallsActivity log = launch(logScreen);
        // A reading of magnitude 0.3 starts the free fall; the real 250 ms sleep is longer than
        // the stored delay of 200, and the reading of 35 that follows is the impact.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 0.3f}).build());
        Thread.sleep(250);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 35}).build());
        assertTrue(((TextView) log.findViewById(R.id.textView5)).getText().toString().contains("Final falling time"));
        final Intent[] next = new Intent[1];
        // Polls up to 5000 ms until the started intent is the stealth alert screen; the
        // one-element array lets the lambda keep the latest intent it saw.
        waitFor(() -> (next[0] = nextActivity()) != null
                && next[0].getComponent().getClassName().equals(PersonalStealthAlertActivity_.class.getName()), 5000);
        assertEquals(Storage.AppState.ALARM, Session.appState);
    }

    @Test
    public void testFallBeforeLoginOpensNoAlertScreen() throws Exception {
        Session.getInstance().signOut(); // nobody has logged in
        // Sets the mode and delay in Storage directly, since no settings screen is opened before
        // login.
        Storage.getInstance(RuntimeEnvironment.getApplication()).setFallingMode(2).setFallingDelay(200);
        newFallManager();
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
        // The login screen's clear button opens the same fall log screen.
        screen(LoginActivity_.class, null).get().findViewById(R.id.clear_btn).performClick();
        TestFallsActivity log = launch(nextActivity());
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 0.3f}).build());
        Thread.sleep(250);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 35}).build());
        assertTrue(((TextView) log.findViewById(R.id.textView5)).getText().toString().contains("Final falling time"));
        // Runs pending main-looper work, so an alert screen started after the impact would already
        // be queued before the null check.
        idle();
        assertNull(nextActivity());
    }

    @Test
    public void theFallsWakeLockLapsesOnceTheAlertIsUp() throws Exception {
        MeetingTest.storedLogin();
        Storage.getInstance(RuntimeEnvironment.getApplication()).setFallingMode(2).setFallingDelay(200);
        newFallManager();
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
        // Creates the manager directly, with no screen, so it starts listening to the
        // accelerometer.
        FallingSensorManager.getInstance(RuntimeEnvironment.getApplication());
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 0.3f}).build());
        Thread.sleep(250);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 35}).build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Advancing the shadow clock by a minute runs anything timed for that minute; the lock
        // must no longer be held afterwards.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rotationVectorDemoShowsTheReadings() {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        RotationVectorDemo demo = screen(RotationVectorDemo.class, null).get();
        // Five values are sent and all five are shown, the last written as 0.0.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.1f, 0.2f, 0.3f, 0.9f, 0}).build());
        assertEquals("[0.1, 0.2, 0.3, 0.9, 0.0]", ((TextView) demo.findViewById(R.id.rotation_values)).getText().toString());
    }
}
