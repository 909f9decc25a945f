/*
 * Runs meetings end to end on the main screen and MeetingTimerService_. storedLogin leaves Session
 * and Storage as a finished login would; login() opens ActionActivity_ on the meeting tab;
 * startMeeting walks the set-up, notes and start steps; runService starts the timer service the
 * app asked for. Countdown tests jump the service's timer tasks by reflection through secondsLeft
 * instead of waiting. Man-down tests add a shadow accelerometer before the service starts, so its
 * listener has a sensor to register on.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.MeetingTimerService;
import com.mm.neopanicguard.neopg.service.MeetingTimerService_;
import com.mm.neopanicguard.stubserver.StubServer;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Meetings: set-up, the timer screen and its service, time over, man-down. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    /** The stored login answer, as LoginActivity leaves it (login itself is another part's job). */
    public static void storedLogin() throws Exception {
        // The server must be up before doLogin, which calls it for the stored answer.
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        Session.getInstance().setLoginResponse(new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12"));
        // This is the PIN the keypad checks when a meeting is cancelled.
        Storage.getInstance(app).setPin("0302");
        Session.clearMeetingStatus();
        // Meeting status is cleared and an event id is set before any screen reads them.
        Session.updateEventID();
        Session.appState = Storage.AppState.TRACK;
        // the tutorials were seen (their assets belong to another part)
        app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true)
                .putBoolean("TUTORIAL_MEETING_EXTRA", true).apply();
    }

    /** The main screen as the meeting notification opens it: on the meeting tab. */
    static ActionActivity_ login() throws Exception {
        storedLogin();
        Intent meeting = ActionActivity.newIntent(RuntimeEnvironment.getApplication(), false, false, false, true);
        ActionActivity_ main = screen(ActionActivity_.class, meeting).get();
        idle();
        return main;
    }

    static Fragment content(ActionActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String lastDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Sets the picker and the man-down toggle, submits, types the notes and starts the meeting. */
    static MeetingTimerFragment_ startMeeting(ActionActivity_ main, int m, boolean mandown) throws Exception {
        MeetingFragment_ f = (MeetingFragment_) content(main);
        f.timePicker.setCurrentMinute(m);
        if (mandown) f.mandown.performClick();
        f.submitButton.performClick();
        idle();
        MeetingNoteFragment_ note = (MeetingNoteFragment_) content(main);
        // Starting with empty notes first must be refused with please_add_meeting_notes, checked
        // two lines down.
        note.startMeeting();
        idle();
        assertEquals(main.getString(R.string.please_add_meeting_notes), lastDialog());
        note.notesEditText.setText("Coffee with Bob");
        note.getView().findViewById(R.id.start_meeting_btn).performClick();
        // The switch to the timer fragment does not happen within the click, so the test waits for
        // it.
        waitFor(() -> content(main) instanceof MeetingTimerFragment_, 10000);
        return (MeetingTimerFragment_) content(main);
    }

    /** Runs the timer service the app asked for, as the system would. */
    static ServiceController<MeetingTimerService_> runService() {
        Intent start = nextService(MeetingTimerService_.class);
        // Flags 0 and start id 1; a later update is delivered with start id 2.
        return service(MeetingTimerService_.class, start).startCommand(0, 1);
    }

    /** Moves a running countdown of the service on to the given seconds left (tasks tick in real seconds); returns what it had left. */
    static int secondsLeft(MeetingTimerService service, String task, int seconds) throws Exception {
        // task must name a field of MeetingTimerService whose object has an int field "seconds",
        // or a NoSuchFieldException is thrown. A task that is not yet set gives a
        // NullPointerException at getClass.
        Field f = MeetingTimerService.class.getDeclaredField(task);
        f.setAccessible(true);
        Object t = f.get(service);
        Field s = t.getClass().getDeclaredField("seconds");
        s.setAccessible(true);
        int had = s.getInt(t);
        // The new value replaces what is left, so the next tick counts from it; the old value is
        // returned so tests can see what the countdown had.
        s.setInt(t, seconds);
        return had;
    }

    static Notification notification(Context c) {
        // The meeting notifications are posted under id 33; this returns null while none is
        // posted.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(33);
    }

    static String text(Notification n) {
        // This throws if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void waitForAlertScreen() throws Exception {
        // A one-slot array lets the lambda keep the intent it last checked.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextActivity()) != null
                && next[0].getComponent().getClassName().equals(PersonalStealthAlertActivity_.class.getName()), 10000);
        // Reaching the alert screen must also have put the app in the ALARM state.
        assertEquals(Storage.AppState.ALARM, Session.appState);
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void setUpMeetingCreatesItAndStartsTheTimer() throws Exception {
        ActionActivity_ main = login();
        startMeeting(main, 20, true);
        Intent service = nextService(MeetingTimerService_.class);
        assertEquals(20, service.getIntExtra("MINUTE_PARAM", 0));
        assertTrue(service.getBooleanExtra("MANDOWN_PARAM", false));
        // The gateway must have recorded the meeting as running with timer "20".
        assertEquals("running", StubServer.meeting(Session.MEETING_ID).get("status"));
        assertEquals("20", StubServer.meeting(Session.MEETING_ID).get("timer"));
    }

    @Test
    public void zeroTimeIsSkippedAndRefused() throws Exception {
        ActionActivity_ main = login();
        MeetingFragment_ f = (MeetingFragment_) content(main);
        f.timePicker.setCurrentMinute(1);
        f.timePicker.setCurrentMinute(0);
        // Stepping from 1 down to 0 skips zero and lands on 59.
        assertEquals(59, (int) f.timePicker.getCurrentMinute());
        f.timePicker.setCurrentMinute(10);
        f.timePicker.setCurrentMinute(0);
        // After the jump from 10 to 0, submit is refused with set_time and the screen stays on
        // MeetingFragment_.
        f.submitButton.performClick();
        idle();
        assertEquals(main.getString(R.string.set_time), lastDialog());
        assertTrue(content(main) instanceof MeetingFragment_);
    }

    @Test
    public void timerCountsDownExtendsWarnsAndCancels() throws Exception {
        ActionActivity_ main = login();
        MeetingTimerFragment_ timer = startMeeting(main, 20, false);
        ServiceController<MeetingTimerService_> service = runService();
        String id = Session.MEETING_ID;
        // A few seconds after a 20-minute start, the display reads 00:19:5x.
        waitFor(() -> timer.timerTextView.getText().toString().startsWith("00:19:5"), 5000);
        timer.getView().findViewById(R.id.add_fifteen_min_clickable).performClick();
        Intent update = nextService(MeetingTimerService_.class);
        assertEquals("update", update.getStringExtra("mode"));
        // No system runs the service here, so the update intent the app sent is delivered by hand
        // as start id 2.
        service.withIntent(update).startCommand(0, 2);
        // 20 + 15 = 35 minutes: the display reads 00:34:5x and the server's timer becomes "35".
        waitFor(() -> timer.timerTextView.getText().toString().startsWith("00:34:5"), 5000);
        waitFor(() -> "35".equals(StubServer.meeting(id).get("timer")), 5000);
        // the one-minute warning, with the app's beep as its sound
        secondsLeft(service.get(), "meetingTimerTask", 62);
        // From 62 seconds the countdown reaches the one-minute mark within the wait and posts
        // notification 33.
        waitFor(() -> notification(service.get()) != null, 5000);
        assertTrue(text(notification(service.get())).contains("60 seconds"));
        assertEquals(2131034113, R.raw.beep);
        // The sound URI is built from the package name and the resource id that the line above
        // pins.
        assertEquals("android.resource://" + main.getPackageName() + "/2131034113", notification(service.get()).sound.toString());
        // cancel: "are you safe", yes, the PIN, then cancelMeeting and back home (which binds the BLE service)
        Context app = RuntimeEnvironment.getApplication();
        // bindService for BluetoothLeService is answered with the binder of a controller-built
        // instance, so that returning home can bind.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service(BluetoothLeService.class, null).get().onBind(null));
        timer.getView().findViewById(R.id.cancel_meeting_btn).performClick();
        idle();
        // The positive button is the "yes" of the are-you-safe question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The four keypad presses enter the PIN that leads to cancelMeeting.
        for (int b : new int[]{R.id.btn_0, R.id.btn_2, R.id.btn_0, R.id.btn_3}) main.findViewById(b).performClick();
        waitFor(() -> "cancelled".equals(StubServer.meeting(id).get("status")), 5000);
        assertFalse(Session.isMeetingRunning);
    }

    @Test
    public void aRebuiltMainScreenStillExtendsAndStopsTheMeeting() throws Exception {
        startMeeting(login(), 20, false);
        ServiceController<MeetingTimerService_> service = runService();
        // the one-minute notification opens a new main screen on the timer
        Context app = RuntimeEnvironment.getApplication();
        // A second ActionActivity_ is built from the notification's intent while the first screen
        // and the service still run.
        ActionActivity_ main = screen(ActionActivity_.class, ActionActivity.newIntent(app, false, false, false, true)).get();
        idle();
        content(main).getView().findViewById(R.id.add_fifteen_min_clickable).performClick();
        // The rebuilt timer fragment must still send a 15-minute extension.
        assertEquals(15, nextService(MeetingTimerService_.class).getIntExtra("mins", 0));
        // home, then slide to alert
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service(BluetoothLeService.class, null).get().onBind(null));
        main.selectItem(main.sideMenuAdapter.getHomeIndex());
        idle();
        SeekBar slide = (SeekBar) main.findViewById(R.id.slide_to_activate_seekbar);
        // The progress goes 20, 40, 60, 80, 100, five steps that end the slide at 100.
        for (int progress = 20; progress <= 100; progress += 20) slide.setProgress(progress);
        // Finishing the slide is expected to stop the timer service.
        assertEquals(MeetingTimerService_.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void extendingPastADayIsRefused() throws Exception {
        ActionActivity_ main = login();
        MeetingTimerFragment_ timer = startMeeting(main, 20, false);
        ServiceController<MeetingTimerService_> service = runService();
        // 85200 s is 23 h 40 min; once it ticks, the display reads 23:39:xx.
        secondsLeft(service.get(), "meetingTimerTask", 85200);
        waitFor(() -> timer.timerTextView.getText().toString().startsWith("23:39:"), 5000);
        // One more hour would take the meeting to about 24 h 39 min, past a day, so a toast shows
        // and no service intent is sent.
        timer.getView().findViewById(R.id.add_one_hour_clickable).performClick();
        assertEquals(main.getString(R.string.max_time_meeting), ShadowToast.getTextOfLatestToast());
        assertNull(nextService(MeetingTimerService_.class));
        // Fifteen minutes gives about 23 h 54 min, still under a day, so it is accepted.
        timer.getView().findViewById(R.id.add_fifteen_min_clickable).performClick();
        assertEquals(15, nextService(MeetingTimerService_.class).getIntExtra("mins", 0));
    }

    @Test
    public void timeOverRaisesTheAlarm() throws Exception {
        ActionActivity_ main = login();
        startMeeting(main, 5, false);
        ServiceController<MeetingTimerService_> service = runService();
        // With 2 seconds left, time runs out within the alert screen wait.
        secondsLeft(service.get(), "meetingTimerTask", 2);
        waitForAlertScreen();
        assertEquals(main.getString(R.string.meeting_time_expired), text(notification(service.get())));
        // A false MANDOWN_FLAG marks the alarm as time over, not man-down.
        assertFalse(Session.MANDOWN_FLAG);
    }

    @Test
    public void manDownImpactRaisesTheMeetingAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the service starts, so the service has an accelerometer to
        // listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accel);
        ActionActivity_ main = login();
        startMeeting(main, 30, true);
        ServiceController<MeetingTimerService_> service = runService();
        Thread.sleep(5200); // the listener ignores its first 5 s
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[]{100, 100, 9.8f}).build());
        waitForAlertScreen();
        assertTrue(Session.MANDOWN_FLAG);
    }

    @Test
    public void aVerticalKnockRestartsTheStillnessCountdown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accel);
        startMeeting(login(), 30, true);
        ServiceController<MeetingTimerService_> service = runService();
        Thread.sleep(5200); // the listener ignores its first 5 s
        // The stillness countdown is set to 3 s just before the knock.
        secondsLeft(service.get(), "mandownTimerTask", 3);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 75}).build());
        idle();
        // Setting 60 back returns what the countdown had after the knock; above 50 means it
        // restarted rather than running on from 3.
        assertTrue(secondsLeft(service.get(), "mandownTimerTask", 60) > 50);
    }

    @Test
    public void theEndedTimerServiceStopsListeningToTheAccelerometer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        storedLogin();
        // The service is started straight from newTimerService, with no screen open.
        service(MeetingTimerService_.class, MeetingTimerService.newTimerService(app, 0, 30, false)).startCommand(0, 1);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        endAll();
        // endAll ended the service, and with it the accelerometer listener must be gone.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void manDownStillnessRaisesTheMeetingAlarm() throws Exception {
        ActionActivity_ main = login();
        startMeeting(main, 30, true);
        ServiceController<MeetingTimerService_> service = runService();
        // With 2 seconds left and no sensor events, the stillness countdown runs out and raises
        // the man-down alarm.
        secondsLeft(service.get(), "mandownTimerTask", 2);
        waitForAlertScreen();
        assertTrue(Session.MANDOWN_FLAG);
    }
}
