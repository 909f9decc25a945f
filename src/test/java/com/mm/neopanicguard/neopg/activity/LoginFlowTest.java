/*
 * Drives the sign-in, logged-out, sign-up page and main screens under Robolectric by setting their
 * fields and clicking their views, then checks what the app left behind: session and preference
 * values, alert dialog text, started intents, stopped services and the requests the stub server
 * recorded. Each test gets a freshly restarted stub server in setUp, and endAll runs after it.
 * submit and dialogMessage serve several tests: submit fills and sends the login form without
 * waiting, and the test then polls dialogMessage through waitFor until the expected text appears.
 * leave walks the main screen's exit path (drawer row, confirm dialog, PIN pad), which the
 * sign-out and duress tests share.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.JourneyTest;
import com.mm.neopanicguard.neopg.fragment.MeetingTest;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.stubserver.StubServer;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, wrong password, register, forgot password and sign out, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Runs after every test, so each test ends the screens and services it started before the next
     * test's setUp restarts the server.
     */
    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.stop(); // a fresh account: other test classes change its settings on the server
        // Starting only after the stop gives each test the stub account as the server first sets
        // it up.
        startServer();
        // Robolectric's shadow location manager is told the GPS provider is on, so the app's
        // provider checks report GPS as enabled during these tests.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Opens a new login screen, types both fields and taps submit, returning at once without
     * waiting for the answer, so callers must poll for the outcome themselves.
     */
    private LoginActivity_ submit(String login, String pass) {
        LoginActivity_ screen = screen(LoginActivity_.class, null).get();
        ((EditText) screen.findViewById(R.id.login_text_edit)).setText(login);
        ((EditText) screen.findViewById(R.id.passwd_text_edit)).setText(pass);
        screen.findViewById(R.id.submit_login).performClick();
        return screen;
    }

    /**
     * Gives null unless the latest dialog is a showing AlertDialog, so a poll sees "no dialog yet"
     * and "dialog dismissed" alike as not matched; String.valueOf turns the shadow's CharSequence
     * message into a comparable String.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    @Test
    public void logInStoresSettingsAndOpensMainScreen() throws Exception {
        logInOnScreen();
        // The checks below expect the stub's login answer to have been copied into the Session
        // singleton, the stored PIN, the man-down preferences and the personal profile
        // preferences, and the destination list to have been loaded.
        assertEquals("success", Session.getInstance().getLoginResponse().result);
        assertEquals("0302", Storage.getInstance(RuntimeEnvironment.getApplication()).getPin());
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("pg_mandown_preff", 0).getInt("sensitivity", -1));
        assertEquals("55", RuntimeEnvironment.getApplication().getSharedPreferences("personal_profile", 0).getString("shake_strength", null));
        assertNotNull(Session.destinationListxml);
    }

    @Test
    public void wrongPasswordShowsIncorrectLogin() throws Exception {
        LoginActivity_ screen = submit("ann@example.com", "wrong");
        String expected = screen.getString(R.string.incorrect_login);
        // The answer comes back asynchronously, so the test polls the latest dialog's message,
        // with 10000 passed to waitFor as its limit.
        waitFor(() -> expected.equals(dialogMessage()), 10000);
    }

    @Test
    public void savedPlacesFailingAfterLoginShowAnError() throws Exception {
        MeetingTest.storedLogin(); // the login answer has come
        LoginActivity_ screen = screen(LoginActivity_.class, null).get();
        StubServer.stop(); // the connection drops before the saved places come
        // Called directly on the screen with the server already stopped, so fetching the saved
        // places has to fail and the error dialog is the expected outcome.
        screen.getPlacesFromPg();
        String expected = screen.getString(R.string.setrver_error);
        waitFor(() -> expected.equals(dialogMessage()), 10000);
    }

    @Test
    public void registerOpensTheSignUpPage() throws Exception {
        LoggedOutActivity_ loggedOut = screen(LoggedOutActivity_.class, null).get();
        loggedOut.findViewById(R.id.register_btn).performClick();
        // The register button's started intent is taken from the queue and launched, so its
        // WebView can be inspected.
        ShowInterestActivity_ page = launch(nextActivity());
        WebView web = (WebView) page.findViewById(R.id.show_interest_web_view);
        // The last URL the WebView loaded is opened and read whole: Scanner's "\\A" delimiter
        // matches only the start of input, so next() returns the entire page, which must carry the
        // expected heading.
        assertTrue(new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next().contains("<h1>Show interest</h1>"));

        LoginActivity_ login = screen(LoginActivity_.class, null).get();
        // The login screen's own register button is checked the same way and must lead to a
        // different page than the logged-out screen's button.
        login.findViewById(R.id.submit_register).performClick();
        page = launch(nextActivity());
        web = (WebView) page.findViewById(R.id.show_interest_web_view);
        assertTrue(new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next().contains("<h1>Register</h1>"));
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheAnswer() throws Exception {
        LoginActivity_ screen = screen(LoginActivity_.class, null).get();
        screen.findViewById(R.id.forgot_password_link).performClick();
        // The click posts the dialog's creation, so the looper is idled before the latest dialog
        // is read.
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("ann@example.com");
        // The dialog's custom view is a single EditText; after the address is typed there, the
        // positive button sends the request, and the confirmation arrives later in a new alert.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String expected = screen.getString(R.string.forgot_password_check_email);
        waitFor(() -> expected.equals(dialogMessage()), 10000);
    }

    @Test
    public void signOutLogsOutOnTheGatewayAndStopsServices() throws Exception {
        // The login here stops at the intent for the main screen, so the binding set up below is
        // in place before that screen starts.
        Intent toMain = logInOnScreen();
        // the user has seen the first-run tutorial (its pages are another job)
        RuntimeEnvironment.getApplication().getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true).commit();
        // the system's part in binding the main screen to the Bluetooth service
        BluetoothLeService ble = service(BluetoothLeService.class, null).get();
        // Registers ble's binder with the shadow application, so when the main screen binds to
        // BluetoothLeService its connection receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ble, BluetoothLeService.class), ble.onBind(null));
        ActionActivity_ main = launch(toMain);
        // The sign-out count is taken before leaving, so the wait below needs a new request rather
        // than an earlier one.
        int before = StubServer.requests("signout").size();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        leave(main, "0203"); // the pad asks month, then day
        assertTrue(main.isFinishing());
        // The first service stopped after the queue was drained must be LocationService_.
        assertEquals(LocationService_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The gateway sign-out request is sent asynchronously, so the recorded count is polled
        // until it rises.
        waitFor(() -> StubServer.requests("signout").size() > before, 10000);
    }

    /** The drawer's exit row, "Are you safe now?" yes, then the PIN on the pad. */
    private static void leave(ActionActivity_ main, String pin) {
        // The exit row's view is built from the drawer adapter, with the drawer list as its
        // parent, and clicked, as a tap on that row would be.
        main.sideMenuAdapter.getView(main.sideMenuAdapter.getExitIndex(), null, main.drawerListView).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (char c : pin.toCharArray()) {
            // Each character is mapped at runtime to a view id named "btn_" plus that character,
            // so the PIN may contain only characters that have such a button on the pad.
            main.findViewById(main.getResources().getIdentifier("btn_" + c, "id", main.getPackageName())).performClick();
        }
        idle();
    }

    @Test
    public void duressPinOnTheWayOutCancelsJourneyAndSendsDangerAlarm() throws Exception {
        ActionActivity_ main = logIn();
        // Starts a journey with a meeting on the stub gateway and keeps its id, so its status can
        // be read from the stub later.
        final String journey = JourneyTest.startJourneyWithMeetingOnGateway();
        leave(main, "9999");
        // After the duress PIN the next started screen must be the logged-out screen, not a
        // sign-out that stays on main.
        Intent loggedOut = nextActivity();
        assertEquals(LoggedOutActivity_.class.getName(), loggedOut.getComponent().getClassName());
        // Leaving with this PIN must also make the stub gateway mark the running journey
        // cancelled.
        waitFor(() -> "cancelled".equals(StubServer.journeyStatus(journey)), 10000);
        // The logged-out screen is started from the exact intent main sent, so it receives main's
        // extras.
        screen(LoggedOutActivity_.class, loggedOut);
        // Scans every recorded location request for one with appstate DANGER_ALARM and sms set to
        // true; the request may come later, so the scan is repeated until one is found or the
        // limit passes.
        waitFor(() -> {
            for (Map<String, String> q : StubServer.requests("location"))
                if ("DANGER_ALARM".equals(q.get("appstate")) && "true".equals(q.get("sms"))) return true;
            return false;
        }, 10000);
    }
}
