/*
 * Exercises the emergency-contacts screens under Robolectric: the group grid on ContactsActivity,
 * the add-contact form, the own-number screen and ContactsService, all backed by the StubServer
 * through ServerApiAction_. Helpers request, addContact and api seed the gateway directly with
 * EmergencyContactsSendXML requests for customer 3. The screens are driven with real touch events
 * at computed coordinates through tapHeader, tapTile and tap. State is shared through static
 * Session fields and the CountryCacheManager singleton, which freshStart clears and refills before
 * each test. contact queries the gateway's full list, while group reads only the copy cached in
 * Session.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.cache.CountryCacheManager;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseXML;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.GroupsInContactsXML;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;
import com.mm.neopanicguard.neopg.service.ContactsService_;
import com.mm.neopanicguard.stubserver.StubServer;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.io.File;
import java.time.Duration;
import java.util.Base64;

import static com.mm.neopanicguard.neopg.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Emergency contacts in groups against the stand-in gateway, and the user's own number. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @After
    public void endScreensAndServices() {
        endAll();
    }

    /** Each test starts the app as a new process does: no country lists until the Application has started. */
    @Before
    public void freshStart() throws Exception {
        // The three caches are reached by field name, so renaming one makes getDeclaredField throw
        // and every test fail in setup.
        for (String cache : new String[]{"numberPrefixCache", "countryNameCache", "localeCache"}) {
            Field field = CountryCacheManager.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(CountryCacheManager.INSTANCE, null); // the singleton outlives each test's Application
        }
        // Calling onCreate after the caches are nulled refills them, as a new process would.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void groupsAndContactsAreManagedOnTheContactsScreen() throws Exception {
        logInOnScreen();
        // in focus, as a shown screen is: a header takes a tap only then
        ContactsActivity_ screen = screen(ContactsActivity_.class, null).windowFocusChanged(true).get();
        // The adapter and the default group both load asynchronously; a test taps headers only
        // after both exist.
        waitFor(() -> screen.contactsAdapter != null && group("Emergency contacts") != null, 10000);
        tapHeader(screen, null, 0); // the create-group tile
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.editText)).setText("Work");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grid shows one header per group plus the create-group tile, so with two groups it
        // must count three headers before Work is usable.
        waitFor(() -> group("Work") != null && screen.contactsAdapter.getNumHeaders() == Session.emergencyContactsResponseXML.groups.length + 1, 10000);
        // Eve is put in both groups so that removing her from one can be checked against the
        // other.
        addContact("Eve Stone", "447700900654", "Emergency contacts", "Work");
        tapHeader(screen, "Work", R.id.toggleEnableGroup);
        // Toggling the group's header is expected to leave its status as the string "0".
        waitFor(() -> "0".equals(group("Work").status), 10000);
        tapTile(screen, "Work", "Eve Stone", R.id.avatar, 0); // her saved form, the first form since the start
        assertEquals("44", ((TextView) launch(nextActivity()).findViewById(R.id.country_codes_edittext)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        idle();
        // She is deleted only from Emergency contacts, so the wait below expects her to remain
        // with Work as her single group.
        tapTile(screen, "Emergency contacts", "Eve Stone", R.id.delete_button, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> contact("Eve Stone").groups.length == 1 && "Work".equals(contact("Eve Stone").groups[0].name), 10000);
        // Removing the group itself is checked through the session cache, which must no longer
        // hold Work.
        tapHeader(screen, "Work", R.id.removeGroup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> group("Work") == null, 10000);
    }

    @Test
    public void pastedStyledGroupNameLosesItsDisallowedCharacters() throws Exception {
        logInOnScreen();
        ContactsActivity_ screen = screen(ContactsActivity_.class, null).windowFocusChanged(true).get();
        waitFor(() -> screen.contactsAdapter != null && group("Emergency contacts") != null, 10000);
        tapHeader(screen, null, 0); // the create-group tile
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
        SpannableString styled = new SpannableString("Night-shift");
        // The bold span covers the whole string, so the clipboard text carries styling as well as
        // the hyphen.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", styled));
        // Pasting goes through the text view's context-menu path, the same route a user's paste
        // takes, so any input filter on the field applies.
        name.onTextContextMenuItem(android.R.id.paste);
        // Only the hyphen is dropped; the letters and their case stay.
        assertEquals("Nightshift", name.getText().toString());
    }

    @Test
    public void groupChosenBeforeStaysUncheckedWhenTheListIsRedrawn() throws Exception {
        AddContactActivity_ screen = addContactScreen("447700900111"); // in Emergency contacts
        screen.findViewById(R.id.add_contact_groups_edittext).performClick();
        idle();
        // The groups dialog is a DialogFragment registered under the empty tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.groups_list);
        // The row index is taken from the group's position in the session array, which assumes the
        // list rows follow that array's order.
        int row = java.util.Arrays.asList(Session.emergencyContactsResponseXML.groups).indexOf(group("Emergency contacts"));
        // The form opened from Emergency contacts starts with that group checked, so this click
        // unchecks it.
        list.performItemClick(list.getChildAt(row), row, row);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); // redrawn, as when the dialog resumes
        // 100 ms of main-looper time lets the redraw take effect before the choice is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty groups field shows that the uncheck survived the redraw instead of being reset
        // to the original choice.
        assertEquals("", ((TextView) screen.findViewById(R.id.groups_edit_text)).getText().toString());
    }

    @Test
    public void longPressOnAnAvatarAsksToRemoveWithoutOpeningTheContact() throws Exception {
        logInOnScreen();
        EmergencyContactsSendXML first = request("group_add");
        // The gateway holds no group yet, so the test creates the default one itself before adding
        // Al.
        first.data.name = "Emergency contacts"; // as the screen names it on a first open
        api().createNewGroup(first);
        addContact("Al Long", "447700900111", "Emergency contacts");
        // Clearing the session copy makes the screen load groups and contacts from the gateway.
        Session.emergencyContactsResponseXML = null;
        ContactsActivity_ screen = screen(ContactsActivity_.class, null).get();
        waitFor(() -> screen.contactsAdapter != null && group("Emergency contacts") != null, 10000);
        // A 1000 ms hold between down and up makes the touch a long press.
        tapTile(screen, "Emergency contacts", "Al Long", R.id.avatar, 1000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No started activity means the press did not also open the contact's form.
        assertNull(nextActivity());
    }

    /** The address book: one person with one mobile number and one e-mail address. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static and mutable: the international-form test changes it and restores this value in
         * finally so other tests see the default.
         */
        static String number = "07700 900321";
        @Override public boolean onCreate() { return true; }
        /**
         * The query ignores projection, selection, arguments and sort order and always returns a
         * single-row cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c;
            // Rows are chosen by URI path: the phone path returns the number, the e-mail path the
            // address, and any other path the contact row with id 7.
            if (u.getPath().startsWith("/data/phones")) {
                (c = new MatrixCursor(new String[]{"data1", "data2"})).addRow(new Object[]{number, "2"});
            } else if (u.getPath().startsWith("/data/emails")) {
                (c = new MatrixCursor(new String[]{"data1", "data2"})).addRow(new Object[]{"dee@example.com", "1"});
            } else {
                (c = new MatrixCursor(new String[]{"display_name", "_id", "has_phone_number"})).addRow(new Object[]{"Dee Park", "7", "1"});
            }
            return c;
        }
        /**
         * All writes are no-ops, so nothing the screen tries to write back changes what query
         * returns.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactFromTheAddressBookIsSavedWithAPhotoToItsGroup() throws Exception {
        // Registering under the com.android.contacts authority makes the screen's queries reach
        // AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
        AddContactActivity_ screen = addContactScreen("");
        screen.findViewById(R.id.from_address_book_button).performClick();
        // The pick result is handed back through the intent the screen itself started, as contact
        // 7.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // The country-code field is hidden after a pick, but its text must still hold a code
        // because the saved number is built from it.
        assertEquals(View.GONE, screen.findViewById(R.id.country_codes_edittext).getVisibility());
        String code = ((TextView) screen.findViewById(R.id.country_codes_edittext)).getText().toString();
        assertFalse(code.isEmpty());
        File photo = File.createTempFile("photo", ".jpg");
        // A three-byte file keeps the later Base64 comparison exact.
        FileUtils.writeByteArrayToFile(photo, new byte[]{7, 8, 9});
        screen.findViewById(R.id.add_photo_button).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        screen.findViewById(R.id.save_group_button).performClick();
        idle();
        // Saving first asks for confirmation; the positive button sends the contact.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing, 10000);
        OneContactResponseXML saved = contact("Dee Park");
        // The national "07700 900321" loses its leading 0 and its spaces, giving the code followed
        // by 7700900321.
        assertEquals(code + "7700900321", saved.phone);
        assertEquals("dee@example.com", saved.email);
        assertEquals("Emergency contacts", saved.groups[0].name);
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{7, 8, 9}), saved.image);
    }

    @Test
    public void addressBookNumberInInternationalFormKeepsItsOwnCountryCode() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
        try {
            // Both the plus form and the 00 form must end up as 447700900321, with no second code
            // added in front; the number is the assertion message so a failure names the case.
            for (String number : new String[]{"+44 7700 900321", "0044 7700 900321"}) {
                AddressBook.number = number;
                AddContactActivity_ screen = addContactScreen("");
                screen.findViewById(R.id.from_address_book_button).performClick();
                shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
                screen.findViewById(R.id.save_group_button).performClick();
                idle();
                assertEquals(number, "447700900321",
                        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.phone_edit)).getText().toString());
            }
        } finally {
            AddressBook.number = "07700 900321";
        }
    }

    @Test
    public void invalidNumberIsRefused() throws Exception {
        // A text with no digits at all must be refused before anything is sent.
        AddContactActivity_ screen = addContactScreen("call me");
        screen.findViewById(R.id.save_group_button).performClick();
        idle();
        assertEquals(screen.getString(R.string.error_invalid_phone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open after the error so the user can correct the number.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void ownNumberIsConfirmedAndStored() throws Exception {
        logInOnScreen();
        ConfirmNumberActivity_ screen = screen(ConfirmNumberActivity_.class, null).get();
        assertEquals("44", ((TextView) screen.findViewById(R.id.country_codes_edittext)).getText().toString()); // the default, on the first open
        ((TextView) screen.findViewById(R.id.phone_2_edittext)).setText("7700900777");
        screen.findViewById(R.id.doneButton).performClick();
        waitFor(screen::isFinishing, 10000);
        // The session keeps the number with a leading plus, while the gateway's login reply
        // carries it without one, so the two checks compare different forms.
        assertEquals("+447700900777", Session.getInstance().getLoginResponse().userdetails.mobile);
        assertEquals("447700900777", new ServerApiAction_().doLogin("ann@example.com", "Guard-2024", "", "0", "0").userdetails.mobile);
    }

    @Test
    public void ownNumberTypedWithASeparatorAfterLeavingTheScreenAndAFailedUpdate() throws Exception {
        logInOnScreen();
        ActivityController<ConfirmNumberActivity_> c = screen(ConfirmNumberActivity_.class, null);
        ConfirmNumberActivity_ screen = c.pause().resume().get(); // the user switched apps and came back
        assertEquals(View.VISIBLE, screen.findViewById(R.id.country_codes_edittext).getVisibility());
        EditText number = (EditText) screen.findViewById(R.id.phone_2_edittext);
        // The keyboard's composing path is used so that the hyphen is stripped on input, not only
        // on save.
        number.onCreateInputConnection(new EditorInfo()).setComposingText("7700-900777", 1); // as a keyboard types
        assertEquals("7700900777", number.getText().toString());
        StubServer.stop(); // the gateway cannot be reached
        screen.findViewById(R.id.doneButton).performClick();
        // The update fails asynchronously, so the test polls until the connection-lost dialog is
        // the latest one shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && screen.getString(R.string.lost_data_connection)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void contactFormStillOffersCountryCodesAfterLeavingIt() throws Exception {
        logInOnScreen();
        // Pausing and resuming the form must leave the country-code field visible.
        AddContactActivity_ screen = screen(AddContactActivity_.class, null).pause().resume().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.country_codes_edittext).getVisibility());
    }

    @Test
    public void contactsScreenOutlivesAnUnreachableGatewayAndTurning() throws Exception {
        logInOnScreen();
        // Window focus is set because header taps register only on a focused screen.
        ActivityController<ContactsActivity_> c = screen(ContactsActivity_.class, null).windowFocusChanged(true);
        ContactsActivity_ screen = c.get();
        waitFor(() -> screen.contactsAdapter != null && group("Emergency contacts") != null, 10000);
        StubServer.stop();
        tapHeader(screen, "Emergency contacts", R.id.toggleEnableGroup);
        // A null progressDialog shows the spinner was dismissed before the error dialog was
        // checked.
        waitFor(() -> screen.progressDialog == null && screen.getString(R.string.lost_data_connection)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        c.recreate(); // turned: its reload fails and asks to try again
        waitFor(() -> asksToTryAgain(c.get()), 10000);
        // A second rotation must keep the error fragment without waiting, so the check below runs
        // at once.
        c.recreate();
        assertTrue(asksToTryAgain(c.get()));
    }

    /**
     * Returns true on the first ShowErrorFragment among the support fragments, false when there is
     * none.
     */
    private static boolean asksToTryAgain(ContactsActivity_ screen) {
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof ContactsActivity.ShowErrorFragment) return true;
        return false;
    }

    @Test
    public void contactsServiceRemovesContactsWithoutGroup() throws Exception {
        logInOnScreen();
        EmergencyContactsSendXML gym = request("group_add");
        gym.data.name = "Gym";
        api().createNewGroup(gym);
        addContact("Cy Lone", "447700900888", "Gym");
        // Removing Cy from Gym leaves him with no group at all while he still exists on the
        // gateway, as the next line asserts.
        EmergencyContactsSendXML remove = request("group_delete");
        remove.data.group = "Gym";
        api().deleteContactFromGroup(remove);
        assertNotNull(contact("Cy Lone"));
        // One service command must remove the group-less contact; the wait polls the gateway until
        // he is gone.
        service(ContactsService_.class, null).startCommand(0, 1);
        waitFor(() -> contact("Cy Lone") == null, 10000);
    }

    /**
     * Logs in, drops the cached contacts and opens the contacts screen so it reloads them, then
     * opens the form for the default group with Bob Ray's name, an e-mail and the given phone
     * text; an empty phone suits the address-book tests.
     */
    private static AddContactActivity_ addContactScreen(String phone) throws Exception {
        logInOnScreen();
        Session.emergencyContactsResponseXML = null;
        screen(ContactsActivity_.class, null);
        waitFor(() -> Session.emergencyContactsResponseXML != null && group("Emergency contacts") != null, 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContactActivity_.class)
                .putExtra("OneGroupResponseXML", group("Emergency contacts"));
        AddContactActivity_ screen = screen(AddContactActivity_.class, intent).get();
        ((TextView) screen.findViewById(R.id.first_name_text_view)).setText("Bob");
        ((TextView) screen.findViewById(R.id.last_name_text_view)).setText("Ray");
        ((TextView) screen.findViewById(R.id.phone_edit_text)).setText(phone);
        ((TextView) screen.findViewById(R.id.email_edit_text)).setText("bob@example.com");
        return screen;
    }

    /** A finger's tap on the control (0: anywhere) of the header titled group, null the create-group tile. */
    private static void tapHeader(ContactsActivity_ screen, String group, int control) {
        StickyGridHeadersGridView grid = screen.stickyGridHeadersGridView;
        // Drawing onto an off-screen bitmap forces the grid to lay out its headers, which the
        // search below relies on.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888))); // lays headers out, as on a screen
        for (int i = 0; i < grid.getChildCount(); i++) {
            // getHeaderAt returns null for rows that are not headers, so those rows are skipped.
            View header = grid.getHeaderAt(i);
            TextView title = header == null ? null : (TextView) header.findViewById(R.id.grout_title_text_view);
            // A header without a title view matches only when group is null, which is how the
            // create-group tile is found; any other header matches by exact title.
            if (header != null && (title == null ? group == null : title.getText().toString().equals(group))) {
                // Control 0 taps the middle of the whole header instead of a control inside it.
                View c = control == 0 ? header : header.findViewById(control);
                int[] at = new int[2];
                grid.getLocationInWindow(at);
                // The tap point is the grid's window position plus its left padding and the row's
                // top, plus the control's offset and half its size; e.g. grid at (0,100), padding
                // 8, control left 20 width 40 gives x = 0+8+20+20 = 48.
                tap(screen, at[0] + grid.getPaddingLeft() + c.getLeft() + c.getWidth() / 2, at[1] + grid.getChildAt(i).getTop() + c.getTop() + c.getHeight() / 2, 0);
                return;
            }
        }
        fail("no header " + group);
    }

    /** A finger's tap on the control of the contact's tile under the header titled group, held down that many ms more. */
    private static void tapTile(ContactsActivity_ screen, String group, String contact, int control, long hold) {
        StickyGridHeadersGridView grid = screen.stickyGridHeadersGridView;
        // Holds the title of the last header passed, so each tile is matched by the group it sits
        // under.
        String under = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getHeaderAt(i), name = grid.getChildAt(i).findViewById(R.id.user_name_textview);
            if (header != null && header.findViewById(R.id.grout_title_text_view) != null) {
                under = ((TextView) header.findViewById(R.id.grout_title_text_view)).getText().toString();
            } else if (group.equals(under) && name != null && contact.equals(((TextView) name).getText().toString())) {
                int[] at = new int[2];
                View c = grid.getChildAt(i).findViewById(control);
                // Here the control's own window position is used directly, unlike tapHeader, which
                // works from the grid and row offsets.
                c.getLocationInWindow(at);
                tap(screen, at[0] + c.getWidth() / 2, at[1] + c.getHeight() / 2, hold);
                return;
            }
        }
        fail("no " + contact + " under " + group);
    }

    /**
     * Sends a down and an up at the same point with hold ms of looper time between them, then 500
     * ms more so click or long-press handlers and any dialog can run.
     */
    private static void tap(Activity screen, float x, float y, long hold) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        // The up event is stamped 50 + hold ms after the down, e.g. 1050 ms for a 1000 ms hold, so
        // the view measures the press length as intended.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + hold, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads only the session's cached list, so it returns null until a screen has loaded the
     * groups; name must not be null.
     */
    private static OneGroupResponseXML group(String name) {
        EmergencyContactsResponseXML all = Session.emergencyContactsResponseXML;
        if (all != null && all.groups != null) for (OneGroupResponseXML g : all.groups) if (name.equals(g.name)) return g;
        return null;
    }

    /**
     * Asks the gateway on every call, so it sees changes the session cache has not yet picked up;
     * returns null when no contact has that name.
     */
    private static OneContactResponseXML contact(String name) {
        EmergencyContactsResponseXML all = api().getAllContacts(request("get_all"));
        if (all.contacts != null) for (OneContactResponseXML c : all.contacts) if (name.equals(c.name)) return c;
        return null;
    }

    /** Saves a contact in its groups on the gateway, as AddContactActivity sends it. */
    private static void addContact(String name, String mobile, String... groups) {
        EmergencyContactsSendXML add = request("add");
        add.data.name = name;
        add.data.mobile = mobile;
        // The groups array is sized to the number of names given before each slot is filled.
        add.data.reInitGroups(groups.length);
        for (int i = 0; i < groups.length; i++) {
            add.data.groups[i] = new GroupsInContactsXML();
            add.data.groups[i].name = groups[i];
        }
        api().createUpdateContact(add);
    }

    private static ServerApiAction_ api() {
        return new ServerApiAction_();
    }

    /**
     * Every request is built for customer id 3 with the given action; callers fill in the rest of
     * data.
     */
    private static EmergencyContactsSendXML request(String action) {
        EmergencyContactsSendXML xml = new EmergencyContactsSendXML();
        xml.action = action;
        xml.data.customer_id = "3";
        return xml;
    }
}
