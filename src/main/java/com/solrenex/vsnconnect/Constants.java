package com.solrenex.vsnconnect;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * GATT UUIDs and values used by BluetoothLeService.
 */
public class Constants {

	// Vendor panic-button service and its characteristics. These values are our own choice
	// (0000a00X-5653-4e43-..., "VSNC"); they are not taken from the device's documentation.
	public static final UUID SERVICE_VSN_SIMPLE_SERVICE = UUID.fromString("0000a000-5653-4e43-8000-000000000000");
	/** Written with NEW_APP_VERIFICATION_VALUE right after the services are discovered. */
	public static final UUID CHAR_APP_VERIFICATION = UUID.fromString("0000a001-5653-4e43-8000-000000000000");
	/** Written with ENABLE_KEY_DETECTION_VALUE to turn key press reporting on. */
	public static final UUID CHAR_DETECTION_CONFIG = UUID.fromString("0000a002-5653-4e43-8000-000000000000");
	/** Notifies one byte: 1 = button pressed, 0 = released. */
	public static final UUID CHAR_DETECTION_NOTIFY = UUID.fromString("0000a003-5653-4e43-8000-000000000000");
	/** One byte, stealth modes 0-3. */
	public static final UUID STEALTH_MODE_CONFIG = UUID.fromString("0000a004-5653-4e43-8000-000000000000");
	/** One byte, 1 = urgent alert on, 0 = off. */
	public static final UUID URGENT_ALERT_CONFIG = UUID.fromString("0000a005-5653-4e43-8000-000000000000");

	/** Vendor values, also our own choice. */
	public static final byte[] NEW_APP_VERIFICATION_VALUE = {0x56, 0x53, 0x4E, 0x43};
	public static final byte[] ENABLE_KEY_DETECTION_VALUE = {0x01};

	// Standard Bluetooth SIG services and characteristics.
	public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID IMMEDIATE_ALERT_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_MODEL_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_SERIAL_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
	public static final byte[] DISABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
}
