/*
 * Shows a scanned device's model, MAC address and serial number in a dialog. The device comes from
 * the "device" parcelable argument, which the caller must set before showing.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.solrenex.vsnconnect.adapter.ScannedDevice;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_bluetooth_info)
public class BluetoothInfoDialog extends DialogFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bluetooth_info, container, false);

		// getArguments() returns null when no Bundle was set, so a caller that skips setArguments
		// makes this line throw.
		ScannedDevice device = (ScannedDevice) getArguments().getParcelable("device");

		TextView mModelTxt = (TextView) v.findViewById(R.id.model_tv);
		TextView mAddressTxt = (TextView) v.findViewById(R.id.address_tv);
		TextView mSerialTv = (TextView) v.findViewById(R.id.serial_tv);

		// With no device in the arguments, the three text views keep whatever text the layout
		// gives them.
		if(device != null)
		{
			mModelTxt.setText(device.getDeviceModel());
			mAddressTxt.setText(device.getDeviceMac());
			mSerialTv.setText(device.getDeviceSerialNumber());
		}

		return v;
	}



}
