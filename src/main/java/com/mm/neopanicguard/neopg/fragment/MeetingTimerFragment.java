/*
 * Shows a running meeting's timer and lets the user add 15 minutes or an hour, cancel, or go home;
 * each action is forwarded to the host activity's OnMeetingTimerInteractionListener. The displayed
 * time and a seconds count come from broadcasts with the MEETING_INTENT action. They are received
 * by an inner receiver that onResume registers and onStop unregisters. checkTime compares that
 * seconds count plus the requested minutes against a 86400-second cap. Extending and cancelling
 * first require an active network and show a lost-connection dialog otherwise.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * The Meeting timer Fragment.
 */
@EFragment(R.layout.fragment_meeting_timer)
public class MeetingTimerFragment extends Fragment {

    private static final String HOUR_PARAM = "HOUR_PARAM";
    private static final String MINUTE_PARAM = "MINUTE_PARAM";
    private static final String MAN_DOWN_PARAM = "MANDOWN_PARAM";
    @ViewById(R.id.timer_text_view)
    TextView timerTextView;

    /**
     * Set in onAttach; it stays null if the host does not implement the interface, since that cast
     * failure is swallowed.
     */
    OnMeetingTimerInteractionListener meetingInteraction;

    String time = "00:00:00";

    @FragmentArg(HOUR_PARAM)
    int hourParam;

    @FragmentArg(MINUTE_PARAM)
    int minuteParam;

    @FragmentArg(MAN_DOWN_PARAM)
    boolean mandownFlag;

    /**
     * BroadcastReceiver for meeting timer
     */
    MeetingProgressReceiver meetingProgressReceiver;

    /**
     * Last seconds value received in a broadcast. It is 0 until the first one arrives, so until
     * then checkTime measures only the added minutes against the cap.
     */
    private int seconds = 0;

    /**
     * Total maximum time
     */
    private final int MAX_SECONDS = 86400;

    public interface OnMeetingTimerInteractionListener {

        void onMeetingCancelEvent();

        void onTimerUpdate(int min);

        void onMeetingTimeOver(Boolean ismeetingOver);

        void onMeetingGoToHome();
    }

    /**
     * Empty Constructor
     */
    public MeetingTimerFragment() {
    }

    boolean ismeetingProgressReceiverRegistered = false;

    @Click(R.id.add_fifteen_min_clickable)
    void add15min() {
        if (isNetworkAvailable()) {
            // checkTime returns true when the extension would pass the cap, so the update is sent
            // only when it fits.
            if (!checkTime(15)) {
                meetingInteraction.onTimerUpdate(15);
            }
        }
    }

    @Click(R.id.add_one_hour_clickable)
    void add1hour() {
        if (isNetworkAvailable()) {
            if (!checkTime(60)) {
                meetingInteraction.onTimerUpdate(60);
            }
        }
    }

    private boolean checkTime(int mins) {
        // Example: at 85500 seconds, adding 15 minutes gives 86400, which is not above the cap and
        // is allowed; adding an hour gives 89100, so the toast shows and nothing is sent.
        if (seconds + mins * 60 > MAX_SECONDS) {
            Toast.makeText(getActivity(), getString(R.string.max_time_meeting), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    @Click(R.id.cancel_meeting_btn)
    void cancelMeeting() {
        // Cancelling needs a connection like the extensions do; without one, the error dialog
        // shows and the host is not told.
        if (isNetworkAvailable()) {
            meetingInteraction.onMeetingCancelEvent();
        }
    }

    @AfterViews
    void initViews() {
        // Keeps the soft keyboard hidden on this screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
    }

    @Click(R.id.home)
    void goToHome() {
        // Calls the host only while the fragment is attached.
        if (isAdded())
            meetingInteraction.onMeetingGoToHome();
    }

    /**
     * Creating a new instance of this fragment
     * 
     * @return A new instance of fragment MeetingTimerFragment
     */
    public static Fragment newInstance(int hr, int min, boolean mandown) {
        Fragment fragment = new MeetingTimerFragment_();
        Bundle extras = new Bundle();
        extras.putInt(HOUR_PARAM, hr);
        extras.putInt(MINUTE_PARAM, min);
        extras.putBoolean(MAN_DOWN_PARAM, mandown);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            meetingInteraction = (OnMeetingTimerInteractionListener) activity;
        } catch (Exception e) {
        }
    }

    protected boolean isNetworkAvailable() {
        boolean isAvailable = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Only a null active network counts as unavailable. In that case the lost-connection
        // dialog is shown here before false is returned, so callers need no message of their own.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Utils.showErrorDialog((ActionBarActivity) getActivity(), getString(R.string.lost_data_connection));
            isAvailable = false;
        }
        return isAvailable;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check avoids registering twice. Because onStop nulls the field, each return to
        // the screen registers a fresh receiver.
        if (meetingProgressReceiver == null) {
            meetingProgressReceiver = new MeetingProgressReceiver();
            getActivity().registerReceiver(meetingProgressReceiver, new IntentFilter(
                    "com.mm.neopanicguard.neopg.MEETING_INTENT"));
            ismeetingProgressReceiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught and the field is cleared anyway, so onResume can register again.
        try {
            if (meetingProgressReceiver != null) {
                getActivity().unregisterReceiver(meetingProgressReceiver);
                meetingProgressReceiver = null;
            }
        } catch (Exception e) {
            meetingProgressReceiver = null;
        }
    }

    public class MeetingProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // time is null when the broadcast has no "time" extra, and a missing "seconds" extra
            // gives 0; seconds is stored even when there is no time text.
            time = intent.getStringExtra("time");
            seconds = intent.getIntExtra("seconds", 0);
            if (time != null) {
                // The timer view is made visible on the first broadcast that carries a time.
                timerTextView.setVisibility(View.VISIBLE);
                timerTextView.setText(time);
            }
        }
    }

}
