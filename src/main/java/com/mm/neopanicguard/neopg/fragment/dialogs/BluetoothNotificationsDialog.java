/*
 * Lets the user turn notification vibration and sound on or off. Each flag is stored as a boolean
 * in a private SharedPreferences file, and the file name and keys are public constants so other
 * code can read the same settings. onCreateView seeds both checkboxes from the stored values, and
 * each click writes the new checked state back with apply().
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.annotations.EFragment;

/**
 * Bluetooth notification controls
 */
@EFragment
public class BluetoothNotificationsDialog extends DialogFragment
{
	/**
	 * Name of the preferences file that holds both flags below.
	 */
	public static final String NOTIFICATION_SETTINGS_PREFS = "com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SETTINGS_PREFS";
	public static final String NOTIFICATION_VIBRO_EXTRA = "com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_VIBRO_EXTRA";
	public static final String NOTIFICATION_SOUND_EXTRA = "com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SOUND_EXTRA";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bluetooth_notifications, container, false);

		final CheckBox vibrate = (CheckBox) v.findViewById(R.id.vibrate_cb);
		final CheckBox sound = (CheckBox) v.findViewById(R.id.sound_cb);

		// A missing key reads as false, so both boxes start unchecked until the user first changes
		// them.
		vibrate.setChecked(getActivity().getSharedPreferences(NOTIFICATION_SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_VIBRO_EXTRA, false));
		sound.setChecked(getActivity().getSharedPreferences(NOTIFICATION_SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_SOUND_EXTRA, false));

		vibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The click arrives after the checkbox has toggled, so isChecked() already holds
				// the new state. apply() commits in memory at once and writes to disk in the
				// background.
				getActivity().getSharedPreferences(NOTIFICATION_SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(NOTIFICATION_VIBRO_EXTRA, vibrate.isChecked()).apply();
			}
		});
		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getActivity().getSharedPreferences(NOTIFICATION_SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(NOTIFICATION_SOUND_EXTRA, sound.isChecked()).apply();
			}
		});

		return v;
	}
}
