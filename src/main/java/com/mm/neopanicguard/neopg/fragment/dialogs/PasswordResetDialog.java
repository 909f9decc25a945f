/*
 * Asks for an e-mail in an EditText built in code, with no layout. OK trims the text and passes it
 * to the host's resetPassword if anything is left; Cancel only closes the dialog.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;

/**
 * Asks for the e-mail of the account and hands it to the host, which sends the reset request and
 * shows its result.
 */
public class PasswordResetDialog extends DialogFragment {

    OnResetPassword onResetPassword;

    public static DialogFragment newInstance() {
        return new PasswordResetDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast: a host without OnResetPassword throws a ClassCastException on attach.
        onResetPassword = (OnResetPassword) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emailEdit = new EditText(getActivity());
        emailEdit.setHint(R.string.reset_password_email_hint);
        // The e-mail input type only changes the keyboard; the text itself is never checked for
        // e-mail form.
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password_title)
                .setView(emailEdit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming drops surrounding spaces, so a field of only spaces sends
                        // nothing; the dialog closes after OK either way.
                        String email = emailEdit.getText().toString().trim();
                        if (!email.isEmpty())
                            onResetPassword.resetPassword(email);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface OnResetPassword {
        void resetPassword(String email);
    }
}
