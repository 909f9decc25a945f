/*
 * Robolectric test of a cold start. It launches the splash screen with a launcher intent and runs
 * by hand the GCM registration intent the app starts. It then follows the activities the app
 * starts, to the logged-out and then the login screen, saving a screenshot of each.
 */
package com.mm.neopanicguard.neopg;

import android.content.Intent;

import com.mm.neopanicguard.neopg.activity.LoggedOutActivity_;
import com.mm.neopanicguard.neopg.activity.LoginActivity_;
import com.mm.neopanicguard.neopg.activity.SplashActivity_;
import com.mm.neopanicguard.neopg.service.BaseGCMIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The start, as the launcher does it: splash, GCM registration, the logged-out screen, the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void endScreensAndServices() {
        // Closes every screen and service the test started, so timers and listeners do not leak
        // into the next test.
        endAll();
    }

    @Test
    public void splashThenLoggedOutThenLogin() throws Exception {
        startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity_ splash = screen(SplashActivity_.class, launcher).get();
        screenshot(splash, "1-splash");
        // Runs the splash screen's queued main-thread work so that the service start is recorded.
        idle();
        // the registration reaches the app's receiver, which hands it to BaseGCMIntentService
        Intent registration = nextService(BaseGCMIntentService.class);
        assertNotNull(registration);
        // Robolectric only records started services, so the intent service is built and its
        // handler is called directly.
        Robolectric.buildIntentService(BaseGCMIntentService.class, registration).create().handleIntent();
        final Intent[] next = new Intent[1];
        // Waits up to 10 seconds, idling the main looper, for the screen the app opens after
        // registration.
        waitFor(() -> (next[0] = nextActivity()) != null, 10000);
        assertEquals(LoggedOutActivity_.class.getName(), next[0].getComponent().getClassName());
        LoggedOutActivity_ loggedOut = launch(next[0]);
        screenshot(loggedOut, "2-logged-out");
        loggedOut.findViewById(R.id.login_btn).performClick();
        // Read right after the click with no idling, so the login screen must be started during
        // the click itself.
        Intent login = nextActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        screenshot(launch(login), "3-login");
    }
}
