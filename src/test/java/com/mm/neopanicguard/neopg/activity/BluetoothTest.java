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
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.receiver.StartAlertReceiver;
import com.solrenex.vsnconnect.Constants;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final String PREF = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF";
    static final String KEY = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA";
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice button;
    BluetoothLeService service;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify, stealth, alertLevel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        button = adapter.getRemoteDevice(MAC);
        shadowOf(button).setName("VSN Button");
        // static state of the service, left over from earlier tests in this JVM
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "panicTimeStamp", -1L);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "bluetoothManager", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(BluetoothLeService.class, "bluetoothGattMap").clear();
        Session.appState = Storage.AppState.TRACK;
    }

    /** Creates the service the way the system does for bindService, so the screens bind to it. */
    void startService() {
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    BluetoothGattCharacteristic chr(BluetoothGattService s, UUID uuid, int props, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props, 0);
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    /** The button answers the GATT link the service opened: its services, then "connected". */
    void buttonConnects() throws Exception {
        waitFor(() -> (gatt = service.getGatt(MAC)) != null, 3000);
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE, r = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService vsn = new BluetoothGattService(Constants.SERVICE_VSN_SIMPLE_SERVICE, 0);
        chr(vsn, Constants.CHAR_APP_VERIFICATION, w, null);
        chr(vsn, Constants.CHAR_DETECTION_CONFIG, w, null);
        chr(vsn, Constants.URGENT_ALERT_CONFIG, w, null);
        stealth = chr(vsn, Constants.STEALTH_MODE_CONFIG, w, null);
        notify = chr(vsn, Constants.CHAR_DETECTION_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG, 0));
        BluetoothGattService info = new BluetoothGattService(Constants.DEVICE_INFORMATION_SERVICE, 0);
        chr(info, Constants.DEVICE_MODEL_STRING, r, "PB-100");
        chr(info, Constants.DEVICE_SERIAL_STRING, r, "SN-4711");
        BluetoothGattService immediate = new BluetoothGattService(Constants.IMMEDIATE_ALERT_SERVICE, 0);
        alertLevel = chr(immediate, Constants.IMMEDIATE_ALERT_ALERT_LEVEL, w, null);
        shadowOf(gatt).addDiscoverableService(vsn);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(immediate);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, button);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    /** The button is seen by every running LE scan. */
    void buttonAdvertises() {
        for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()) {
            c.onLeScan(button, -60, new byte[0]);
        }
        idle();
    }

    void storePairedButton() {
        app.getSharedPreferences(PREF, 0).edit().putString(KEY,
                "{\"deviceMac\":\"" + MAC + "\",\"displayName\":\"My button\",\"deviceModel\":\"PB-100\","
                        + "\"deviceSerialNumber\":\"SN-4711\"}").commit();
    }

    @Test
    public void wizardPairsAButton() throws Exception {
        startService();
        BluetoothConnectWizardActivity_ wizard =
                Robolectric.buildActivity(BluetoothConnectWizardActivity_.class).setup().get();
        idle();
        buttonAdvertises();
        wizard.findViewById(R.id.btn_next).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(0);
        buttonConnects();
        waitFor(() -> wizard.findViewById(R.id.progress).getVisibility() == android.view.View.GONE, 5000);
        wizard.findViewById(R.id.btn_confirm).performClick();
        idle();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name_edittext)).setText("Keyring");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DialogFragment warning = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("WARNING_DIALOG_TAG");
        warning.getDialog().findViewById(R.id.warning_accept_btn).performClick();
        idle();
        String json = app.getSharedPreferences(PREF, 0).getString(KEY, "");
        assertTrue(json, json.contains(MAC) && json.contains("Keyring") && json.contains("PB-100") && json.contains("SN-4711"));
        assertEquals(BluetoothSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
