/*
 * Backs a ListView of scanned devices. update appends a device only when its MAC is not already
 * listed, and getView fills a row's name and address, reusing recycled row views.
 */
package com.solrenex.vsnconnect.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

import java.util.List;

/**
 * Scan results, one row per MAC. The row layout needs TextViews device_name and device_address.
 */
public class ScannedDeviceAdapter extends ArrayAdapter<ScannedDevice> {

	private final int resource;

	public ScannedDeviceAdapter(Context context, int resource, List<ScannedDevice> devices) {
		super(context, resource, devices);
		this.resource = resource;
	}

	/**
	 * Adds the device unless a row with the same MAC is already listed.
	 */
	public void update(BluetoothDevice device, int rssi, byte[] scanRecord) {
		for (int i = 0; i < getCount(); i++) {
			// MACs are compared ignoring case, so one address in upper and lower case gives a
			// single row.
			if (getItem(i).getDeviceMac().equalsIgnoreCase(device.getAddress())) {
				return;
			}
		}
		add(new ScannedDevice(device));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given; otherwise inflates the constructor's layout
		// without attaching it to the parent.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ScannedDevice item = getItem(position);
		// A null or empty name shows the unknown-device string instead.
		String name = item.getDisplayName();
		((TextView) view.findViewById(R.id.device_name)).setText(
				name == null || name.length() == 0 ? getContext().getString(R.string.unknown_device) : name);
		((TextView) view.findViewById(R.id.device_address)).setText(item.getDeviceMac());
		return view;
	}
}
