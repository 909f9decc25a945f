/*
 * Covers the place picker under Robolectric against the StubServer: text search and returning a
 * chosen place to the journey tab, and renaming and deleting a saved place in edit mode. The
 * rename and delete cases are also run with the gateway stopped and across a rotation.
 * logInWithHome saves a place named Home on the gateway before logging in, and the tests expect it
 * as the list's last row. Session.destinationListxml is read to confirm what the screen changed.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.JourneyFragment;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.stubserver.StubServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The place picker: saved places, text search, choosing, renaming and deleting a saved place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DestinationPickerTest {

    static DestinationPickerActivity_ open() {
        // The picker is opened with requestCode 100 in its extras, as a caller from a journey
        // would pass it.
        Intent intent = new Intent().putExtra("requestCode", 100);
        return screen(DestinationPickerActivity_.class, intent).get();
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void textSearchFindsAPlaceAndChoosingItReturnsIt() throws Exception {
        ActionActivity_ main = logIn();
        main.openJourneyFragment();
        idle();
        main.findViewById(R.id.point_picker_view).performClick();
        // The intent the journey tab started is kept, because the result is later handed back
        // against this same request.
        Intent request = nextActivity();
        final DestinationPickerActivity_ picker = launch(request);
        ((EditText) picker.findViewById(R.id.points_edittext)).setText("tower");
        final ListView list = (ListView) picker.findViewById(R.id.points_list_view);
        // Search results arrive asynchronously; the test waits until exactly one row remains and
        // it is Tower Bridge.
        waitFor(() -> list.getAdapter().getCount() == 1 && "Tower Bridge".equals(((com.mm.neopanicguard.neopg.objects.Place) list.getAdapter().getItem(0)).name), 10000);
        screenshot(picker, "destination-search");
        // getView builds a fresh row for position 0, and clicking it chooses that place.
        list.getAdapter().getView(0, null, list).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Tower Bridge", result.getStringExtra("name"));
        assertEquals(new LatLng(51.50546, -0.07537), result.getParcelableExtra("latlng"));
        assertTrue(picker.isFinishing());
        // back on the journey tab, which moves its map to the place: the place keeps its name
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, result, resume follows the order in which an activity receives a result when it
        // comes back to the front.
        system.callActivityOnPause(main);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        system.callActivityOnResume(main);
        idle();
        Thread.sleep(1000); // time for the geocoder's answer, were a move taken for a drag
        idle();
        // The chosen name must survive the map moving to the place, rather than being replaced by
        // a looked-up address.
        assertEquals("Tower Bridge", Session.destinationPoint.name);
    }

    /** Saves the place Home on the gateway, then logs in. */
    static void logInWithHome() throws Exception {
        startServer();
        JourneySendingXML add = new JourneySendingXML();
        add.action = "add";
        add.data.customer_id = "3";
        add.data.name = "Home";
        add.data.address = "1 Baker St";
        add.data.lat = "51.52";
        add.data.lng = "-0.157";
        // The place is saved straight through the API so it exists before the picker loads the
        // list.
        new ServerApiAction_().saveDestinationPoint(add);
        logIn();
    }

    @Test
    public void aSavedPlaceIsRenamedAndDeletedOnTheGateway() throws Exception {
        logInWithHome();
        final DestinationPickerActivity_ picker = open();
        final ListView list = (ListView) picker.findViewById(R.id.points_list_view);
        // n counts all rows, and Home, saved last, is expected at n - 1.
        final int n = list.getAdapter().getCount();
        assertEquals("Home", ((com.mm.neopanicguard.neopg.objects.Place) list.getAdapter().getItem(n - 1)).name);
        shadowOf(picker).clickMenuItem(R.id.action_settings); // edit mode
        list.getAdapter().getView(n - 1, null, list).findViewById(R.id.edit_button).performClick();
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.name_edittext)).setText("Flat");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is confirmed in the session list, assuming its index n - 1 matches the
        // adapter row.
        waitFor(() -> "Flat".equals(Session.destinationListxml.places[n - 1].name), 10000);

        list.getAdapter().getView(n - 1, null, list).findViewById(R.id.delete_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful delete must shrink both the adapter and the session list by exactly one.
        waitFor(() -> list.getAdapter().getCount() == n - 1, 10000);
        assertEquals(n - 1, Session.destinationListxml.places.length);
    }

    @Test
    public void leavingEditModeBringsBackMyLocation() throws Exception {
        logIn();
        // This test opens the picker with START_DEST as the request code instead of 100.
        DestinationPickerActivity_ picker = screen(DestinationPickerActivity_.class, new Intent().putExtra("requestCode", JourneyFragment.START_DEST)).get();
        ListView list = (ListView) picker.findViewById(R.id.points_list_view);
        int n = list.getAdapter().getCount();
        shadowOf(picker).clickMenuItem(R.id.action_settings); // edit mode
        shadowOf(picker).clickMenuItem(R.id.action_settings); // done
        assertEquals(n, list.getAdapter().getCount());
        // Leaving edit mode must restore the my-location row at the top while keeping the row
        // count unchanged.
        assertEquals(picker.getString(R.string.my_location), ((Place) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void failedRenameAndDeleteKeepThePlace() throws Exception {
        logInWithHome();
        DestinationPickerActivity_ picker = open();
        ListView list = (ListView) picker.findViewById(R.id.points_list_view);
        int n = list.getAdapter().getCount();
        shadowOf(picker).clickMenuItem(R.id.action_settings); // edit mode
        // With the server stopped, both the rename and the delete reach a failing gateway.
        StubServer.stop(); // no network
        list.getAdapter().getView(n - 1, null, list).findViewById(R.id.edit_button).performClick();
        idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.name_edittext)).setText("Flat");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.getAdapter().getView(n - 1, null, list).findViewById(R.id.delete_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both calls are sent before any wait, so their failures arrive together in this one
        // second.
        Thread.sleep(1000); // both calls fail at once
        idle();
        // The crash flag in the crash_pref preferences must remain unset after both failures.
        assertFalse(picker.getSharedPreferences("crash_pref", 0).getBoolean("crash_occured", false));
        // A failed rename and delete leave the row as it was, still named Home.
        assertEquals("Home", ((Place) list.getAdapter().getItem(n - 1)).name);
    }

    @Test
    public void deleteQuestionOutlivesARotation() throws Exception {
        logInWithHome();
        ActivityController<DestinationPickerActivity_> c = screen(DestinationPickerActivity_.class, new Intent().putExtra("requestCode", 100));
        ListView list = (ListView) c.get().findViewById(R.id.points_list_view);
        int n = list.getAdapter().getCount();
        shadowOf(c.get()).clickMenuItem(R.id.action_settings); // edit mode
        list.getAdapter().getView(n - 1, null, list).findViewById(R.id.delete_button).performClick();
        idle();
        // The screen is recreated while the delete question is open; the question must come back
        // as the fragment tagged "aasd".
        c.recreate();
        idle();
        DialogFragment ask = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("aasd");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming on the recreated dialog must still delete, which shows the question kept its
        // target place.
        waitFor(() -> Session.destinationListxml.places.length == n - 1, 10000);
    }
}
