/*
 * Prompts for a new button name in an alert dialog and passes a non-empty name to the hosting
 * activity through OnUpdateNameListener. initView builds the content and keeps the EditText in a
 * field that the OK handler reads. onAttach rejects hosts that do not implement the listener.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;

public class NameYourButtonDialog extends DialogFragment {

    OnUpdateNameListener onUpdateNameListener;

    EditText newNameEditText;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws at attach and names the activity class, so the OK handler can rely on
        // onUpdateNameListener being set.
        if (!(activity instanceof OnUpdateNameListener)) {
            throw new RuntimeException(activity.getClass().getSimpleName() + " must implement " + OnUpdateNameListener.class.getSimpleName());
        }
        onUpdateNameListener = (OnUpdateNameListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_name_your_button)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String name = newNameEditText.getText().toString();
                                // Only the empty string is skipped; a name made of spaces is still
                                // reported. The text is read from the field again when it is
                                // passed on.
                                if (!"".equalsIgnoreCase(name)) {
                                    onUpdateNameListener.onUpdateName(newNameEditText.getText().toString());
                                    NameYourButtonDialog.this.dismiss();
                                }
                            }
                        })
                .setView(initView())

                .create();

    }

    private View initView() {
        // Inflated with the application context and no parent; initView runs inside
        // onCreateDialog, so newNameEditText is set before any click.
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_change_point_name, null);
        newNameEditText = (EditText) view.findViewById(R.id.name_edittext);
        newNameEditText.setHint(R.string.bluetooth_my_button_name);
        return view;
    }

    public interface OnUpdateNameListener {
        void onUpdateName(String name);
    }
}
