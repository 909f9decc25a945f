/*
 * Lets the user pick a meeting duration on a 24-hour TimePicker, toggle man-down and optionally
 * enter notes, then hands these values on, either to the host activity's TimerSetListener through
 * setTimer or as a Bundle from getMeetingData. newInstance stores the disableOk flag in the
 * arguments and onCreate reads it back. The @AfterViews methods then use that flag to hide the
 * submit button and show the notes field. In that mode, pressing Enter in the notes calls
 * startJourney on the host, cast to ConfirmJourneyActivity. The picker is built in code, and its
 * change listener moves the minute off 0 whenever hour and minute both reach 0 from the minutes
 * next to it.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ConfirmJourneyActivity;
import com.mm.neopanicguard.neopg.util.TutorialHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The Meeting timer set fragment.
 */
@EFragment(R.layout.fragment_meeting)
public class MeetingFragment extends Fragment {

    /**
     * Keys of the Bundle built by getMeetingData; MEETING_EXTRA is always put there as true and
     * marks the bundle as meeting data.
     */
    public static final String MEETING_EXTRA = "meetingExtra";

    public static final String MEETING_EXTRA_TIME_HOURS = "meetingExtraTimeHours";

    public static final String MEETING_EXTRA_TIME_MINUTES = "meetingExtraTimeMinutes";

    public static final String MEETING_EXTRA_MANDOWN = "meetingExtraMandown";

    public static final String MEETING_EXTRA_NOTES = "meetingExtraNotes";

    /**
     * Argument key for the disableOk flag, written by newInstance and read back in onCreate.
     */
    private static final String DISABLE_SUBMIT_EXTRA = "meeting_extra";

    /**
     * Implemented by the host activity, which onAttach casts to this type; setTimer calls it with
     * the picked hours and minutes, the man-down state and the notes.
     */
    public interface TimerSetListener {

        void onTimerSet(int hour, int min, boolean mandown, String notes);
    }

    @ViewById(R.id.time_picker_root)
    FrameLayout timePickerRoot;

    @ViewById(R.id.mandown_check_box)
    ToggleButton mandown;

    @ViewById(R.id.notes_edit_text)
    EditText noteField;

    @ViewById(R.id.submit_meting_button)
    Button submitButton;

    /**
     * Created in initTimerPicker, so it is null until the views are set up; setTimer and
     * getMeetingData both read it.
     */
    TimePicker timePicker;

    /** The time setting listener */
    TimerSetListener timerSetListener;

    /** should disable OK button flag */
    boolean disableOk;

    /**
     * Hides the submit button and shows the notes field if the
     * <code>disableOk</code> flag is on, then hides the soft keyboard.
     */
    @AfterViews
    void hideManDownIfNeeded() {
        // disableOk is read from the arguments in onCreate, which runs before any @AfterViews
        // method, so the flag is already set here.
        if (disableOk) {
            submitButton.setVisibility(View.GONE);
            noteField.setVisibility(View.VISIBLE);
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
    }

    /**
     * Created programmatically to deal with minimum and maximum values of a
     * timer.
     */
    @AfterViews
    void initTimerPicker() {
        // Themed through a ContextThemeWrapper so the picker takes the Holo Light dialog look
        // whatever the activity theme is.
        timePicker = new TimePicker(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        timePickerRoot.addView(timePicker);
        // 24-hour mode lets the hour wheel run from 0 to 23 with no AM/PM, so the values read as a
        // duration.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(0);
        // Blocking focus on the picker's children keeps its number fields from being edited by
        // keyboard, so values change only through the wheels that the listener below watches.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // With the hour set to 0 above, the default duration is 0:10.
        timePicker.setCurrentMinute(10);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            // Remembers the last minute seen, starting from that default of 10, so the listener
            // can tell from which side the minute reached 0.
            private int prevMin = timePicker.getCurrentMinute();

            public void onTimeChanged(TimePicker view, int hour, int min) {

                // Example: from 0:01 the minute wheel steps down to 0:00 with prevMin 1, so the
                // minute is set to 59; from 0:59 it wraps up to 0:00 with prevMin 59, so it
                // becomes 0:01. Any other time only updates prevMin.
                if (hour == 0 && min == 0 && (prevMin == 1 || prevMin == 0)) {
                    timePicker.setCurrentMinute(59);
                    prevMin = 59;

                } else if (hour == 0 && min == 0 && (prevMin == 59 || prevMin == 0)) {
                    timePicker.setCurrentMinute(1);
                    prevMin = 1;
                } else {
                    prevMin = min;
                }
            }
        });

        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement TimerSetListener, the cast throws and the exception
            // is swallowed. The listener then stays null, so setTimer does nothing.
            timerSetListener = (TimerSetListener) activity;
        } catch (Exception e) {
            // Nothing to do.
        }
    }

    /**
     * Submit the timer set
     */
    @Click(R.id.submit_meting_button)
    public void setTimer() {
        if (timerSetListener != null) {
            // Notes are taken only in disableOk mode, where the field is shown; otherwise an empty
            // string is sent.
            String notes = disableOk ? noteField.getText().toString() : "";
            timerSetListener.onTimerSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
                    mandown.isChecked(), notes);
        }
    }

    @AfterViews
    void setupEdittex() {
        noteField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is acted on, so one press starts the journey once;
                // every other event returns false and reaches the field as usual.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Hide keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(noteField.getWindowToken(), 0);

                    // Start journey as this fragment would have been attached
                    // to ConfirmJourneyActivity
                    ((ConfirmJourneyActivity) getActivity()).startJourney();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Unlike setTimer, this always includes the notes text, whatever disableOk is. It needs
     * initTimerPicker to have run first, since it reads timePicker.
     */
    public Bundle getMeetingData() {
        int hour = timePicker.getCurrentHour();
        int min = timePicker.getCurrentMinute();
        Bundle extras = new Bundle();
        extras.putBoolean(MEETING_EXTRA, true);
        extras.putInt(MEETING_EXTRA_TIME_HOURS, hour);
        extras.putInt(MEETING_EXTRA_TIME_MINUTES, min);
        extras.putBoolean(MEETING_EXTRA_MANDOWN, mandown.isChecked());
        extras.putString(MEETING_EXTRA_NOTES, noteField.getText().toString());
        return extras;
    }

    /**
     * Creating a new instance of this fragment
     * 
     * @return A new instance of fragment MeetingFragment
     */
    public static Fragment newInstance(boolean disbleOk) {
        // MeetingFragment_ is the subclass AndroidAnnotations generates from this class; it
        // inflates the layout and binds the annotated views and methods.
        Fragment fragment = new MeetingFragment_();
        Bundle arguments = new Bundle();
        arguments.putBoolean(DISABLE_SUBMIT_EXTRA, disbleOk);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Default form: the submit button is shown and the notes field is left as the layout has it.
     */
    public static Fragment newInstance() {
        return newInstance(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments to be set, as both newInstance methods do; a fragment made any other way
        // gets null from getArguments here.
        disableOk = getArguments().getBoolean(DISABLE_SUBMIT_EXTRA);

    }

    /**
     * init and show tutorial if needed
     */
    @AfterViews
    void initTutorial() {
        // The MEETING tutorial is shown only when TutorialHelper reports that it is still needed.
        if (TutorialHelper.needShowTutorial(getActivity(), TutorialHelper.TutorialType.MEETING)) {
            new TutorialHelper(getActivity(), TutorialHelper.TutorialType.MEETING).showTutorial();
        }
    }

}
