package com.solrenex.vsnconnect.executor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One queued GATT request: 1 = read characteristic, 2 = write characteristic, 3 = write descriptor.
 * The value set by the caller is kept here, so a later write to the same characteristic cannot
 * change it before this request runs.
 */
public class ReadWriteCharacteristic {

	final int requestType;
	final BluetoothGatt gatt;
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGattDescriptor descriptor;
	final byte[] value;

	public ReadWriteCharacteristic(int requestType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		this.requestType = requestType;
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.descriptor = null;
		this.value = characteristic.getValue();
	}

	public ReadWriteCharacteristic(int requestType, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
		this.requestType = requestType;
		this.gatt = gatt;
		this.characteristic = null;
		this.descriptor = descriptor;
		this.value = descriptor.getValue();
	}
}
