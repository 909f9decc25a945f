/*
 * Drives the report screens under Robolectric against StubServer. The category list is hosted in a
 * bare FragmentActivity, and ReportActivity_ is used to type text, pick a photo through the
 * Gallery provider and send. The photo path has three parts: gallery() writes a file and registers
 * the provider, pick() walks the chooser dialogs, and StubServer.received() returns the uploaded
 * bytes by file name for a byte-for-byte comparison. The @After hook calls endAll so no screen or
 * service from one test is left for the next.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.fragment.ReportsFragment_;
import com.mm.neopanicguard.neopg.objects.Report;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Report categories from the fourth tab, and sending a report with a gallery photo. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    public void categoriesShowWithIconsAndOpenTheReportScreen() throws Exception {
        logInOnScreen();
        // the fragment as MainActivity's fourth tab adds it, in a plain host (the main screen is another issue's)
        FragmentActivity host = screen(FragmentActivity.class, null).get();
        Fragment reports = new ReportsFragment_();
        // The fragment goes into android.R.id.content, the host's root view, under the tag
        // "ReportsFragment", so the plain host needs no layout of its own.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reports, "ReportsFragment").commit();
        // commit() only queues the transaction on the main looper; idle runs it so onCreateView
        // has happened before getView() on the next line.
        idle();
        final RecyclerView list = (RecyclerView) reports.getView().findViewById(R.id.reports_list);
        // Picasso hands decoded icons back after a delay on the system clock, which Robolectric moves on request
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Ready means four cells are laid out and the last one, index 3, has its icon set; a
            // null drawable there means Picasso has not delivered yet.
            return list.getChildCount() == 4 && ((ImageView) list.getChildAt(3).findViewById(R.id.report_image)).getDrawable() != null;
        }, 10000);
        // Index 1 is the second category; the click below expects its Report to carry id "2".
        assertEquals("Harassment", ((TextView) list.getChildAt(1).findViewById(R.id.report_text)).getText().toString());
        // the title under its icon, across the whole cell: beside it, it broke mid-word
        assertTrue(list.getChildAt(1).findViewById(R.id.report_text).getTop() >= list.getChildAt(1).findViewById(R.id.report_image).getBottom());
        // The click is expected to start ReportActivity_ with the chosen Report as a parcelable
        // extra, which nextActivity() reads back.
        list.getChildAt(1).performClick();
        Intent next = nextActivity();
        assertEquals(ReportActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("2", ((Report) next.getParcelableExtra(ReportActivity.REPORT_EXTRA)).id);
    }

    @Test
    public void unreachableServerClosesTheLoadingDialogAndSaysSo() throws Exception {
        // Starting and then stopping the server leaves the gateway URL set but nothing answering
        // it, so the fragment's category request fails.
        startServer();
        StubServer.stop(); // the next startServer starts it again
        FragmentActivity host = screen(FragmentActivity.class, null).get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ReportsFragment_(), "ReportsFragment").commit();
        // String.valueOf keeps a null message from throwing inside the check while the alert is
        // not there yet.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && host.getString(R.string.lost_data_connection)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        // Every shown dialog is checked, so a loading ProgressDialog still open behind the alert
        // fails the test.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /** The gallery: one picture row with its file in _data. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric builds reads the path gallery() stored
         * before creating it.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its URI, projection or selection, answers with one row whose _data
         * column holds the file path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * The tests only read from the gallery, so writes do nothing and report no rows changed.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery with one random photo in a new file, returned. */
    private static File gallery() throws Exception {
        // A Random seeded with 3 gives the same 50000 bytes on every run; only the bytes are
        // compared, not whether they form an image.
        byte[] photo = new byte[50000];
        new java.util.Random(3).nextBytes(photo);
        // The temp file's name is the key that StubServer.received() is later looked up by.
        File file = File.createTempFile("IMG_report", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(photo);
        out.close();
        // The path is set before the provider is built so the first query already sees it.
        Gallery.path = file.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        return file;
    }

    /** The add-image button, "choose photo", and the gallery's answer: the photo (then accepted) or a cancel. */
    private static void pick(ReportActivity_ screen, boolean chosen) {
        screen.findViewById(R.id.report_add_image).performClick();
        // This assumes the add-image click left its alert as the latest one; its positive button
        // is the "choose photo" choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chooser started for result is fetched so the result below is matched to the very
        // intent the screen used.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, chosen ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                chosen ? new Intent().setData(Uri.parse("content://media/external/images/media/42")) : null);
        idle();
        // A cancel shows no confirmation, so there is nothing to accept.
        if (!chosen) return;
        DialogFragment check = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CheckPhotoResultDialog");
        // Only after CheckPhotoResultDialog's ok is the photo taken as attached.
        check.getDialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void reportWithPhotoReachesTheGateway() throws Exception {
        logInOnScreen();
        File file = gallery();
        ReportActivity_ screen = reportScreen().get();
        ((TextView) screen.findViewById(R.id.report_edit)).setText("Bike stolen at the station");
        pick(screen, true);
        // A count of "1" shows that the accepted photo was attached once.
        assertEquals("1", ((TextView) screen.findViewById(R.id.report_image_count)).getText().toString());
        screen.findViewById(R.id.anonymous_ll).performClick();
        screen.findViewById(R.id.report_send).performClick();
        // The upload runs asynchronously, so the test waits until StubServer holds a body under
        // the file's name, then compares it with the file byte for byte.
        waitFor(() -> StubServer.received(file.getName()) != null, 10000);
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), StubServer.received(file.getName())));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Report submitted"), 10000);
    }

    @Test
    public void cancelledPickKeepsTheAcceptedPhoto() throws Exception {
        logInOnScreen();
        File file = gallery();
        ReportActivity_ screen = reportScreen().get();
        pick(screen, true);
        // The cancelled second pick must not drop the photo accepted by the first, or the send
        // below would upload nothing.
        pick(screen, false);
        screen.findViewById(R.id.report_send).performClick(); // no text: the photo alone makes the report
        waitFor(() -> StubServer.received(file.getName()) != null, 10000);
    }

    @Test
    public void failedSendShowsAnError() throws Exception {
        logInOnScreen();
        ReportActivity_ screen = reportScreen().get();
        ((TextView) screen.findViewById(R.id.report_edit)).setText("Bike stolen");
        // The server is stopped after the screen opened, so only the send itself fails on its
        // connection.
        StubServer.stop(); // no network
        screen.findViewById(R.id.report_send).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(screen.getString(R.string.setrver_error)), 10000);
        // The progress dialog opened for the send must be closed again once the error shows.
        assertFalse(screen.mProgressDialog.isShowing());
    }

    @Test
    public void leavingWhileSendingIsNoCrash() throws Exception {
        logInOnScreen();
        ActivityController<ReportActivity_> c = reportScreen();
        ((TextView) c.get().findViewById(R.id.report_edit)).setText("Bike stolen");
        // The submitReport requests already recorded are counted, so that the wait below only
        // succeeds on this send.
        int before = StubServer.requests("submitReport").size();
        c.get().findViewById(R.id.report_send).performClick();
        // The screen is torn down while its request is still in flight.
        c.pause().stop().destroy();
        waitFor(() -> StubServer.requests("submitReport").size() > before, 10000);
        Thread.sleep(500); // the answer reaches the closed screen
        // idle delivers the late reply's main-thread work to the destroyed screen; the test passes
        // if none of it throws.
        idle();
    }

    @Test
    public void emptyReportIsRefused() throws Exception {
        logInOnScreen();
        ReportActivity_ screen = reportScreen().get();
        // Sending with no text and no photo shows the empty_report_error toast.
        screen.findViewById(R.id.report_send).performClick();
        assertEquals(screen.getString(R.string.empty_report_error), ShadowToast.getTextOfLatestToast());
    }

    private static ActivityController<ReportActivity_> reportScreen() {
        // A Report with id "1" and title "Theft" is the extra the category click would pass. The
        // intent is built on the application context because no screen exists yet.
        Report report = new Report();
        report.id = "1";
        report.title = "Theft";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReportActivity_.class)
                .putExtra(ReportActivity.REPORT_EXTRA, report);
        return screen(ReportActivity_.class, intent);
    }
}
