/*
 * Collects the meeting notes as a required step before a meeting starts. Hour, minute and man-down
 * arrive as fragment arguments, which @FragmentArg copies into fields. On view creation the soft
 * keyboard opens for the notes field. Either the start button or Enter then passes all four values
 * to the host activity's OnMeetingStart; notes that are empty after trimming show an error dialog
 * instead, and a flag stops a second start from being sent.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_meeting_note)
public class MeetingNoteFragment extends Fragment {

    private final static String MANDOWN = "MANDOWN_PARAM";
    private final static String HOUR_PARAM = "HOUR_PARAM";
    private final static String MINUTE_PARAM = "MINUTE_PARAM";

    @ViewById(R.id.notes_edit_text)
    EditText notesEditText;

    @FragmentArg(HOUR_PARAM)
    int hour;

    @FragmentArg(MINUTE_PARAM)
    int min;

    @FragmentArg(MANDOWN)
    boolean mandown;

    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private OnMeetingStart meetingStart;
    /**
     * Set on the first accepted start, so the callback is sent at most once per instance.
     */
    boolean meetingStartclicked = false;

    @Click(R.id.start_meeting_btn)
    void startMeeting() {
        String notes = notesEditText.getText().toString().trim();
        // Example: "  " trims to "" and, with the flag false, shows the error; "Site visit" sets
        // the flag and calls back. After that, any click, even with empty notes, enters this
        // branch and does nothing.
        if (!notes.equals("") || meetingStartclicked) {
            if (!meetingStartclicked) {
                meetingStartclicked = true;
                meetingStart.onMeetingStartEvent(hour, min, mandown, notes);
            }
        } else {
            Utils.showErrorDialog((ActionBarActivity) getActivity(),
                    getActivity().getString(R.string.please_add_meeting_notes));
        }
    }

    @AfterViews
    void initView() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Toggling with SHOW_FORCED opens the keyboard as the screen appears, so notes can be
        // typed at once.
        inputMethodManager.toggleSoftInputFromWindow(notesEditText.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    @AfterViews
    void setupEdittex() {
        notesEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-up hides the keyboard and then goes through the same checks as the
                // start button.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Hide keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
                    startMeeting();
                    return true;
                } else {
                    return false;
                }

            }
        });

    }

    public static Fragment newInstance(int hr, int mn, boolean mandown) {
        Fragment fragment = new MeetingNoteFragment_();
        Bundle arg = new Bundle();
        arg.putInt(HOUR_PARAM, hr);
        arg.putInt(MINUTE_PARAM, mn);
        arg.putBoolean(MANDOWN, mandown);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without OnMeetingStart fails here, at attach time, with a rethrown
            // ClassCastException, rather than on the first start.
            meetingStart = (OnMeetingStart) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached fragment no longer holds the activity.
        meetingStart = null;
    }

    public interface OnMeetingStart {

        void onMeetingStartEvent(int hr, int mn, boolean mandown, String notes);
    }
}
