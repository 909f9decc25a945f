/*
 * Drives the app's Bluetooth panic button flows under Robolectric: the pairing wizard, the LE
 * service's connect, alert, reconnect and logout handling, the settings screen and the home bar.
 * Each test creates a BluetoothLeService and registers its binder, so screens that bind get that
 * same instance. The tests then feed the button to running LE scans and answer the GATT link the
 * service opened with discoverable services and a connection callback. setUp clears the service's
 * static manager and GATT map before each test. The two @After methods end screens and services
 * and cut off the old service's handler and device, so its threads cannot reach the next test.
 * Order matters: startService comes before any screen or initialize, and buttonConnects waits
 * until the service has opened a link for MAC.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.receiver.StartAlertReceiver;
import com.solrenex.vsnconnect.Constants;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth panic button, stood in by Robolectric's adapter, scan and GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Address of the simulated button; it is the key for service.getGatt and must appear in the
     * stored pairing JSON.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Preference file and key that hold the paired button as one JSON string; storePairedButton
     * writes it, and tests read it to check pairing and unpairing.
     */
    static final String PREF = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF";
    static final String KEY = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA";
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice button;
    BluetoothLeService service;
    BluetoothGatt gatt;
    /**
     * Set by buttonConnects: notify carries the button's change events to the service, and
     * alertLevel receives the levels the service writes to make the button beep.
     */
    BluetoothGattCharacteristic notify, alertLevel;

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The LE feature flag and an enabled adapter are set before anything runs, so code that
        // checks either one goes on to scan and connect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        button = adapter.getRemoteDevice(MAC);
        shadowOf(button).setName("VSN Button");
        // static state of the service, left over from earlier tests in this JVM
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "bluetoothManager", null);
        // The map is static and looked up by MAC, which every test shares, so a link from an
        // earlier test would otherwise be found as already open.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(BluetoothLeService.class, "bluetoothGattMap").clear();
        // Every test starts from the TRACK app state, whatever a previous test left in Session.
        Session.appState = Storage.AppState.TRACK;
    }

    /** Creates the service the way the system does for bindService, so the screens bind to it. */
    void startService() {
        // The service is created through the test support's controller, not by the screens, so the
        // test holds the instance whose links and threads it inspects.
        service = service(BluetoothLeService.class, null).get();
        // From here on, any bindService for this component receives this instance's binder, so
        // screens and the test act on the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /**
     * Builds a characteristic with the given properties and no permissions, sets a string value
     * only when one is given (null leaves it empty), and adds it to s. It returns the
     * characteristic so callers can keep it, as buttonConnects does for notify and alertLevel.
     */
    BluetoothGattCharacteristic chr(BluetoothGattService s, UUID uuid, int props, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props, 0);
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    /** The button answers the GATT link the service opened: its services, then "connected". */
    void buttonConnects() throws Exception {
        // The lambda assigns the gatt field as it polls, so once the wait ends gatt holds the very
        // link the service created for MAC.
        waitFor(() -> (gatt = service.getGatt(MAC)) != null, 3000);
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE, r = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService vsn = new BluetoothGattService(Constants.SERVICE_VSN_SIMPLE_SERVICE, 0);
        chr(vsn, Constants.CHAR_APP_VERIFICATION, w, null);
        chr(vsn, Constants.CHAR_DETECTION_CONFIG, w, null);
        chr(vsn, Constants.URGENT_ALERT_CONFIG, w, null);
        chr(vsn, Constants.STEALTH_MODE_CONFIG, w, null);
        // The notify characteristic gets a CCCD descriptor; the service enables notifications by
        // writing ENABLE_NOTIFICATION_VALUE to it, which
        // storedButtonConnectsAndA3sPressStartsAnAlert waits for.
        notify = chr(vsn, Constants.CHAR_DETECTION_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG, 0));
        BluetoothGattService info = new BluetoothGattService(Constants.DEVICE_INFORMATION_SERVICE, 0);
        // Model and serial match the values in storePairedButton and the ones wizardPairsAButton
        // expects in the saved JSON.
        chr(info, Constants.DEVICE_MODEL_STRING, r, "PB-100");
        chr(info, Constants.DEVICE_SERIAL_STRING, r, "SN-4711");
        BluetoothGattService immediate = new BluetoothGattService(Constants.IMMEDIATE_ALERT_SERVICE, 0);
        alertLevel = chr(immediate, Constants.IMMEDIATE_ALERT_ALERT_LEVEL, w, null);
        shadowOf(gatt).addDiscoverableService(vsn);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(immediate);
        // Without this the shadow would refuse to turn on notifications for this characteristic,
        // and the CCCD write awaited in the alert test would not come.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Registers the button as connected with the manager shadow, so a query for connected GATT
        // devices reports it; tests call ShadowBluetoothManager.reset to undo this.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, button);
        // told through the callback, as the stack does; the shadow's own notifyConnection would make its
        // disconnect() call back at once, and the service's disconnect handling calls disconnect() again
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the work the callback posted to the main looper, so screens and service state are
        // updated before the caller asserts.
        idle();
    }

    /** The button is seen by every running LE scan. */
    void buttonAdvertises() {
        for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()) {
            // Signal strength -60 and an empty scan record; every callback registered at this
            // moment sees the button once, and a scan started later sees nothing.
            c.onLeScan(button, -60, new byte[0]);
        }
        idle();
    }

    void storePairedButton() {
        // commit writes synchronously, so the pairing is present before the service or a screen
        // reads it.
        app.getSharedPreferences(PREF, 0).edit().putString(KEY,
                "{\"deviceMac\":\"" + MAC + "\",\"displayName\":\"My button\",\"deviceModel\":\"PB-100\","
                        + "\"deviceSerialNumber\":\"SN-4711\"}").commit();
    }

    /** The service's threads outlive it and share its static state: leave them no way to act later. */
    @After
    public void silenceService() {
        // Tests that never call startService leave nothing to silence.
        if (service == null) return;
        // Handler.post and sendMessageDelayed both end in sendMessageAtTime, so returning false
        // here drops every message the service's timer thread posts after the test.
        ReflectionHelpers.setField(service, "mMainThreadHandler", new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(android.os.Message msg, long uptimeMillis) {
                return false; // drops what its timer thread posts
            }
        });
        ReflectionHelpers.setField(service, "device", null); // its keep-alive beep would reach the next test's button
    }

    boolean alertStarted() {
        // Looks only at explicit broadcasts sent to StartAlertReceiver; intents with no component
        // are skipped, and one matching intent anywhere in the recorded list is enough.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(StartAlertReceiver.class.getName())) return true;
        }
        return false;
    }

    String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    android.app.Dialog dialog(FragmentActivity a, String tag) {
        // idle first because a DialogFragment's show is committed later on the main looper; if no
        // fragment has the tag, the cast yields null and getDialog throws.
        idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void wizardPairsAButton() throws Exception {
        startService();
        BluetoothConnectWizardActivity_ wizard =
                screen(BluetoothConnectWizardActivity_.class, null).get();
        idle();
        buttonAdvertises();
        wizard.findViewById(R.id.btn_next).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The button advertised once, so the device list holds exactly one entry.
        assertEquals(1, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(0);
        buttonConnects();
        // The progress view hides only after the link is up and the info was read, so confirm is
        // not clicked before then.
        waitFor(() -> wizard.findViewById(R.id.progress).getVisibility() == android.view.View.GONE, 5000);
        wizard.findViewById(R.id.btn_confirm).performClick();
        idle();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Keyring");
        // The name dialog is followed by a warning dialog, and pairing is saved only after its
        // accept button.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DialogFragment warning = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("WARNING_DIALOG_TAG");
        warning.getDialog().findViewById(R.id.warning_accept_btn).performClick();
        idle();
        String json = app.getSharedPreferences(PREF, 0).getString(KEY, "");
        // The JSON is passed as the message, so a failure shows what was actually saved.
        assertTrue(json, json.contains(MAC) && json.contains("Keyring") && json.contains("PB-100") && json.contains("SN-4711"));
        assertEquals(BluetoothSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void wizardWaitsForTheInfoOfAButtonChosenAgain() throws Exception {
        startService();
        BluetoothConnectWizardActivity_ wizard = screen(BluetoothConnectWizardActivity_.class, null).get();
        idle();
        buttonAdvertises();
        View progress = wizard.findViewById(R.id.progress);
        // Two rounds: the second checks that a button chosen again still waits for its info,
        // instead of reusing what the first round read.
        for (int time = 0; time < 2; time++) {
            wizard.findViewById(R.id.btn_back).performClick();
            // Removes the connected device that the previous buttonConnects registered, so the
            // service sees no open link when the list is shown again.
            ShadowBluetoothManager.reset(); // no link yet, or the one dropped on going back
            wizard.findViewById(R.id.btn_next).performClick();
            idle();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
            buttonConnects();
            // Right after connecting, the progress view must still show; it hides only once model
            // and serial are read.
            assertEquals(View.VISIBLE, progress.getVisibility()); // model and serial are still to be read
            waitFor(() -> progress.getVisibility() == View.GONE, 5000);
        }
    }

    @Test
    public void wizardKeepsTheChosenButtonWhenTheScreenTurns() throws Exception {
        startService();
        ActivityController<BluetoothConnectWizardActivity_> c = screen(BluetoothConnectWizardActivity_.class, null);
        idle();
        buttonAdvertises();
        c.get().findViewById(R.id.btn_next).performClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The link opened by choosing the button, taken before the screen is recreated.
        BluetoothGatt link = service.getGatt(MAC);
        c.recreate();
        // Same object after recreation and not closed: the turning screen neither drops the link
        // nor opens a second one.
        assertSame(link, service.getGatt(MAC));
        assertFalse(shadowOf(link).isClosed());
    }

    @Test
    public void storedButtonConnectsAndA3sPressStartsAnAlert() throws Exception {
        storePairedButton();
        startService();
        // Without a screen, initialize is called here; it returns true and starts the scan for the
        // stored button.
        assertTrue(service.initialize()); // as each screen does once bound
        buttonAdvertises();
        buttonConnects();
        // verification key, stealth mode, key detection, then the CCCD: notifications on
        waitFor(() -> java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes()), 3000);
        // A one-byte value of 1 is delivered through the GATT callback, as a change from the
        // button would arrive.
        notify.setValue(new byte[]{1});
        long pressed = System.currentTimeMillis();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        waitFor(this::alertStarted, 5000);
        // The alert broadcast must not come before 3000 ms after the change; the 5000 ms wait
        // leaves room for that delay.
        assertTrue(System.currentTimeMillis() - pressed >= 3000);
    }

    @Test
    public void lostButtonVibratesAndIsScannedForAgainAndLogoutDisconnects() throws Exception {
        storePairedButton();
        // Vibration is turned on in the notification settings, so losing the link should vibrate.
        app.getSharedPreferences("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SETTINGS_PREFS", 0).edit()
                .putBoolean("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_VIBRO_EXTRA", true).commit();
        startService();
        service.initialize();
        buttonAdvertises();
        buttonConnects();
        // Once connected, the service has stopped scanning.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ShadowBluetoothManager.reset(); // the link drops
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // After the drop, the vibrator ran for 500 ms and a scan was restarted to find the button
        // again.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        buttonAdvertises();
        buttonConnects();
        // Logout reaches the service as a start command; it must close the link and remove it from
        // the map.
        service.onStartCommand(new Intent(BluetoothLeService.ACTION_LOGOUT), 0, 1);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getGatt(MAC));
    }

    @Test
    public void aDestroyedServiceEndsItsScanLinkAndThreadsAndTheNextOneRuns() throws Exception {
        storePairedButton();
        startService();
        service.initialize(); // scans for the stored button
        // The threads are read before ending, since afterwards the test can only join them.
        Thread panic = ReflectionHelpers.getField(service, "panicTimerThread");
        Thread beeper = ReflectionHelpers.getField(service, "connectedBeeperThread");
        endAll();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Each join waits at most 2000 ms, so a thread that does not end fails the next assert
        // instead of hanging the test.
        panic.join(2000);
        beeper.join(2000);
        assertFalse(panic.isAlive() || beeper.isAlive());
        startService(); // the next screen binds a new one
        Thread.sleep(600); // a pass of its timer thread
        // The new service's timer pass must not stop it, even though the previous service ended.
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.initialize();
        buttonAdvertises();
        buttonConnects();
        // Ending the service must close its link and clear the MAC from the map, as logout does.
        endAll();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getGatt(MAC));
    }

    @Test
    public void settingsFindRenameInfoNotificationsUnpairAndPairAgain() throws Exception {
        storePairedButton();
        startService();
        BluetoothSettingsActivity_ settings = screen(BluetoothSettingsActivity_.class, null).get();
        idle();
        // The bound settings screen makes the service scan, so the advertisement reaches a running
        // scan.
        buttonAdvertises(); // the bound service scans for the stored button
        buttonConnects();
        assertEquals(app.getString(R.string.bluetooth_\u0441onnected_status), text(settings, R.id.device_connection_state_txt));
        settings.findViewById(R.id.find_panic_btn).performClick();
        // A find press writes level 2 to the alert level; confirming the dialog writes level 0.
        waitFor(() -> alertLevel.getValue() != null && alertLevel.getValue()[0] == 2, 3000); // it beeps
        dialog(settings, "FindPanicButtonDialog").findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> alertLevel.getValue()[0] == 0, 3000);
        settings.findViewById(R.id.rename_btn).performClick();
        AlertDialog name = (AlertDialog) dialog(settings, "NameYourButtonDialog");
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Bag");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bag", text(settings, R.id.device_name_txt));
        settings.findViewById(R.id.product_info_btn).performClick();
        assertEquals("SN-4711", ((TextView) dialog(settings, "BluetoothInfoDialog").findViewById(R.id.serial_tv)).getText().toString());
        settings.findViewById(R.id.notification_setting_btn).performClick();
        dialog(settings, "BluetoothNotificationsDialog").findViewById(R.id.vibrate_cb).performClick();
        assertTrue(app.getSharedPreferences("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SETTINGS_PREFS", 0)
                .getBoolean("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_VIBRO_EXTRA", false));
        settings.findViewById(R.id.how_it_works_btn).performClick();
        assertEquals(HowItWorksWebViewActivity_.class.getName(), nextActivity().getComponent().getClassName());
        // The first unpair click removes the stored pairing, closes the link and turns the button
        // into pair; the second click opens the wizard.
        settings.findViewById(R.id.unpair_btn).performClick();
        assertFalse(app.getSharedPreferences(PREF, 0).contains(KEY));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(app.getString(R.string.pair_btn), text(settings, R.id.unpair_btn));
        settings.findViewById(R.id.unpair_btn).performClick();
        assertEquals(BluetoothConnectWizardActivity_.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void findDialogClosedWithBackStopsTheBeepOnce() throws Exception {
        storePairedButton();
        startService();
        BluetoothSettingsActivity_ settings = screen(BluetoothSettingsActivity_.class, null).get();
        idle();
        buttonAdvertises();
        buttonConnects();
        settings.findViewById(R.id.find_panic_btn).performClick();
        // Counting writes rather than reading the value shows how many times the level was
        // written.
        waitFor(() -> alertLevelWrites() == 1, 3000); // it beeps
        dialog(settings, "FindPanicButtonDialog").onBackPressed();
        waitFor(() -> alertLevelWrites() >= 2, 3000);
        Thread.sleep(500); // the queue writes one request each 100 ms
        // Exactly two writes, the beep and one stop: closing with back must not send the stop
        // twice.
        assertEquals(2, alertLevelWrites());
    }

    /** Writes to the button's alert level so far, as the service reports each one. */
    long alertLevelWrites() {
        // idle first so broadcasts still pending on the main looper are counted; only
        // ACTION_DATA_RESPONSE intents whose EXTRA_DATA is the alert level UUID string are
        // counted.
        idle();
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> BluetoothLeService.ACTION_DATA_RESPONSE.equals(i.getAction())
                && Constants.IMMEDIATE_ALERT_ALERT_LEVEL.toString().equals(i.getStringExtra(BluetoothLeService.EXTRA_DATA))).count();
    }

    @Test
    public void homeBarReconnectsShowsStateOpensSettingsAsksForBluetoothAndOpensWizard() throws Exception {
        // The TUTORIAL_MAIN_EXTRA flag is set before the main screen starts.
        app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true).commit();
        storePairedButton();
        // The main screen needs a logged-in session, so a login is made against the test server
        // and stored in Session first.
        startServer();
        Session.getInstance().setLoginResponse(
                new com.mm.neopanicguard.neopg.api.ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12"));
        startService();
        org.robolectric.android.controller.ActivityController<MainActivity_> c =
                screen(MainActivity_.class, null);
        MainActivity_ main = c.get();
        main.findViewById(R.id.btn_home).performClick();
        idle();
        buttonConnects(); // Home, once bound, connects to the stored button
        assertEquals(app.getString(R.string.connected), text(main, R.id.connection_state_txt));
        android.view.View bar = main.findViewById(R.id.home_bluetooth_bar);
        // The first click only widens the bar and starts no screen; the second opens the settings.
        bar.performClick(); // widens
        assertNull(nextActivity());
        bar.performClick();
        assertEquals(BluetoothSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        // A drop reported through the callback must change the bar's text to the lost status.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(app.getString(R.string.bluetooth_\u0441onnection_lost_status), text(main, R.id.connection_state_txt));
        // With the adapter off, a bar click asks the system to enable Bluetooth instead of opening
        // a screen.
        shadowOf(adapter).setEnabled(false);
        bar.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextActivity().getAction());
        app.getSharedPreferences(PREF, 0).edit().clear().commit();
        // The pairing is cleared and the screen paused and resumed, so it reads the empty
        // preferences again; the bar then opens the wizard.
        c.pause().resume();
        bar.performClick();
        assertEquals(BluetoothConnectWizardActivity_.class.getName(), nextActivity().getComponent().getClassName());
    }
}
