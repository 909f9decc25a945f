/*
 * Starts LocationService_ with a boolean extra that picks its mode, then feeds it location fixes
 * through JourneyTest.fix and checks the effects. Tracking fixes become location reports on the
 * stub server at a rate set by the tracking level. Journey fixes broadcast the remaining distance,
 * and a fix near the destination opens the main screen. Fixes inside a danger zone post a
 * notification. Server state and started screens outlast a single call, so counts are taken
 * relative to a starting point and screens are read from the started-activity queue.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.JourneyTest;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static com.mm.neopanicguard.neopg.fragment.JourneyTest.fix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The location service: tracking reports, journey distance and arrival, danger-zone notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationServiceTest {

    /**
     * Returns only after the looper has run, so callers can send fixes straight away.
     */
    static LocationService_ start(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationService_.class).putExtra(extra, true);
        LocationService_ service = service(LocationService_.class, intent).startCommand(0, 1).get();
        idle(); // onConnected
        return service;
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void eachFixIsReportedAtTheChosenTrackingLevel() throws Exception {
        logIn();
        Storage.getInstance(RuntimeEnvironment.getApplication()).setTrakingLevel(0).save(); // low: every 120 s
        start(LocationService.UPDATE_LOCATION_REQUEST);
        // The stub server may already hold reports from login, so new ones are counted from this
        // size.
        final int before = StubServer.locations().size();
        // The third argument is the fix time in seconds: 1060 is 60 s after 1000, inside the 120 s
        // interval, and 1130 is 130 s after it, so only the later fix is reported.
        fix(51.5020, -0.1400, 1000);
        waitFor(() -> StubServer.locations().size() == before + 1, 10000);
        // The reported latitude 51.5020 appears as "51.502".
        assertEquals("51.502", StubServer.locations().get(before).get("lat"));
        fix(51.5030, -0.1400, 1060); // within the low level's 120 s: dropped
        fix(51.5040, -0.1400, 1130);
        waitFor(() -> StubServer.locations().size() == before + 2, 10000);
        assertEquals("51.504", StubServer.locations().get(before + 1).get("lat"));
    }

    @Test
    public void startedAgainItKeepsOneWakeLockAndReleasesItWhenDestroyed() {
        // Built through Robolectric directly, rather than with start, so the same controller can
        // send a second start command.
        ServiceController<LocationService_> controller = Robolectric.buildService(LocationService_.class, new Intent(RuntimeEnvironment.getApplication(),
                LocationService_.class).putExtra(LocationService.UPDATE_LOCATION_JOURNEY_ALARM, true)).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // The second start uses another mode and a new start id; the lock taken at the first start
        // must no longer be held once the service is destroyed.
        controller.withIntent(new Intent().putExtra(LocationService.UPDATE_LOCATION_REQUEST, true)).startCommand(0, 2).destroy();
        assertFalse(first.isHeld());
    }

    @Test
    public void journeySendsTheDistanceAndArrivalStopsItAndAsksIfSafe() throws Exception {
        logIn();
        JourneyTest.startJourneyOnGateway();
        // Stays -1 until a journey broadcast arrives.
        final float[] distance = {-1};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                distance[0] = intent.getFloatExtra("distance", -1);
            }
        }, new IntentFilter("com.mm.neopanicguard.neopg.JOURNEY_INTENT"));
        start(LocationService.UPDATE_LOCATION_JOURNEY_ALARM);
        fix(51.50809, -0.14, 2000);
        // The two fixes share a latitude and differ by 0.0117° of longitude, about 810 m at this
        // latitude, which fits a first distance of about 830 m with a 20 m tolerance.
        assertEquals(830, distance[0], 20);
        // No screen is started while the fix is still far from the destination.
        assertNull(nextActivity());
        fix(51.50809, -0.12830, 2100); // 18 m away
        Intent arrived = nextActivity();
        assertEquals("arrived", arrived.getStringExtra("LocationServiceMessage"));
        ActionActivity_ main = launch(arrived);
        // Arrival ends the journey on the stub server; the screen then shows the are-you-safe
        // prompt.
        waitFor(() -> "finished".equals(StubServer.journeyStatus(Session.EVENT_ID)), 10000);
        assertNotNull(JourneyTest.findAreYouSafe(main));
    }

    @Test
    public void enteringAndLeavingADangerZoneNotifies() throws Exception {
        logIn();
        // Danger zones load after login, and the fixes below can only be checked against them once
        // they are present.
        waitFor(() -> Session.dangerZonesResponseXML != null, 10000);
        LocationService_ service = start(LocationService.UPDATE_LOCATION_REQUEST);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        fix(51.5060, -0.1590, 3000); // in Hyde Park
        Notification in = shadowOf(nm).getNotification(LocationService.NOTIFICATION_ID);
        assertEquals("Hyde Park at night", shadowOf(in).getContentText().toString());
        assertEquals(service.getString(R.string.danger_zone_in), shadowOf(in).getBigText().toString());
        in.contentIntent.send(); // a tap opens the main screen
        assertEquals(ActionActivity_.class.getName(), nextActivity().getComponent().getClassName());
        service.lastTimeDZcheck = 0; // the 15 s between checks have passed
        fix(51.5010, -0.1420, 4000);
        // Leaving posts under the same id, so this reads the replacement notification.
        Notification out = shadowOf(nm).getNotification(LocationService.NOTIFICATION_ID);
        assertEquals(service.getString(R.string.danger_zone_out), shadowOf(out).getBigText().toString());
    }
}
