/*
 * Collects a title and description for a piece of evidence in a non-cancelable dialog. It reports
 * either the entered text or a cancel to an EvidenceConfirmationDelegate. The button handlers are
 * replaced in onShow, after the buttons exist, so an empty title shows a toast and keeps the
 * dialog open. Both buttons hide the keyboard first, and each path calls the delegate before
 * dismissing.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

public class EvidenceDetailsFragment extends DialogFragment {

	/**
	 * Bound in onCreateDialog and read by the button handlers.
	 */
	EditText mTitle, mDescription;
	EvidenceConfirmationDelegate mDelegate;

	/**
	 * The delegate is held only in a field, not in the arguments. A copy restored by the system
	 * after recreation takes its screen as the delegate in onCreateDialog.
	 */
	public static DialogFragment newInstance(EvidenceConfirmationDelegate delegate) {
		EvidenceDetailsFragment fragment = new EvidenceDetailsFragment();
		fragment.mDelegate = delegate;
		return fragment;
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the field is empty, so the activity must implement the interface or
		// this cast throws.
		if (mDelegate == null)
			mDelegate = (EvidenceConfirmationDelegate) getActivity();
		View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_evidence_details, null);
		mTitle = (EditText) view.findViewById(R.id.title_edit_text);
		mDescription = (EditText) view.findViewById(R.id.title_edit_description);

		// The buttons get null listeners here. onShow replaces their click handlers, so pressing
		// them does not dismiss the dialog automatically.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getResources().getString(R.string.please_enter_details))
				.setPositiveButton(getResources().getString(R.string.ok), null)
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.setCancelable(false)
				.setView(view)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.hideKeyboard(mDescription);
						// Only the title is required, and a blank description is accepted. The
						// title is not trimmed, so a title of only spaces passes.
						if (mTitle.getText().toString().isEmpty()){
							Toast.makeText(EvidenceDetailsFragment.this.getActivity(), R.string.please_fill_title, Toast.LENGTH_SHORT).show();
						} else {
							mDelegate.onEvidenceConfirmed(mTitle.getText().toString(), mDescription.getText().toString());
							dismiss();
						}

					}
				});
				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.hideKeyboard(mDescription);
						mDelegate.onEvidenceCanceled();
						dismiss();
					}
				});
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;

	}
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}



	/**
	 * Both callbacks run before dismiss, while the dialog is still showing.
	 */
	public interface EvidenceConfirmationDelegate {
		void onEvidenceConfirmed(String title, String description);
		void onEvidenceCanceled();
	}
}
