/*
 * Exercises the screen reached after login under Robolectric: drawer rows, bottom tabs, the home
 * fragment's receivers and slide-to-alert, settings rows, web pages, the tutorial dialogs,
 * evidence upload, avatar crop and alarm profiles. Most tests log in through the shared support,
 * then click views and check the fragment in content_frame, the next started activity or service,
 * stored preferences, or what the stub server received or recorded. tapDrawer, content, dynamic
 * and findWebView are static helpers that build on the drawer's sideMenuAdapter and the fragment
 * manager. Uploads and gateway saves finish asynchronously, so those results are polled with
 * waitFor; screen changes are read right after idle.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.SettingsFragment;
import com.mm.neopanicguard.neopg.fragment.JourneyTest;
import com.mm.neopanicguard.neopg.fragment.MeetingTest;
import com.mm.neopanicguard.neopg.fragment.WebPageFragment;
import com.mm.neopanicguard.neopg.util.TutorialHelper;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.receiver.StartAlertReceiver;
import com.soundcloud.android.crop.CropImageActivity;

import org.robolectric.android.controller.ActivityController;
import com.mm.neopanicguard.neopg.service.LocationService_;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.io.File;
import java.io.FileOutputStream;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login: drawer, tabs, home, settings, web pages, evidence, tutorials. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Taps the drawer row at this position. */
    static void tapDrawer(MainActivity main, int position) {
        // The row's view is created by the adapter with the drawer list as parent and clicked
        // directly, so no drawer animation has to run first.
        ListView list = (ListView) main.findViewById(R.id.left_drawerlist);
        main.sideMenuAdapter.getView(position, null, list).performClick();
        // Callers read the result right after this returns, so the looper is idled here once the
        // click has posted its work.
        idle();
    }

    /**
     * Gives whatever fragment currently fills content_frame, or null if there is none.
     */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns the first dynamic drawer row whose URL starts with the prefix, or -1 when none does;
     * for example "tel:" finds the call row and "http" the first web row.
     */
    static int dynamic(MainActivity main, String prefix) {
        for (int i = 0; i < main.sideMenuAdapter.getCount(); i++)
            if (main.sideMenuAdapter.isDynamic(i) && main.sideMenuAdapter.getUrlForButton(i).startsWith(prefix)) return i;
        return -1;
    }

    @After
    public void endScreensAndServices() {
        endAll();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeWithTabsAfterLogin() throws Exception {
        ActionActivity_ main = logIn();
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_journey).getVisibility());
        // Saving a screenshot needs real drawing, which the native graphics mode on this test
        // provides.
        screenshot(main, "4-main");
    }

    @Test
    public void drawerAndTabsOpenTheirScreens() throws Exception {
        ActionActivity_ main = logIn();
        tapDrawer(main, main.sideMenuAdapter.getContactsIndex());
        assertEquals(ContactsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        // Every evidence row is tapped, but only the next queued start is checked afterwards, so
        // at least one evidence row must exist for that check to find an intent.
        for (int i = 0; i < main.sideMenuAdapter.getCount(); i++) {
            if (main.sideMenuAdapter.isEvidence(i)) tapDrawer(main, i);
        }
        assertEquals(EvidenceActivity_.class.getName(), nextActivity().getComponent().getClassName());
        tapDrawer(main, dynamic(main, "tel:"));
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dynamic call row must start a direct call, with the number taken from that row's
        // tel: URL.
        assertEquals("tel:+442079460000", call.getDataString());
        tapDrawer(main, dynamic(main, "http"));
        // Unlike the call row, an http row opens a WebPageFragment inside the main screen rather
        // than starting another activity.
        assertTrue(content(main) instanceof WebPageFragment);
        tapDrawer(main, main.sideMenuAdapter.getSettingsIndex());
        assertTrue(content(main) instanceof SettingsFragment);
        main.findViewById(R.id.btn_meeting).performClick();
        idle();
        // The meeting and journey tabs are identified by their fragment tags, because those
        // fragments are not checked by class.
        assertEquals("MeetingFragment", content(main).getTag());
        main.findViewById(R.id.btn_journey).performClick();
        idle();
        assertEquals("JourneyFragment", content(main).getTag());
        main.findViewById(R.id.btn_home).performClick();
        idle();
        assertTrue(content(main) instanceof HomeFragment);
        main.findViewById(R.id.btn_exit).performClick();
        idle();
        // The exit tab adds a fragment tagged ReportsFragment to the manager rather than swapping
        // content_frame, so it is looked up by tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ReportsFragment"));
    }

    @Test
    public void webPagesLoadTheirUrls() throws Exception {
        ActionActivity_ main = logIn();
        tapDrawer(main, main.sideMenuAdapter.getProfileIndex());
        WebView web = findWebView((ViewGroup) content(main).getView());
        // The profile row must load the autologin link from the stored login answer, with no other
        // URL in between.
        assertEquals(Session.getInstance().getLoginResponse().autologin_link, shadowOf(web).getLastLoadedUrl());
        tapDrawer(main, dynamic(main, "http"));
        web = findWebView((ViewGroup) content(main).getView());
        // The first http drawer row is expected to point at the help page.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/help"));
        HowItWorksWebViewActivity_ how = screen(HowItWorksWebViewActivity_.class, null).get();
        URL guide = new URL(shadowOf((WebView) how.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The how-it-works screen is started separately and its page is fetched whole, with the
        // same Scanner idiom as the sign-up test.
        assertTrue(new Scanner(guide.openStream()).useDelimiter("\\A").next().contains("<h1>How the panic button works</h1>"));
    }

    @Test
    public void homeUnregistersItsProgressReceiversWhenStoppedAfterAPause() throws Exception {
        logIn();
        Application app = RuntimeEnvironment.getApplication();
        // Counting the receivers that match this broadcast before the lifecycle below shows
        // whether the new screen leaves extra ones registered.
        Intent progress = new Intent(HomeFragment.JOURNEY_INTENT);
        int before = shadowOf(app).getReceiversForIntent(progress).size();
        // A second main screen goes through pause, resume, pause and stop, so a receiver
        // registered on the second resume must be unregistered by the stop for the count to match.
        screen(ActionActivity_.class, new Intent(app, ActionActivity_.class)).pause().resume().pause().stop();
        assertEquals(before, shadowOf(app).getReceiversForIntent(progress).size());
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree holds none.
     */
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
        ActionActivity_ main = logIn();
        tapDrawer(main, main.sideMenuAdapter.getSettingsIndex());
        main.findViewById(R.id.your_alarm_profile_tag).performClick();
        assertEquals(AlarmProfileListActivity_.class.getName(), nextActivity().getComponent().getClassName());
        main.findViewById(R.id.soft_alert_row).performClick();
        // Tapping the soft-alert row must leave the stored soft-alert status set to true.
        assertTrue(Storage.getInstance(main).getSoftAlertStatus());
        main.findViewById(R.id.not_sent_videos_row).performClick();
        NotSentVideoActivity_ videos = launch(nextActivity()); // nothing recorded yet: no video folder
        assertEquals(0, ((ListView) videos.findViewById(R.id.listViewVideos)).getAdapter().getCount());
        main.findViewById(R.id.mandown_profile_row).performClick();
        assertEquals(MandownSettingsActivity_.class.getName(), nextActivity().getComponent().getClassName());
        // Session.isJourneyStart is a static flag; while it is true, the test alert must start no
        // activity and must show the test-alert error dialog instead.
        Session.isJourneyStart = true;
        main.findViewById(R.id.test_alert_button).performClick();
        idle();
        assertNull(nextActivity());
        assertEquals(main.getString(R.string.test_alert_error),
                String.valueOf(shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage()));
        // Cleared before the second tap so the same button now starts the alarm screen, and so the
        // flag is not left set.
        Session.isJourneyStart = false;
        main.findViewById(R.id.test_alert_button).performClick();
        assertEquals(AlarmActivity_.class.getName(), nextActivity().getComponent().getClassName());
        main.findViewById(R.id.tracking_level).performClick();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(2, Storage.getInstance(main).getTrakingLevel());
        // Changing the level must also start LocationService_ with UPDATE_LOCATION_REQUEST set, so
        // the service applies the new level.
        assertTrue(nextService(LocationService_.class).getBooleanExtra("UPDATE_LOCATION_REQUEST", false));
    }

    @Test
    public void tutorialShowsStepsAndSkip() throws Exception {
        logIn();
        // Resetting after login makes the next main screen show the main tutorial from its first
        // step.
        TutorialHelper.resetTutorials(RuntimeEnvironment.getApplication());
        ActionActivity_ main = launch(new Intent(RuntimeEnvironment.getApplication(), ActionActivity_.class));
        DialogFragment step = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        // The welcome title is the resource text with its {brand} placeholder replaced by the app
        // name.
        assertEquals(main.getString(R.string.lb_tut_welcome_t).replace("{brand}", main.getString(R.string.app_name)), ((TextView) step.getView().findViewById(R.id.tutorial_title)).getText().toString());
        // Each pass presses next and advances the looper clock by one second, so delayed posts
        // run; the dialog is looked up again each time because every step is a new fragment under
        // the same tag.
        for (int next = 0; next < 3; next++) { // on to step 4, shown over the page it tells of
            step.getView().findViewById(R.id.tutorial_btn_primary).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.drawerLayout.computeScroll(); // what the next frame does: the drawer settles open
            idle();
            step = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        }
        // By the fourth step the tutorial has switched the content to the profile page, and the
        // step's title names that menu entry.
        assertEquals("ProfileFragment", content(main).getTag());
        assertEquals(main.getString(R.string.menu_array_profile), ((TextView) step.getView().findViewById(R.id.tutorial_title)).getText().toString());
        // The secondary button skips the tutorial, after which the main tutorial must no longer be
        // due.
        step.getView().findViewById(R.id.tutorial_btn_secondary).performClick();
        idle();
        assertFalse(TutorialHelper.needShowTutorial(main, TutorialHelper.TutorialType.MAIN));
    }

    @Test
    public void tutorialStepShownBeforeTheTutorialRestartsKeepsItsNextStep() throws Exception {
        logIn();
        TutorialHelper.resetTutorials(RuntimeEnvironment.getApplication());
        ActivityController<ActionActivity_> c = screen(ActionActivity_.class, new Intent(RuntimeEnvironment.getApplication(), ActionActivity_.class));
        ActionActivity_ main = c.get();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG")).getView().findViewById(R.id.tutorial_btn_primary).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerLayout.computeScroll(); // the drawer settles open: the second step, on contacts
        idle();
        // A reference to this contacts step is kept so it can be pressed after the restarted
        // tutorial has been dismissed.
        DialogFragment contacts = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        c.pause().resume(); // Home starts the tutorial again over it; the user skips that one
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG")).getView().findViewById(R.id.tutorial_btn_secondary).performClick();
        idle();
        // Pressing next on the older contacts step must still move on to the settings step, not to
        // a step of the restarted run.
        contacts.getView().findViewById(R.id.tutorial_btn_primary).performClick();
        idle();
        DialogFragment next = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        assertEquals(main.getString(R.string.lb_tut_settings_t), ((TextView) next.getView().findViewById(R.id.tutorial_title)).getText().toString());
    }

    @Test
    public void evidenceDetailsAreAnsweredAfterTheScreenIsRecreated() throws Exception {
        logIn();
        ActivityController<EvidenceActivity_> c = screen(EvidenceActivity_.class, null);
        // Choosing a photo starts an activity for a result, which the test answers by hand below
        // with a small file.
        c.get().findViewById(R.id.evidence_choose_photo).performClick();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "evidence-turned.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{5, 6});
        out.close();
        // The reply goes to the exact request the screen made, with the file's URI as its data.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        c.recreate(); // the phone is turned
        // The details dialog is looked up in the recreated screen, so it must have been restored
        // there together with the chosen photo.
        AlertDialog details = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ((EditText) details.findViewById(R.id.title_edit_text)).setText("Broken window");
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The upload finishes asynchronously, and the screen finishes once it is done, so
        // isFinishing is polled.
        waitFor(c.get()::isFinishing, 10000);
        // The stub must have received the file's exact bytes under the file's name.
        assertArrayEquals(new byte[]{5, 6}, StubServer.received(photo.getName()));
    }

    @Test
    public void evidenceIsPhotographedDescribedAndUploaded() throws Exception {
        logIn();
        EvidenceActivity_ evidence = screen(EvidenceActivity_.class, null).get();
        evidence.findViewById(R.id.evidence_choose_photo).performClick();
        Intent pick = shadowOf(evidence).getNextStartedActivityForResult().intent;
        // The photo request must be a chooser intent, which lets the user pick a source.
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
        idle();
        waitFor(evidence::isFinishing, 10000);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, StubServer.received(photo.getName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar is decoded from the cropped file
    public void homeSlidesToAlertAndUploadsNewAvatar() throws Exception {
        ActionActivity_ main = logIn();
        final String journey = JourneyTest.startJourneyWithMeetingOnGateway();
        SeekBar slide = (SeekBar) main.findViewById(R.id.slide_to_activate_seekbar);
        // Sets progress 20, 40, 60, 80 and then 100 (five steps), as a drag along the slider
        // would.
        for (int progress = 20; progress <= 100; progress += 20) slide.setProgress(progress);
        Application app = RuntimeEnvironment.getApplication();
        // The first broadcast sent must target StartAlertReceiver, which the slide is expected to
        // fire.
        assertEquals(StartAlertReceiver.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        // The alert must also cause the running journey to be cancelled on the gateway.
        waitFor(() -> "cancelled".equals(StubServer.journeyStatus(journey)), 10000);
        main.findViewById(R.id.avatar_image_view).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = jpeg(new File(app.getCacheDir(), "me.jpg"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked image must lead straight to a crop request, whose output URI says where the
        // cropped file is expected.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop screen never runs here, so the test writes a JPEG at the crop's output path
        // itself before answering the request.
        jpeg(new File(cropped.getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        waitFor(() -> Storage.getInstance(app).getUrlAvatarPath().endsWith("-1.jpg") // the new avatar, fetched back to show
                && Storage.getInstance(app).getAvatarPath() != null && new File(Storage.getInstance(app).getAvatarPath()).length() > 0, 10000);
    }

    /**
     * Writes a blank 40 by 40 ARGB bitmap as JPEG at quality 90 and returns the same file, giving
     * the app a decodable image.
     */
    static File jpeg(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void alarmProfileIsEditedSavedAndChosen() throws Exception {
        // The server is started here because this class has no setUp that starts it.
        startServer();
        logIn();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<EditAlarmProfileActivity_> edit = screen(EditAlarmProfileActivity_.class,
                new Intent(app, EditAlarmProfileActivity_.class).putExtra("ViewTag", "edit_personal"));
        ((SeekBar) edit.get().findViewById(R.id.shake_strength_seek_bar)).setProgress(40);
        edit.get().findViewById(R.id.save).performClick();
        // The preference is checked only after the pause, once the screen has gone through the
        // lifecycle step where the value is expected to be stored.
        edit.pause();
        assertEquals("40", app.getSharedPreferences("personal_profile", 0).getString("shake_strength", null));
        // Each poll logs in again through the API and reads the personal profile's shake strength
        // back from the gateway until it shows 40.
        waitFor(() -> new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "0", "0").mobileSettings.alarmProfiles.personal.shakeStrength == 40, 10000);
        ActivityController<AlarmProfileListActivity_> list = screen(AlarmProfileListActivity_.class, null);
        list.get().findViewById(R.id.stealth_radio_button).performClick();
        // The chosen profile is checked after the pause, where it must be stored as "stealth".
        list.pause();
        assertEquals("stealth", Storage.getInstance(app).getProfile());
    }

    @Test
    public void switchingProfileSavesTheLeftOneOnTheGateway() throws Exception {
        MeetingTest.storedLogin();
        EditAlarmProfileActivity_ edit = screen(EditAlarmProfileActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), EditAlarmProfileActivity_.class).putExtra("ViewTag", "edit_personal")).get();
        ((SeekBar) edit.findViewById(R.id.shake_strength_seek_bar)).setProgress(45);
        ((RadioGroup) edit.findViewById(R.id.mode_radiogroup)).check(R.id.mode_stealth);
        waitFor(() -> new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12")
                .mobileSettings.alarmProfiles.personal.shakeStrength == 45, 10000);
    }
}
