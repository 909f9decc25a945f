/*
 * Exercises journey planning on the main screen's Google maps under Robolectric's native graphics
 * mode. Tests log in through AppTestSupport, feed GPS fixes through fix(), open JourneyFragment by
 * its tag and drive its map. They read the shared Session fields for start point, destination and
 * journey state. The public static helpers put a journey, or a journey with a meeting, on the
 * gateway through the app's own API calls, and find the are-you-safe dialog.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.activity.ConfirmJourneyActivity_;
import com.mm.neopanicguard.neopg.activity.DestinationPickerActivity_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.objects.JourneyObjectXML;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Journey planning on the map: picking points, the search, the start button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyTest {

    public static void fix(double lat, double lng, long seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Elapsed realtime is seconds times 1e9 ns; for example, 1 gives 1000000000.
        l.setElapsedRealtimeNanos(seconds * 1000000000L);
        // simulateLocation passes the fix to the location listeners; idle then runs the
        // main-thread work they queued.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static JourneyFragment openJourney(ActionActivity_ main) {
        main.openJourneyFragment();
        idle();
        // Looked up by tag, this gives null if the fragment was not added.
        return (JourneyFragment) main.getSupportFragmentManager().findFragmentByTag("JourneyFragment");
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void cameraMoveGeocodesTheDestinationAndSearchOpensThePicker() throws Exception {
        ActionActivity_ main = logIn();
        fix(51.5010, -0.1420, 1);
        JourneyFragment journey = openJourney(main);
        // When the camera stops at this point, the destination moves there and its address is
        // requested.
        journey.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.50809, -0.12804), 15));
        final EditText address = (EditText) journey.getView().findViewById(R.id.start_edit_text);
        // the stand-in geocoder answers "51.5xxxx N, 0.1xxxx W"
        waitFor(() -> address.getText().toString().matches("51\\.5\\d+ N, 0\\.1\\d+ W.*"), 10000);
        // The field must show exactly the text stored as the destination's address.
        assertEquals(Session.destinationPoint.address, address.getText().toString());
        // dragging the map (a touch through MapWrapperLayout) takes the destination's pin off until the next stop
        assertEquals(1, journey.mMap.getMarkers().size());
        // An ACTION_DOWN at (5,5) stands for the start of a drag.
        journey.mapContainer.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0, journey.mMap.getMarkers().size());
        assertTrue(journey.mapContainer.getHeight() > 0); // the search field's overlay leaves room for the map
        screenshot(main, "journey-pick");
        journey.getView().findViewById(R.id.point_picker_view).performClick();
        Intent picker = nextActivity();
        assertEquals(DestinationPickerActivity_.class.getName(), picker.getComponent().getClassName());
        // The picker learns, through its requestCode extra, that it is choosing the finish point.
        assertEquals(JourneyFragment.FINISH_DEST, picker.getIntExtra("requestCode", 0));
    }

    @Test
    public void aGeocodeReplyArrivingAfterATabSwitchGoesToThePointDragged() throws Exception {
        ActionActivity_ main = logIn();
        fix(51.5010, -0.1420, 1);
        JourneyFragment journey = openJourney(main);
        journey.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.50330, -0.11960), 15));
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the camera stops: the destination moves there and its address is asked for
        journey.getView().findViewById(R.id.start_text_view).performClick(); // before the reply
        // The destination was already moved by the task run above, so this is the dragged point.
        final LatLng dest = Session.destinationPoint.latLng;
        // Worked case: 51.50330, -0.11960 formats as "51.50330 N, 0.11960 W". The longitude is
        // negated because the W form uses a positive number, and Locale.US fixes the decimal
        // point.
        waitFor(() -> String.valueOf(Session.destinationPoint.address)
                .startsWith(String.format(java.util.Locale.US, "%.5f N, %.5f W", dest.latitude, -dest.longitude)), 10000);
    }

    @Test
    public void startRefusesPointsCloserThan100Metres() throws Exception {
        ActionActivity_ main = logIn();
        JourneyFragment journey = openJourney(main);
        // The two points differ by 0.0003 degrees of latitude, about 33 m, which is under 100 m;
        // start is refused with increase_distance and no screen opens.
        Session.startPoint.setPlace(-1, "", "here", new LatLng(51.5010, -0.1420));
        Session.destinationPoint.setPlace(-1, null, "near", new LatLng(51.5013, -0.1420));
        journey.getView().findViewById(R.id.start_button).performClick();
        idle();
        assertEquals(main.getString(R.string.increase_distance), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextActivity());
        // The new destination lies about 0.79 km north and 0.97 km east of start, roughly 1.25 km
        // away, so start opens ConfirmJourneyActivity_.
        Session.destinationPoint.setPlace(-1, null, "far", new LatLng(51.50809, -0.12804));
        journey.getView().findViewById(R.id.start_button).performClick();
        assertEquals(ConfirmJourneyActivity_.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void stoppingARunningJourneyAsksAndCancelsItOnTheGateway() throws Exception {
        ActionActivity_ main = logIn();
        // The journey is running before the fragment opens, so its start button stops it instead
        // of starting one.
        startJourneyOnGateway();
        JourneyFragment journey = openJourney(main);
        journey.getView().findViewById(R.id.start_button).performClick();
        idle();
        assertNotNull(findAreYouSafe(main));
        main.onPinListener(false, false, 2); // the right PIN after "I am safe"
        // The gateway's status for Session.EVENT_ID must turn to "cancelled" before the local flag
        // is checked.
        waitFor(() -> "cancelled".equals(StubServer.journeyStatus(Session.EVENT_ID)), 10000);
        assertFalse(Session.isJourneyStart);
    }

    @Test
    public void dangerZonesAreDrawnAndATapInsideNamesTheZone() throws Exception {
        ActionActivity_ main = logIn();
        // The danger zones arrive asynchronously after login, so the test waits for them before
        // counting polygons.
        waitFor(() -> Session.dangerZonesResponseXML != null, 10000);
        fix(51.5010, -0.1420, 1);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertEquals(2, home.mMap.getPolygons().size());
        home.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51.5060, -0.1590)));
        // With the camera on a point the test expects inside that zone, the click on the map view
        // shows the zone's name in an alert.
        home.mapFragment.getView().performClick();
        idle();
        assertEquals("Hyde Park at night", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Starts a journey for the current event through the app's own gateway call, as the confirm screen does. */
    public static void startJourneyOnGateway() {
        Session.startPoint.setPlace(-1, "", "start", new LatLng(51.5010, -0.1420));
        // The Session points match the coordinates sent below, so the screen and the gateway
        // describe the same journey.
        Session.destinationPoint.setPlace(-1, "", "Trafalgar", new LatLng(51.50809, -0.12804));
        JourneyObjectXML j = new JourneyObjectXML();
        j.start.localDateTime = "2026-01-01 10:00:00";
        j.start.locationElement.latitude = "51.5010";
        j.start.locationElement.longitude = "-0.1420";
        j.finish.locationElement.latitude = "51.50809";
        j.finish.locationElement.longitude = "-0.12804";
        // The journey is keyed by the current Session.EVENT_ID, and the gateway must answer
        // "success".
        assertEquals("success", new ServerApiAction_().startJourney(j, Session.EVENT_ID).result);
        // The local flag is set only after the gateway accepted the journey.
        Session.isJourneyStart = true;
    }

    /** Starts a journey as above with a meeting running in it, as the app's own calls do; returns the journey's event id. */
    public static String startJourneyWithMeetingOnGateway() {
        startJourneyOnGateway();
        com.mm.neopanicguard.neopg.objects.Userdetails me = Session.getInstance().getLoginResponse().userdetails;
        // The meeting's id comes back in result_message and becomes Session.MEETING_ID, here with
        // a timer of "20".
        Session.MEETING_ID = new ServerApiAction_().createMeeting("Coffee", Session.EVENT_ID, "20", me.userid, me.id).result_message;
        Session.isMeetingRunning = true;
        return Session.EVENT_ID;
    }

    public static android.support.v4.app.Fragment findAreYouSafe(ActionActivity_ main) {
        // Returns the first NewAreYouSafeNowDialog among the activity's fragments, or null if
        // none.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewAreYouSafeNowDialog) return f;
        }
        return null;
    }
}
