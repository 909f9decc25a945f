package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.SettingsFragment;
import com.mm.neopanicguard.neopg.fragment.WebPageFragment;
import com.mm.neopanicguard.neopg.util.TutorialHelper;
import com.mm.neopanicguard.stubserver.StubServer;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login: drawer, tabs, home, settings, web pages, evidence, tutorials. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Logs in as a user does and starts the main screen the login screen asks for. */
    static ActionActivity_ login(boolean tutorialSeen) throws Exception {
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        if (tutorialSeen) app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true).commit();
        else TutorialHelper.resetTutorials(app);
        // the system's part in binding: home binds the Bluetooth service and expects its binder
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), ble.onBind(new Intent()));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ((EditText) login.findViewById(R.id.login_text_edit)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.passwd_text_edit)).setText("Guard-2024");
        login.findViewById(R.id.submit_login).performClick();
        idleDespiteSpinner();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(ActionActivity_.class.getName()), 15000);
        ActionActivity_ main = launch(next[0]);
        idle();
        return main;
    }

    /** Idles; the framework's progress spinner fails to inflate under Robolectric here, the work behind it goes on. */
    static void idleDespiteSpinner() {
        try {
            idle();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("progress_dialog"));
        }
    }

    /** Taps the drawer row at this position. */
    static void tapDrawer(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.left_drawerlist);
        main.sideMenuAdapter.getView(position, null, list).performClick();
        idle();
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int dynamic(MainActivity main, String prefix) {
        for (int i = 0; i < main.sideMenuAdapter.getCount(); i++)
            if (main.sideMenuAdapter.isDynamic(i) && main.sideMenuAdapter.getUrlForButton(i).startsWith(prefix)) return i;
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeWithTabsAfterLogin() throws Exception {
        ActionActivity_ main = login(true);
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_journey).getVisibility());
        screenshot(main, "4-main");
    }

    @Test
    public void drawerAndTabsOpenTheirScreens() throws Exception {
        ActionActivity_ main = login(true);
        tapDrawer(main, main.sideMenuAdapter.getContactsIndex());
        assertEquals(ContactsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        for (int i = 0; i < main.sideMenuAdapter.getCount(); i++) {
            if (main.sideMenuAdapter.isEvidence(i)) tapDrawer(main, i);
        }
        assertEquals(EvidenceActivity_.class.getName(), nextActivity().getComponent().getClassName());
        tapDrawer(main, dynamic(main, "tel:"));
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460000", call.getDataString());
        tapDrawer(main, dynamic(main, "http"));
        assertTrue(content(main) instanceof WebPageFragment);
        tapDrawer(main, main.sideMenuAdapter.getSettingsIndex());
        assertTrue(content(main) instanceof SettingsFragment);
        main.findViewById(R.id.btn_meeting).performClick();
        idle();
        assertEquals("MeetingFragment", content(main).getTag());
        main.findViewById(R.id.btn_journey).performClick();
        idle();
        assertEquals("JourneyFragment", content(main).getTag());
        main.findViewById(R.id.btn_home).performClick();
        idle();
        assertTrue(content(main) instanceof HomeFragment);
        main.findViewById(R.id.btn_exit).performClick();
        idleDespiteSpinner();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ReportsFragment"));
    }

    @Test
    public void webPagesLoadTheirUrls() throws Exception {
        ActionActivity_ main = login(true);
        tapDrawer(main, main.sideMenuAdapter.getProfileIndex());
        WebView web = findWebView((ViewGroup) content(main).getView());
        assertEquals(Session.getInstance().getLoginResponse().autologin_link, shadowOf(web).getLastLoadedUrl());
        tapDrawer(main, dynamic(main, "http"));
        web = findWebView((ViewGroup) content(main).getView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/help"));
        HowItWorksWebViewActivity_ how = Robolectric.buildActivity(HowItWorksWebViewActivity_.class).setup().get();
        assertNotNull(shadowOf((WebView) how.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof ViewGroup && findWebView((ViewGroup) v) != null) return findWebView((ViewGroup) v);
        }
        return null;
    }

    @Test
    public void settingsRowsAndTestAlert() throws Exception {
        ActionActivity_ main = login(true);
        tapDrawer(main, main.sideMenuAdapter.getSettingsIndex());
        main.findViewById(R.id.your_alarm_profile_tag).performClick();
        assertEquals(EditAlarmProfileActivity_.class.getName(), nextActivity().getComponent().getClassName());
        main.findViewById(R.id.mandown_profile_row).performClick();
        assertEquals(MandownSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        Session.isJourneyStart = true;
        main.findViewById(R.id.test_alert_button).performClick();
        assertNull(nextActivity());
        Session.isJourneyStart = false;
        main.findViewById(R.id.test_alert_button).performClick();
        assertEquals(AlarmActivity_.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialShowsStepsAndSkip() throws Exception {
        ActionActivity_ main = login(false);
        DialogFragment step = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        assertEquals(main.getString(R.string.lb_tut_welcome_t).replace("{brand}", main.getString(R.string.app_name)), ((TextView) step.getView().findViewById(R.id.tutorial_title)).getText().toString());
        step.getView().findViewById(R.id.tutorial_btn_secondary).performClick();
        idle();
        assertFalse(TutorialHelper.needShowTutorial(main, TutorialHelper.TutorialType.MAIN));
    }

    @Test
    public void evidenceIsPhotographedDescribedAndUploaded() throws Exception {
        login(true);
        EvidenceActivity_ evidence = Robolectric.buildActivity(EvidenceActivity_.class).setup().get();
        evidence.findViewById(R.id.evidence_choose_photo).performClick();
        Intent pick = shadowOf(evidence).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "evidence-test.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        shadowOf(evidence).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        idle();
        AlertDialog details = (AlertDialog) ((DialogFragment) evidence.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ((EditText) details.findViewById(R.id.title_edit_text)).setText("Broken window");
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleDespiteSpinner();
        waitFor(evidence::isFinishing, 10000);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, StubServer.received(photo.getName()));
    }
}
