/*
 * Yes/No dialog whose mode comes from the arguments and is passed back unchanged with the answer
 * through the host's onUserAnswer.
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
 * Asks "Are you safe now?". The answer goes to the host activity together with the mode it was
 * shown with, so the host knows which question was answered.
 */
public class NewAreYouSafeNowDialog extends DialogFragment {

    private static final String MODE = "mode";

    OnUserAnswerListener onUserAnswerListener;

    public static DialogFragment newInstance(int mode) {
        DialogFragment frag = new NewAreYouSafeNowDialog();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast: a host that does not implement OnUserAnswerListener fails here with a
        // ClassCastException.
        onUserAnswerListener = (OnUserAnswerListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, so the same mode survives recreation; without the argument
        // getInt returns 0.
        final int mode = getArguments().getInt(MODE);
        // Not cancelable, so back and outside taps cannot close it. Only Yes or No closes it, and
        // each sends an answer with the mode.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_safe_now)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUserAnswerListener.onUserAnswer(true, mode);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUserAnswerListener.onUserAnswer(false, mode);
                    }
                })
                .create();
    }

    public interface OnUserAnswerListener {
        void onUserAnswer(boolean safe, int mode);
    }
}
