package com.solrenex.vsnconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mm.neopanicguard.neopg.activity.BluetoothSettingsActivity_;

/**
 * Target of BluetoothLeService's foreground notification: opens the panic-button settings screen.
 */
public class DeviceControlActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, BluetoothSettingsActivity_.class));
		finish();
	}
}
