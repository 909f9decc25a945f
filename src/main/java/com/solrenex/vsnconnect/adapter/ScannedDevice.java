/*
 * Holds a scanned BLE device's MAC, name, model and serial number. The public constructor copies
 * the MAC and name from a live BluetoothDevice, while model and serial are filled in later through
 * the setters. The Parcel constructor and writeToParcel move the four strings in one fixed order,
 * and getDevice lazily turns the MAC back into a BluetoothDevice when the live object is absent.
 */
package com.solrenex.vsnconnect.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLE device seen by a scan, later the paired panic button. It is stored as Gson JSON, so the
 * BluetoothDevice is transient and rebuilt from the MAC.
 */
public class ScannedDevice implements Parcelable {

	private String deviceMac;
	private String displayName;
	private String deviceModel;
	private String deviceSerialNumber;
	/**
	 * transient, so serialization leaves it out, and the Parcel does not carry it either; after
	 * either round trip it is null until getDevice rebuilds it.
	 */
	private transient BluetoothDevice device;

	public ScannedDevice(BluetoothDevice device) {
		this.device = device;
		this.deviceMac = device.getAddress();
		this.displayName = device.getName();
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them.
	 */
	private ScannedDevice(Parcel in) {
		deviceMac = in.readString();
		displayName = in.readString();
		deviceModel = in.readString();
		deviceSerialNumber = in.readString();
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	/** Null when there is no Bluetooth adapter. */
	public BluetoothDevice getDevice() {
		// The rebuilt device is cached, so the adapter is asked only on the first call; with a
		// null MAC the method returns null.
		if (device == null && deviceMac != null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				device = adapter.getRemoteDevice(deviceMac);
			}
		}
		return device;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceMac);
		dest.writeString(displayName);
		dest.writeString(deviceModel);
		dest.writeString(deviceSerialNumber);
	}

	public static final Creator<ScannedDevice> CREATOR = new Creator<ScannedDevice>() {
		@Override
		public ScannedDevice createFromParcel(Parcel in) {
			return new ScannedDevice(in);
		}

		@Override
		public ScannedDevice[] newArray(int size) {
			return new ScannedDevice[size];
		}
	};
}
