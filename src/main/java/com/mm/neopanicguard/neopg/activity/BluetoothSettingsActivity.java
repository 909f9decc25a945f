/*
 * Shows the settings screen for one Bluetooth LE panic button, whose record is read from shared
 * preferences as JSON at creation. onCreate binds to BluetoothLeService, and the binding completes
 * later in mServiceConnection. Service calls are guarded by isBLEServiceConnected, which that
 * callback sets. Between onResume and onPause a receiver turns GATT connect, disconnect and
 * battery broadcasts into UI updates through initConnectionState. Unpairing clears the stored
 * record and sets mDevice to null, after which the pair button opens the connection wizard.
 */
package com.mm.neopanicguard.neopg.activity;

import android.view.View;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothInfoDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothNotificationsDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.FindPanicButtonDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NameYourButtonDialog;
import com.solrenex.vsnconnect.adapter.ScannedDevice;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_blue_tooth_settings)
public class BluetoothSettingsActivity extends FragmentActivity implements NameYourButtonDialog.OnUpdateNameListener, FindPanicButtonDialog.FindPanicButtonCallBack {

    // AndroidAnnotations' HasViews needs the plain View form of the platform's generic findViewById
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Key under which the paired device's JSON is stored inside the PAIRED_DEVICE_PREF preferences
     * file.
     */
    public static final String PAIRED_DEVICE_EXTRA = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA";
    public static final String PAIRED_DEVICE_PREF = "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF";
    /**
     * Request code that onActivityResult treats specially when its result is a cancel.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private final String TAG = this.getClass().getSimpleName();
    @ViewById(R.id.notification_setting_btn)
    Button mNotificationSettingBtn;
    @ViewById(R.id.how_it_works_btn)
    Button mHowItWorksBtn;
    @ViewById(R.id.unpair_btn)
    Button mUnpairBtn;
    @ViewById(R.id.device_connection_state_txt)
    TextView mConnectionState;
    @ViewById(R.id.header_bg)
    LinearLayout mHeaderLL;
    @ViewById(R.id.find_panic_btn)
    Button mFindPanicBtn;
    @ViewById(R.id.rename_btn)
    Button mRenameBtn;
    @ViewById(R.id.product_info_btn)
    Button mProductInfoBtn;
    @ViewById(R.id.wearable_icon)
    ImageView mWearableIcon;
    @ViewById(R.id.device_name_txt)
    TextView mDeviceNameTxt;
    @ViewById(R.id.activity_bluetooth_settings_back)
    TextView mBackBtn;
    /**
     * Null when no device is stored or after unpair, and several handlers branch on that.
     */
    ScannedDevice mDevice;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set only after the service initializes, and guards every service call in pair, unpair and
     * the find-alert methods.
     */
    private boolean isBLEServiceConnected = false;

    @Click(R.id.find_panic_btn)
    void onFindPanicBtnClick() {
        new FindPanicButtonDialog().show(getSupportFragmentManager(), "FindPanicButtonDialog");
        // The dialog reports its OK press through onFindButtonOkPress, which stops the alert
        // started here.
        startButtonFinding();
    }

    @Click(R.id.activity_bluetooth_settings_back)
    void onBackClick() {
        onBackPressed();
    }

    @Click(R.id.notification_setting_btn)
    void onNotificationSettingsClick() {
        new BluetoothNotificationsDialog().show(getSupportFragmentManager(), "BluetoothNotificationsDialog");
    }

    @Click(R.id.how_it_works_btn)
    void onHowWorksClick() {
        startActivity(new Intent(this, HowItWorksWebViewActivity_.class));
    }

    @Click(R.id.unpair_btn)
    void onUnpairClick() {
        // With no stored device this button acts as pair and hands over to the wizard instead of
        // disconnecting.
        if (mDevice == null) {
            startActivity(new Intent(this, BluetoothConnectWizardActivity_.class));
            BluetoothSettingsActivity.this.finish();
        } else {
            unpair();
        }
    }

    @Click(R.id.rename_btn)
    void onRenameBtnClick() {
        new NameYourButtonDialog().show(getSupportFragmentManager(), "NameYourButtonDialog");
    }

    @Click(R.id.product_info_btn)
    void onProductInfoClick() {
        BluetoothInfoDialog dialog = new BluetoothInfoDialog();
        Bundle b = new Bundle();
        b.putParcelable("device", mDevice);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "BluetoothInfoDialog");
    }


    @Override
    public void onFindButtonOkPress() {
        stopButtonFinding();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails the screen closes, leaving isBLEServiceConnected false.
            if (!mBluetoothLeService.initialize()) {
                BluetoothSettingsActivity.this.finish();
                return;
            }
            isBLEServiceConnected = true;
            // Only reads the current state here; an actual connect request is made in onResume or
            // pair.
            if (mDevice != null) {
                initConnectionState(BluetoothLeService.checkConnectionState(mDevice.getDeviceMac()));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            isBLEServiceConnected = false;
        }
    };


    /**
     * Updates button labels, icon and header colour for the given state. The rename, info and
     * notification buttons are only toggled when no device is stored; with a device they keep
     * their layout state.
     */
    void initConnectionState(boolean isConnected) {
        mFindPanicBtn.setEnabled(isConnected);
        if (mDevice == null) {
            mNotificationSettingBtn.setEnabled(isConnected);
            mRenameBtn.setEnabled(isConnected);
            mProductInfoBtn.setEnabled(isConnected);
        }
        if (isConnected) {
            mUnpairBtn.setText(R.string.bluetooth_unpair);
            mConnectionState.setText(R.string.bluetooth_сonnected_status);
            mWearableIcon.setImageResource(R.drawable.wearable_connected);
            mHeaderLL.setBackgroundColor(getResources().getColor(R.color.bluetooth_settings_header_connected));
        } else {
            mUnpairBtn.setText(R.string.pair_btn);
            mConnectionState.setText(R.string.bluetooth_disconnected_status);
            mWearableIcon.setImageResource(R.drawable.wearable_disconnected);
            mHeaderLL.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }
    }

    @AfterViews
    void initStartState() {
        // Runs after view injection, which happens after onCreate has already filled mDevice from
        // preferences.
        if (mDevice != null) {
            mDeviceNameTxt.setText(mDevice.getDisplayName());
        }
        // Starts in the disconnected look; the real state arrives from the service callback or a
        // GATT broadcast.
        initConnectionState(false);
    }

    @Override
    public void onUpdateName(String newName) {
        // Only the in-memory device and the label change here; the stored JSON is not rewritten.
        mDevice.setDisplayName(newName);
        mDeviceNameTxt.setText(newName);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous, so mBluetoothLeService is still null for the rest of onCreate
        // and the first onResume.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        initDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts only update the UI while the screen
        // is in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // On first launch the service is not bound yet, so this connect only runs on later
        // resumes.
        if (mBluetoothLeService != null && mDevice != null) {
            final boolean result = mBluetoothLeService.connect(mDevice.getDeviceMac());
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips both pair and the super call only for a cancelled enable request. For example,
        // request 1 with RESULT_CANCELED does nothing, while request 1 with RESULT_OK calls pair.
        if (requestCode != REQUEST_ENABLE_BT || resultCode != RESULT_CANCELED) {
            pair();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_DATA_BATTERY_LEVEL");
        return intentFilter;
    }

    /**
     * When nothing is stored the default empty string makes Gson return null, so mDevice stays
     * null.
     */
    private void initDeviceInfo() {
        String json = getSharedPreferences(PAIRED_DEVICE_PREF, MODE_PRIVATE)
                .getString(PAIRED_DEVICE_EXTRA, "");
        Gson gson = new Gson();
        mDevice = gson.fromJson(json, ScannedDevice.class);

    }

    private void pair() {
        if (mDevice != null) {
            // With a device but no bound service the request is dropped silently.
            if (isBLEServiceConnected) {
                mBluetoothLeService.connect(mDevice.getDeviceMac());
            }
        } else {
            startActivity(new Intent(this, BluetoothConnectWizardActivity_.class));
        }

    }

    /**
     * Requires mDevice to be non-null, which onUnpairClick checks. It disconnects, then clears
     * both memory and preferences so the next launch also starts unpaired.
     */
    private void unpair() {
        if (isBLEServiceConnected) {
            mBluetoothLeService.disconnect(mBluetoothLeService.getGatt(mDevice.getDeviceMac()), true);
            BluetoothLeService.notifyDisconnection(this);
            mDevice = null;
            getSharedPreferences(PAIRED_DEVICE_PREF, MODE_PRIVATE).edit()
                    .remove(PAIRED_DEVICE_EXTRA).apply();
            initConnectionState(false);
        }
    }

    private void checkBatteryLevel() {
        mBluetoothLeService.getBatteryLevel(mDevice.getDeviceMac());
    }

    /**
     * Both find methods dereference mDevice, so they assume a stored device.
     */
    private void startButtonFinding() {
        if (isBLEServiceConnected) {
            mBluetoothLeService.initFindAlert(true, mDevice.getDeviceMac());
        }
    }

    private void stopButtonFinding() {
        if (isBLEServiceConnected) {
            mBluetoothLeService.initFindAlert(false, mDevice.getDeviceMac());
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action strings match those registered in makeGattUpdateIntentFilter; any other
            // action is ignored.
            if ("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED".equals(action)) {
                initConnectionState(true);
            } else if ("com.solrenex.vsnconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
                initConnectionState(false);
                BluetoothLeService.notifyDisconnection(BluetoothSettingsActivity.this);
            } else if ("com.solrenex.vsnconnect.ACTION_DATA_BATTERY_LEVEL".equals(action)) {
                // Prefixing an empty string turns the extra, of whatever type, into text, so a
                // missing extra shows as null.
                Toast.makeText(BluetoothSettingsActivity.this, "" + intent.getExtras().get("com.solrenex.vsnconnect.EXTRA_DATA"), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
