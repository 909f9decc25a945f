package com.mm.neopanicguard.neopg.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.MeetingTimerService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Meetings: set-up, the timer screen and its service, time over, man-down. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    /** The stored login answer, as LoginActivity leaves it, then the main screen it starts. */
    static ActionActivity_ login() throws Exception {
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        LoginResponseBean answer = new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12");
        Session.getInstance().setLoginResponse(answer);
        Storage.getInstance(app).setPin("0302");
        Session.clearMeetingStatus();
        Session.updateEventID();
        Session.appState = Storage.AppState.TRACK;
        // the tutorials were seen (their assets belong to another part)
        app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true)
                .putBoolean("TUTORIAL_MEETING_EXTRA", true).apply();
        // opened as the meeting notification opens it: on the meeting tab
        Intent meeting = ActionActivity.newIntent(app, false, false, false, true);
        ActionActivity_ main = Robolectric.buildActivity(ActionActivity_.class, meeting).setup().get();
        idle();
        return main;
    }

    static Fragment content(ActionActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String lastDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Sets the meeting tab's picker, as a user turns it. */
    static MeetingFragment_ meetingTab(ActionActivity_ main, int h, int m) {
        MeetingFragment_ f = (MeetingFragment_) content(main);
        TimePicker picker = f.timePicker;
        picker.setCurrentHour(h);
        picker.setCurrentMinute(m);
        return f;
    }

    @Test
    public void setUpMeetingCreatesItAndStartsTheTimer() throws Exception {
        ActionActivity_ main = login();
        MeetingFragment_ f = meetingTab(main, 0, 20);
        ((ToggleButton) f.getView().findViewById(R.id.mandown_check_box)).performClick();
        f.getView().findViewById(R.id.submit_meting_button).performClick();
        idle();
        Fragment note = content(main);
        assertTrue(note instanceof MeetingNoteFragment_);
        note.getView().findViewById(R.id.start_meeting_btn).performClick();
        idle();
        assertEquals(main.getString(R.string.please_add_meeting_notes), lastDialog());
        ((EditText) note.getView().findViewById(R.id.notes_edit_text)).setText("Coffee with Bob");
        note.getView().findViewById(R.id.start_meeting_btn).performClick();
        waitFor(() -> content(main) instanceof MeetingTimerFragment_, 10000);
        Intent service = nextService(MeetingTimerService_.class);
        assertEquals(20, service.getIntExtra("MINUTE_PARAM", 0));
        assertTrue(service.getBooleanExtra("MANDOWN_PARAM", false));
        assertNotNull(Session.MEETING_ID);
    }
}
