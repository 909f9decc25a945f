/*
 * Asks for a free-text journey note in a dialog and hands the text to the hosting activity through
 * OnNotesSet when the user confirms starting the journey. Cancel closes the dialog without
 * notifying the activity. The REST client and its error handler are injected by the generated
 * JourneyNotesFragment_ subclass, which newInstance creates. They are wired together once
 * injection finishes.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.rest.RestService;

@EFragment
public class JourneyNotesFragment extends DialogFragment {

    private static final String TAG = JourneyNotesFragment.class
            .getSimpleName();
    @Bean
    ServerApiErrorHandler myErrorHandler;
    @RestService
    ServerApiAction apiAction;
    EditText notesEditText;
    private OnNotesSet mListener;

    /**
     * Runs after the generated subclass injects myErrorHandler and apiAction, so REST errors from
     * apiAction go to myErrorHandler.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    public static DialogFragment newInstance() {
        return new JourneyNotesFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement OnNotesSet, the cast failure is logged under TAG and
        // mListener stays null. Attaching does not fail.
        try {
            mListener = (OnNotesSet) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "casting", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is handed to the builder below; notesEditText is kept in a field so that the
        // confirm click can read it later.
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_journey_notes, null);
        notesEditText = (EditText) view.findViewById(R.id.editText);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_journey)
                .setMessage(getResources().getString(R.string.journey_note_title))
                .setPositiveButton(getResources().getString(R.string.confirm_start_journey),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The text is passed as typed, so an empty note is still reported.
                                mListener.onNoteTextSet(notesEditText.getText().toString());
                                dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                            }
                        })
                .setCancelable(false)
                .setView(view)
                .create();
        // Touches outside the dialog do not close it. The note reaches the listener only through
        // the confirm button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


        return dialog;
    }

    public interface OnNotesSet {
        void onNoteTextSet(String note);
    }
}
