/*
 * Shows a pick-one dialog over the ScannedDeviceAdapter handed to newInstance. Tapping a row
 * passes that adapter item to the host's onDeviceSelected, and Cancel calls
 * onDismissBluetoothDialog. onAttach checks the host type, so a wrong host fails as soon as the
 * dialog attaches rather than at the first click.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;
import com.solrenex.vsnconnect.adapter.ScannedDevice;
import com.solrenex.vsnconnect.adapter.ScannedDeviceAdapter;

/**
 * Lists the scanned BLE devices; the list fills while the host keeps scanning. The hosting
 * activity must implement BluetoothDialogCallback.
 */
public class BluetoothDevicesListDialog extends DialogFragment {

    /**
     * Set only by newInstance and not restored from saved state.
     */
    private ScannedDeviceAdapter mAdapter;

    private BluetoothDialogCallback mCallBack;

    /**
     * The adapter is kept in a field, not in the arguments; the host retains this dialog.
     */
    public static BluetoothDevicesListDialog newInstance(ScannedDeviceAdapter adapter) {
        BluetoothDevicesListDialog dialog = new BluetoothDevicesListDialog();
        dialog.mAdapter = adapter;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The message names the host class, for example "FooActivity must implement
        // BluetoothDialogCallback".
        if (!(activity instanceof BluetoothDialogCallback)) {
            throw new RuntimeException(activity.getClass().getSimpleName() + " must implement BluetoothDialogCallback");
        }
        mCallBack = (BluetoothDialogCallback) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_select_device)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, so getItem(which) is the device
                        // shown in that row even while scanning keeps adding rows.
                        mCallBack.onDeviceSelected(mAdapter.getItem(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Cancel button calls this; no cancel listener is set, so closing
                        // the dialog with back or an outside tap does not notify the host.
                        mCallBack.onDismissBluetoothDialog();
                    }
                })
                .create();
    }

    public interface BluetoothDialogCallback {
        void onDeviceSelected(ScannedDevice device);

        void onDismissBluetoothDialog();
    }
}
