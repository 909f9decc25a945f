/*
 * Renames a place through a dialog with one text field pre-filled with the place's current name.
 * The place is looked up once, when the dialog is built, from the id kept in the arguments. OK
 * hands the place and the new name to the host's onUpdateName and closes the dialog. Arguments
 * survive recreation, so the id is still available after a rotation.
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
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.PlaceFromXml;

/**
 * Renames a saved destination, found by its server id in Session.destinationListxml. The hosting
 * activity must implement OnUpdateNameListener.
 */
public class EditNameDialog extends DialogFragment {

    private static final String ID_ARG = "id";

    OnUpdateNameListener onUpdateNameListener;

    EditText newNameEditText;

    public static DialogFragment newInstance(String id) {
        EditNameDialog dialog = new EditNameDialog();
        Bundle args = new Bundle();
        args.putString(ID_ARG, id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked here so a host without OnUpdateNameListener fails at attach, with a message
        // naming its class.
        if (!(activity instanceof OnUpdateNameListener)) {
            throw new RuntimeException(activity.getClass().getSimpleName() + " must implement " + OnUpdateNameListener.class.getSimpleName());
        }
        onUpdateNameListener = (OnUpdateNameListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lookup can find nothing; a null place leaves the field empty and makes OK send
        // nothing.
        final PlaceFromXml place = Session.destinationListxml.getPlaceById(getArguments().getString(ID_ARG));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_point_name)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String name = newNameEditText.getText().toString();
                                // Nothing is sent for an empty name or a missing place, but the
                                // AlertDialog still closes after the click. A name of only spaces
                                // is not empty and is sent as typed.
                                if (place != null && !"".equalsIgnoreCase(name)) {
                                    onUpdateNameListener.onUpdateName(place, name);
                                    EditNameDialog.this.dismiss();
                                }
                            }
                        })
                .setView(initView(place))
                .create();
    }

    private View initView(PlaceFromXml place) {
        // Inflated with a null root because AlertDialog supplies the parent; the field is kept so
        // the OK listener can read it later.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_change_point_name, null);
        newNameEditText = (EditText) view.findViewById(R.id.name_edittext);
        if (place != null) {
            newNameEditText.setText(place.getName());
        }
        return view;
    }

    public interface OnUpdateNameListener {
        void onUpdateName(PlaceFromXml place, String newName);
    }
}
