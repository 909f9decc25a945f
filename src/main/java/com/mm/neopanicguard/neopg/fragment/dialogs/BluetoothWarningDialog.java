/*
 * Shows a warning with a red-tinted icon and a single accept button. The host activity must
 * implement the nested callback, and onAttach checks this. Tapping accept calls the callback and
 * then dismisses the dialog.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mm.neopanicguard.neopg.R;

public class BluetoothWarningDialog extends DialogFragment
{
	private BluetoothWarningCallback mCallBack;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Fails at attach time so the later click handler never meets a null callback.
		if(!(activity instanceof BluetoothWarningCallback))
		{
			throw new RuntimeException(activity.getClass().getSimpleName() + " must implement BluetoothWarningCallback");
		}
		else
		{
			mCallBack = (BluetoothWarningCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the plain platform theme with no title bar instead of a dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bluetooth_warning, container, false);

		ImageView warningIc = (ImageView) v.findViewById(R.id.warning_ic);
		// SRC_IN keeps the icon's shape and replaces its colours with arrow_red.
		warningIc.getDrawable().setColorFilter(getResources().getColor(R.color.arrow_red), PorterDuff.Mode.SRC_IN);

		v.findViewById(R.id.warning_accept_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The callback runs before dismiss, while the fragment is still attached.
				mCallBack.onAccept();
				dismiss();
			}
		});

		return v;
	}



	public interface BluetoothWarningCallback
	{
		void onAccept();
	}
}
