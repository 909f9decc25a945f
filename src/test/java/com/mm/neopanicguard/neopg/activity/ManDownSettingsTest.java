/*
 * Tests the man-down settings screen: values set on its seek bars and saved must reach both the
 * shared preferences the sensor reads and the stub gateway, and restoring defaults must put known
 * values back in both. onGateway logs in through the API and returns the man-down section of the
 * settings, and gateway checks poll it with waitFor because saves finish asynchronously.
 * Preference checks are made only after the screen has been destroyed.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.fragment.MeetingTest;
import com.mm.neopanicguard.neopg.objects.MobileSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;

/** Man-down settings: saved to the gateway and to the preferences the sensor reads; defaults restored. */
@RunWith(RobolectricTestRunner.class)
public class ManDownSettingsTest {

    /**
     * Logs in again on each call, so a waitFor condition that calls it three times makes three
     * logins per poll.
     */
    static MobileSettings.ManDown onGateway() {
        return new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12").mobileSettings.manDown;
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void savedThenDefaultsRestored() throws Exception {
        MeetingTest.storedLogin();
        ActivityController<MandownSettingsActivity_> c = screen(MandownSettingsActivity_.class, null);
        MandownSettingsActivity_ a = c.get();
        ((SeekBar) a.findViewById(R.id.sensitivity_seek_bar)).setProgress(4);
        ((SeekBar) a.findViewById(R.id.non_movement_seek_bar)).setProgress(5);
        ((SeekBar) a.findViewById(R.id.falling_time)).setProgress(900);
        Storage.getInstance(a).setSensitivity(30); // the fall G threshold, as the fall settings screen stores it
        // Saving must finish the screen at once, while the gateway save goes on asynchronously.
        a.findViewById(R.id.save).performClick();
        assertTrue(a.isFinishing());
        // Runs the rest of the lifecycle before the preferences are read.
        c.pause().stop().destroy();
        SharedPreferences sensor = a.getSharedPreferences("pg_mandown_preff", 0);
        // The stored values sit above the seek bar progress: 4 is stored as 5 and 5 as 6 minutes,
        // and 900 becomes a falling delay of 1000, which the gateway shows as 1.0 seconds.
        assertEquals(5, sensor.getInt("sensitivity", 0));
        assertEquals(6, sensor.getInt("minutes", 0));
        assertEquals(1000, Storage.getInstance(a).getFallingDelay());
        waitFor(() -> onGateway().mandownSensitivity == 5 && onGateway().fallingSeconds == 1.0 && onGateway().fallingSenstivity == 30, 5000);

        c = screen(MandownSettingsActivity_.class, null);
        a = c.get();
        // Restore applies the defaults and updates the shake strength text on the screen straight
        // away.
        a.findViewById(R.id.restore_default).performClick();
        assertEquals("3", ((TextView) a.findViewById(R.id.shake_strength_text_view)).getText().toString());
        // The gateway must hold the defaults too: delay 600 pairs with 0.6 seconds, and the fall
        // threshold returns from 30 to 25.
        waitFor(() -> onGateway().mandownSensitivity == 3 && onGateway().fallingSeconds == 0.6 && onGateway().fallingSenstivity == 25, 5000);
        c.pause().stop().destroy();
        // Read only after destroy: defaults of sensitivity 3, 2 minutes, delay 600 and falling
        // mode 2, plus the threshold back at 25.
        assertEquals(3, sensor.getInt("sensitivity", 0));
        assertEquals(2, sensor.getInt("minutes", 0));
        assertEquals(600, Storage.getInstance(a).getFallingDelay());
        assertEquals(2, Storage.getInstance(a).getFallingMode());
        assertEquals(25, Storage.getInstance(a).getSensitivity());
    }

    @Test
    public void fallSettingsOpenFromTheManDownScreen() throws Exception {
        MeetingTest.storedLogin();
        screen(MandownSettingsActivity_.class, null).get().findViewById(R.id.falling_settings).performClick();
        // The falling-settings row must start FallingSettingsActivity_.
        assertEquals(FallingSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
    }
}
