/*
 * Drives the journey-confirmation screen under Robolectric against the StubServer. It seeds the
 * start and destination in the static Session and waits for the map to draw two markers and a
 * walking route. It then names the destination, starts the journey through the notes and
 * add-meeting dialogs, and finally checks the home screen's status line after LocationService
 * receives a location reading. Each step depends on Session fields and StubServer state left by
 * the step before, so the order matters; endAll runs after every test.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.service.LocationService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.PlaceFromXml;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static com.mm.neopanicguard.neopg.fragment.JourneyTest.fix;
import static org.junit.Assert.*;

/** Confirming a journey: pins and walking route, saving a named place, starting it on the gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmJourneyTest {

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void showsTheRouteSavesTheNamedPlaceAndStartsTheJourney() throws Exception {
        logIn();
        // Both places get id -1; the start carries an empty string and the destination a null in
        // the same argument, so both shapes reach the screen.
        Session.startPoint.setPlace(-1, "", "start", new LatLng(51.5010, -0.1420));
        Session.destinationPoint.setPlace(-1, null, "Trafalgar Sq", new LatLng(51.50809, -0.12804));
        final ConfirmJourneyActivity_ confirm = screen(ConfirmJourneyActivity_.class, null).get();
        // The route is drawn asynchronously, so the test polls for up to 10000 ms until exactly
        // one polyline exists before counting markers.
        waitFor(() -> confirm.mMap.getPolylines().size() == 1, 10000);
        assertEquals(2, confirm.mMap.getMarkers().size());
        // More than 10 points shows a followed path rather than a straight two-point line between
        // the pins.
        assertTrue(confirm.mMap.getPolylines().get(0).getPoints().size() > 10);
        screenshot(confirm, "confirm-journey");

        EditText finish = (EditText) confirm.findViewById(R.id.finish_address_edittext);
        finish.setText(""); // no name: the gateway refuses the place, the app carries on
        // An ENTER key-up is what submits the name; the empty name goes first so the later check
        // can show that no unnamed place was kept.
        finish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        finish.setText("Work");
        finish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Saving is asynchronous, so the test polls the session's place list until a place named
        // Work appears.
        waitFor(() -> {
            for (PlaceFromXml p : Session.destinationListxml.places) if ("Work".equals(p.name)) return true;
            return false;
        }, 10000);
        // This fails if the earlier empty submission had been stored as a place.
        for (PlaceFromXml p : Session.destinationListxml.places) assertNotEquals("", p.name);

        // start: the notes dialog, then the add-meeting question (no), then startJourney on the gateway
        confirm.findViewById(R.id.start_journey).performClick();
        // Idling the main looper lets the click's dialog be built before getLatestAlertDialog
        // reads it.
        idle();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) notes.findViewById(R.id.editText)).setText("Back by nine");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The negative button answers no to adding a meeting, which lets the journey start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Session.isJourneyStart is polled first; only then are the StubServer's status and note
        // for Session.EVENT_ID read.
        waitFor(() -> Session.isJourneyStart, 10000);
        assertEquals("running", StubServer.journeyStatus(Session.EVENT_ID));
        assertEquals("Back by nine", StubServer.journey(Session.EVENT_ID).get("note"));
        Intent home = nextActivity();
        assertEquals(ActionActivity_.class.getName(), home.getComponent().getClassName());

        // Home's status line then shows the distance left, sent by the tracking service
        Storage.getInstance(confirm).setUOMIsMetric(true).save();
        final TextView status = (TextView) launch(home).findViewById(R.id.tracking_activation_text_view);
        // The service is started with the journey-alarm extra set to true.
        service(LocationService_.class, new Intent().putExtra(LocationService.UPDATE_LOCATION_JOURNEY_ALARM, true))
                .startCommand(0, 1);
        idle();
        fix(51.50809, -0.14, 5000); // 830 m west of Trafalgar Square
        // The pattern accepts 820m to 839m, e.g. 830m, which leaves room for rounding; the
        // assertion message shows the actual text.
        assertTrue(status.getText().toString(), status.getText().toString().matches("8[23]\\dm"));
    }
}
