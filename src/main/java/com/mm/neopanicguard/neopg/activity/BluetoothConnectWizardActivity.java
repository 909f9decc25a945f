/*
 * Guides the user through connecting a BLE panic button and naming it, then saves the device.
 * onCreate binds the BLE service. onResume registers the GATT broadcast receiver, asks to enable
 * Bluetooth and starts a ten-second scan that fills a shared device adapter. Next opens a list
 * dialog over that adapter. Choosing a device connects through the service and shows progress
 * until the model and serial broadcasts have both arrived. Confirm opens the naming dialog, then a
 * warning dialog whose accept stores the device as JSON in SharedPreferences, hands it to the
 * service and opens the settings screen. The header step, content step, selected device and read
 * flags are kept across recreation.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothDevicesListDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothWarningDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NameYourButtonDialog;
import com.mm.neopanicguard.neopg.util.L;
import com.solrenex.vsnconnect.adapter.ScannedDevice;
import com.solrenex.vsnconnect.adapter.ScannedDeviceAdapter;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * Contain wizard that guide user step-by-step to connect ble panic button and set display name.
 */
@EActivity(R.layout.activity_blue_tooth_connect_wizard)
public class BluetoothConnectWizardActivity extends FragmentActivity implements BluetoothDevicesListDialog.BluetoothDialogCallback,
        BluetoothWarningDialog.BluetoothWarningCallback, NameYourButtonDialog.OnUpdateNameListener {

    // AndroidAnnotations' HasViews needs the plain View form of the platform's generic findViewById
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }


    /**
     * Matched in onActivityResult to tell the enable-Bluetooth prompt apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan window in milliseconds; scanLeDevice posts the stop call after this delay.
     */
    private static final long SCAN_PERIOD = 10000;

    @ViewById(R.id.header_btn_1)
    Button headerBtnOne;

    @ViewById(R.id.header_btn_2)
    Button headerBtnTwo;

    @ViewById(R.id.header_btn_3)
    Button headerBtnThree;

    @ViewById(R.id.btn_next)
    Button nextBtn;

    @ViewById(R.id.btn_confirm)
    Button confirmBtn;

    @ViewById(R.id.btn_back)
    Button backBtn;

    @ViewById(R.id.container_state_0_1)
    RelativeLayout mFirstStateRl;

    @ViewById(R.id.container_state_2)
    RelativeLayout mSecondStateRl;
    /**
     * hold current state
     */
    @InstanceState
    int headerBtnState = 0;

    /**
     * hold current state
     */
    @InstanceState
    int contentState = 0;

    @ViewById(R.id.activity_bluetooth_wizard_back)
    TextView mBackBtn;

    /**
     * Null until a device is chosen. The GATT receiver, onAccept and the disconnect check all use
     * it.
     */
    @InstanceState
    ScannedDevice mSelectedDevice;

    /**
     * Together with isSerialReaded, this flag hides the progress view only once both values for
     * the current device have arrived.
     */
    @InstanceState
    boolean isModelReaded = false;

    @InstanceState
    boolean isSerialReaded = false;

    @ViewById(R.id.progress)
    FrameLayout mProgressView;

    @ViewById(R.id.red_signal)
    ImageView redSignal;

    private BluetoothAdapter mBluetoothAdapter;
    private ScannedDeviceAdapter mScannedDeviceAdapter;
    private Handler mHandler;

    /**
     * Set only in onAccept; while false, leaving the wizard (not rotating it) disconnects the
     * selected device.
     */
    boolean mIsConnectionWorkflowFinished;

    @AfterViews
    void initStartState() {

        // Reapplies the saved step after recreation; restoring step 1 also shows the second
        // container again.
        setBtnState(headerBtnState);
        setGlobalState(contentState);

        // use this to check if ble is supported
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // init objects
        mScannedDeviceAdapter = new ScannedDeviceAdapter(this, R.layout.listitem_device, new ArrayList<ScannedDevice>());
        // Created on the UI thread, so the delayed scan stop runs there.
        mHandler =  new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // check whether the device has Bluetooth at all
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Click(R.id.btn_next)
    void onNextBtnPress() {
        // A new attempt is unfinished until onAccept runs, so leaving from here disconnects any
        // chosen device.
        mIsConnectionWorkflowFinished = false;
        setBtnState(1);
        showDevicesList();
    }

    @Override
    public void onBackPressed() {
        // Disconnects an unaccepted device before the activity closes.
        checkAndDisconnectIfNeeded();
        super.onBackPressed();
    }

    @Click(R.id.btn_confirm)
    void onConfirmPress() {
        NameYourButtonDialog nameYourButtonDialog = new NameYourButtonDialog();
        nameYourButtonDialog.show(getSupportFragmentManager(), "NAME_YOUR_BUTTON_DIALOG");
    }

    @Click(R.id.activity_bluetooth_wizard_back)
    void onBackClick() {
        onBackPressed();
    }

    @Click(R.id.btn_back)
    void onBackPress() {
        // Times the state reset and logs the elapsed milliseconds.
        long start = System.currentTimeMillis();

        setGlobalState(0);
        setBtnState(0);

        L.e("------ end :: " + (System.currentTimeMillis() - start));
    }

    /**
     * Step 0 shows the first container; any other value shows the second and calls startRedBlink.
     * contentState is recorded so it survives recreation.
     */
    private void setGlobalState(int state) {
        contentState = state;

        if (state == 0) {
            mFirstStateRl.setVisibility(View.VISIBLE);
            mSecondStateRl.setVisibility(View.GONE);
        } else {

            mFirstStateRl.setVisibility(View.GONE);
            mSecondStateRl.setVisibility(View.VISIBLE);
            startRedBlink();
        }
    }

    /**
     * Exactly one header button is enabled for states 0 to 2. For example, state 1 enables only
     * the second button; other values disable all three.
     */
    private void setBtnState(int state) {
        headerBtnState = state;

        headerBtnOne.setEnabled(state == 0);
        headerBtnTwo.setEnabled(state == 1);
        headerBtnThree.setEnabled(state == 2);
    }

    // BLE

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        // Other results pass to the superclass so fragments still receive theirs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        // The list update is posted to the UI thread, where adapter changes and
                        // notifyDataSetChanged belong.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mScannedDeviceAdapter.update(device, rssi, scanRecord);
                                mScannedDeviceAdapter.notifyDataSetChanged();
                            }
                        });
                }
            };

    /**
     * Set only while bound; onDestroy nulls it after unbinding.
     */
    private BluetoothLeService mBluetoothLeService;
    private boolean isBLEServiceConnected = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works because the service returns its LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize Bluetooth, the wizard closes.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            isBLEServiceConnected = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            isBLEServiceConnected = false;
        }
    };

    private void showDevicesList() {
        // The dialog shares the scan adapter, so devices found during the scan appear live in its
        // list.
        BluetoothDevicesListDialog bluetoothDevicesListDialog = BluetoothDevicesListDialog.newInstance(mScannedDeviceAdapter);
        // Not cancelable, so it closes only through onDeviceSelected or onDismissBluetoothDialog.
        // It is retained across rotation.
        bluetoothDevicesListDialog.setCancelable(false);
        bluetoothDevicesListDialog.setRetainInstance(true);
        bluetoothDevicesListDialog.show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onDeviceSelected(ScannedDevice device) {
        mSelectedDevice = device;
        // Assumes the service is already bound. The return value is only logged; progress depends
        // on the broadcasts the receiver handles.
        boolean isConnected = mBluetoothLeService.connect(mSelectedDevice.getDeviceMac());

        L.e("---- isConnected :: " + isConnected);

        mIsConnectionWorkflowFinished = false;
        // Stays visible until both model and serial of this device have been read.
        isModelReaded = false;
        isSerialReaded = false;
        mProgressView.setVisibility(View.VISIBLE); // show progress bar
        setGlobalState(1);
        setBtnState(2);
    }

    @Override
    public void onDismissBluetoothDialog() {
        // Closing the list without a choice returns the header to the first step.
        setBtnState(0);
    }

    @Override
    public void onAccept() {
        Intent intent = new Intent(BluetoothConnectWizardActivity.this, BluetoothSettingsActivity_.class);

        // The preferences file and key name where the paired device is stored as JSON.
        final SharedPreferences prefs = getSharedPreferences(
                "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();

        // Gson serializes the selected device with the model, serial and display name set earlier
        // in the workflow.
        String deviceJson = gson.toJson(mSelectedDevice);
        // apply writes to disk asynchronously, so the activity can finish without waiting.
        editor.putString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", deviceJson).apply();

        startActivity(intent);
        mBluetoothLeService.setPairedDevice(mSelectedDevice);
        // Marks the workflow finished so onDestroy keeps the connection open.
        mIsConnectionWorkflowFinished = true;
        finish();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Once connected, device info is requested. The model and serial then arrive as
            // separate broadcasts in either order.
            if ("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED".equals(action)) {
                mBluetoothLeService.getDeviceInfo(mSelectedDevice.getDeviceMac());
            } else if ("com.solrenex.vsnconnect.ACTION_DATA_DEVICE_MODEL".equals(action)) {
                Bundle info = intent.getExtras();
                String model = info.getString("com.solrenex.vsnconnect.EXTRA_DATA");
                mSelectedDevice.setDeviceModel(model);
                isModelReaded = true;
            } else if ("com.solrenex.vsnconnect.ACTION_DATA_DEVICE_SERIAL".equals(action)) {
                Bundle info = intent.getExtras();
                String serial = info.getString("com.solrenex.vsnconnect.EXTRA_DATA");
                mSelectedDevice.setDeviceSerialNumber(serial);
                isSerialReaded = true;
            }
            // Example: if the serial arrives first and the model second, the progress view hides
            // when the model arrives.
            if (isSerialReaded && isModelReaded) {
                mProgressView.setVisibility(View.GONE); // after both fields was read close progress bar
            }
        }
    };

    private void startRedBlink() {
        redSignal.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onUpdateName(String newName) {
        // The name is kept only on the in-memory device until the warning dialog's accept reaches
        // onAccept, which persists it.
        mSelectedDevice.setDisplayName(newName);
        BluetoothWarningDialog bluetoothWarningDialog = new BluetoothWarningDialog();
        bluetoothWarningDialog.show(getSupportFragmentManager(), "WARNING_DIALOG_TAG");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Bound here and unbound in onDestroy. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so GATT broadcasts sent while paused
        // are not received.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // The scan starts even while the enable prompt is open; cancelling that prompt finishes
        // the activity through onActivityResult.
        scanLeDevice(true);
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        // Stopping here ends any scan still running when the screen leaves the foreground.
        scanLeDevice(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation recreates the wizard, which goes on with the same device.
        if (!isChangingConfigurations()) {
            checkAndDisconnectIfNeeded();
        }
        // The service is unbound on every destroy, rotation included; onCreate rebinds it.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    private void checkAndDisconnectIfNeeded() {
        // Only a chosen device that never reached onAccept is disconnected.
        if (!mIsConnectionWorkflowFinished && mSelectedDevice != null) {
            mBluetoothLeService.disconnect(mBluetoothLeService.getGatt(mSelectedDevice.getDeviceMac()), true);
        }
    }

    /**
     * The three actions match the branches of mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_DATA_DEVICE_MODEL");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_DATA_DEVICE_SERIAL");
        return intentFilter;
    }
}
