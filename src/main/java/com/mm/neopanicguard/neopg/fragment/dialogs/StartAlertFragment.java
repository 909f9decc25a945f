/*
 * Non-cancelable Yes/No dialog; Yes calls the host's startAlert with true and No calls it with
 * false.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;

/**
 * Asks whether to start an alert, after the user said they are not safe. The host activity gets
 * the answer.
 */
public class StartAlertFragment extends DialogFragment {

    OnUserAnswer onUserAnswer;

    public static DialogFragment newInstance() {
        return new StartAlertFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast: a host without OnUserAnswer throws a ClassCastException when the dialog
        // attaches.
        onUserAnswer = (OnUserAnswer) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps are ignored, so the dialog stays until the user answers.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.start_alert_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUserAnswer.startAlert(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUserAnswer.startAlert(false);
                    }
                })
                .create();
    }

    public interface OnUserAnswer {
        void startAlert(boolean startAlert);
    }
}
