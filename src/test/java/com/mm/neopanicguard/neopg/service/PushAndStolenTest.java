/*
 * Delivers push messages and exercises the stolen-phone service against the stub server. A push
 * sends a RECEIVE broadcast carrying JSON in "content". It then runs BaseGCMIntentService on the
 * intent the receiver started and reads back the intent that a tap on the resulting notification
 * would start. The stolen test turns on the server's stolen flag, stores credentials, runs one
 * timer check and feeds a GPS fix. It then waits for a location report marked stolen. The flag is
 * reset in a finally block because server state outlasts the test.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.NotificationActivity;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through the GCM receiver and service; the stolen-phone check against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class PushAndStolenTest {

    /**
     * Reads the intent saved in the notification's content PendingIntent, which is the intent a
     * tap would start.
     */
    private static Intent tapIntent(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * The broadcast only starts the service; the test builds the intent service from the started
     * intent and handles it itself.
     */
    private static void push(String json) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content", json));
        idle();
        Robolectric.buildIntentService(BaseGCMIntentService.class, nextService(BaseGCMIntentService.class)).create().handleIntent();
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void pushMessageShowsNotificationOpeningLinkOrMessageScreen() throws Exception {
        // A link under acme2.url becomes the data of the tap intent.
        push("{\"title\":\"WV_NOTIFICATION\",\"body\":\"See the map\",\"acme2\":{\"url\":\"http://127.0.0.1/map\"}}");
        assertEquals("http://127.0.0.1/map", tapIntent(BaseGCMIntentService.WV_NOTIFICATION_ID).getDataString());

        // The two kinds use different notification ids, so both messages can be opened afterwards.
        push("{\"title\":\"NOTIFICATION\",\"body\":\"Stay safe tonight\"}");
        push("{\"title\":\"WV_NOTIFICATION\",\"body\":\"Road closed\"}"); // no link: it opens the message screen too
        NotificationActivity screen = launch(tapIntent(BaseGCMIntentService.NOTIFICATION_ID));
        assertEquals("Stay safe tonight", ((TextView) screen.findViewById(R.id.notification_body)).getText().toString());
        screen = launch(tapIntent(BaseGCMIntentService.WV_NOTIFICATION_ID));
        assertEquals("Road closed", ((TextView) screen.findViewById(R.id.notification_body)).getText().toString());
    }

    @Test
    public void stolenPhoneLogsInAndReportsItsLocation() throws Exception {
        startServer();
        StubServer.set("account.stolen", "yes");
        // The finally block turns the server's stolen flag back off even when the test fails.
        try {
            // The service later logs in with these stored credentials, which the final assertion
            // checks through the login requests.
            Storage.getInstance(RuntimeEnvironment.getApplication()).setLogin("ann@example.com").setPass("Guard-2024").save();
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // GPS is enabled so the service can listen on that provider before the simulated fix
            // is sent.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            PhoneStolenService_ service = service(PhoneStolenService_.class, null).startCommand(0, 1).get();
            service.stolenTimerTask.run(); // the check the timer makes each minute
            idle();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setLongitude(-0.12);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(System.nanoTime());
            shadowOf(lm).simulateLocation(fix);
            // Scans every recorded location request for one marked stolen at latitude 51.5.
            waitFor(() -> {
                for (Map<String, String> q : StubServer.requests("location"))
                    if ("stolen".equals(q.get("event_type")) && "51.5".equals(q.get("lat"))) return true;
                return false;
            }, 10000);
            assertFalse(StubServer.requests("login").isEmpty());
        } finally {
            StubServer.set("account.stolen", "no");
        }
    }
}
