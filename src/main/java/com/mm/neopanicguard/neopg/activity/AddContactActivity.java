/*
 * Handles adding or editing one emergency contact and saving it to the server. In edit mode the
 * fields come from the contact cached in Session. Otherwise the user fills them from the device
 * address book or types them, with a chosen country-code prefix. Group and country-code choices
 * come back from dialog fragments through the two callback interfaces and are kept in ids and the
 * code view. saveContact normalises the phone, builds and validates an EmergencyContactsSendXML,
 * then asks the user to confirm the number. The confirmed request is sent in the background, the
 * cached contact list is reloaded, and checkResult closes the screen or shows the error. The flags
 * updateAction and isFromAddressBook decide which fields are shown and how the phone prefix is
 * built.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.CountryCacheManager;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.CountryCodesListFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.GroupListFragment;
import com.mm.neopanicguard.neopg.objects.Contact;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.GroupsInContactsXML;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;
import com.mm.neopanicguard.neopg.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

/**
 * AndroidAnnotations generates a subclass of this activity that binds the views, extras, beans and
 * REST client declared below and runs the annotated callbacks.
 */
@EActivity(R.layout.activity_add_contact)
public class AddContactActivity extends BaseActivity implements GroupListFragment.OnGroupsChecked, CountryCodesListFragment.OnCodeChecked {

    /**
     * Shows the photo taken from a picked address-book contact or the image chosen through the
     * photo picker.
     */
    @ViewById(R.id.emergency_contacts)
    ImageView contacgtAvatar;

    @ViewById(R.id.reset_button)
    Button eraseButton;

    @ViewById(R.id.from_address_book_button)
    Button fromAddressBook;

    @ViewById(R.id.email_spiner)
    Spinner emailSpiner;

    @ViewById(R.id.phone_spiner)
    Spinner phoneSpiner;

    @ViewById(R.id.first_name_text_view)
    TextView firsNameTextView;

    @ViewById(R.id.last_name_text_view)
    TextView lastNameTextView;

    @ViewById(R.id.email_edit_text)
    EditText emailEditText;

    @ViewById(R.id.phone_edit_text)
    EditText phoneEditText;

    /**
     * Holds the selected country-code prefix as text, and its visibility doubles as a flag that
     * saveContact reads when building the phone number.
     */
    @ViewById(R.id.country_codes_edittext)
    TextView countryCodes;

    /**
     * Shows the selected group names joined with "; ", for display only; the real selection is
     * kept in ids.
     */
    @ViewById(R.id.groups_edit_text)
    EditText addGroupsEditText;

    /**
     * When true, the screen edits the cached contact whose id equals contactID, saveContact skips
     * the country-code check, and the request action becomes "update".
     */
    @Extra("update")
    boolean updateAction = false;

    /**
     * Compared with each cached contact's id in edit mode; if none matches, the fields stay empty.
     */
    @Extra("id")
    String contactID;

    @Extra("groupNameId")
    int groupNameId = -1;

    /**
     * Adapters and backing lists for the multi-value case; populateEmails and populatePhone build
     * new lists on every address-book pick.
     */
    ArrayAdapter<String> emailsAdapter;
    ArrayAdapter<String> phoneAdapter;
    ArrayList<String> emailsList;
    ArrayList<String> listPhones;

    @RestService
    ServerApiAction apiAction;

    /**
     * In add mode this group is preselected: its name fills the groups field and its id goes into
     * ids.
     */
    @Extra("OneGroupResponseXML")
    OneGroupResponseXML groupResponseXML;

    /**
     * Ids of the selected groups. ifUpdateInitViews, the add-mode preselection and groupsPickedUp
     * fill it, and saveContact turns each id into a group name and status.
     */
    ArrayList<String> ids = new ArrayList<String>();

    /**
     * Set true after a successful address-book pick and false by the reset button; it hides the
     * country-code view and changes how saveContact prefixes the phone.
     */
    boolean isFromAddressBook = false;
    /**
     * Request code for the contact picker, which onActivityResult tells apart from the photo
     * request code.
     */
    public final static int FROM_ADDRESS_BOOK = 100;

    /**
     * Request code for the image picker; it must differ from FROM_ADDRESS_BOOK because both
     * results arrive in the same onActivityResult.
     */
    private static int ACTIVITY_RESULT_SELECT_PHOTO = 111;

    @Extra("message")
    String messageString = null;

    /**
     * The cached contact being edited; it stays null in add mode or when no cached id matches, and
     * then saveContact sends no id.
     */
    OneContactResponseXML contactResponseXML = null;

    /**
     * Result of the latest address-book pick, replaced by parseData on every pick.
     */
    Contact contact = new Contact();

    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Base64 form of a picked image, sent as the contact image; it stays empty unless the photo
     * picker returned a usable file.
     */
    String base64String = "";


    @Override
    protected void onPause() {
        super.onPause();
        // The code view is hidden while paused and shown again by onResume according to
        // isFromAddressBook.
        countryCodes.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads country data so the code list and default prefix are current before the code
        // view is shown again.
        CountryCacheManager.INSTANCE.reloadCountryInformation(this);
        // onPause hid the code view; it comes back as the flow shows it.
        showOrHideCountryCodeSpinner();
    }

    @Click(R.id.from_address_book_button)
    void getFromAddressBook() {
        // After the first pick, the reset button replaces the address-book button until
        // eraseActivity swaps them back.
        if (eraseButton.getVisibility() == View.GONE) {
            eraseButton.setVisibility(View.VISIBLE);
            fromAddressBook.setVisibility(View.GONE);
        }
        // Opens the system contact picker; the chosen contact URI comes back in onActivityResult
        // under FROM_ADDRESS_BOOK.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, FROM_ADDRESS_BOOK);
    }

    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * Also called from onResume, onActivityResult and the reset button, not only after views are
     * bound.
     */
    @AfterViews
    void showOrHideCountryCodeSpinner() {
        // Address-book numbers get their prefix from the number itself or the default prefix, so
        // the code view is only shown for typed or edited numbers.
        if(isFromAddressBook) {
            countryCodes.setVisibility(View.GONE);
        } else {
            countryCodes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits a stored phone into a known country code and the rest. For "4412345", with "44" among
     * the cached codes, the code view gets "44" and the phone field gets "12345". The first code
     * in the order getCountryCodes returns that is a prefix wins. A number starting with "0" skips
     * the search. With no match, the default prefix is shown and the whole number goes into the
     * field. The field is read from contactResponseXML.phone, which is the same value passed in at
     * the one call shown.
     */
    void setDefaultCountryCode(String phone) {
        if(phone.indexOf("0") != 0) {
            List<String> sortedCodes = Arrays.asList(CountryCacheManager.INSTANCE.getCountryCodes());
            for(String countryCode : sortedCodes) {
                if(phone.indexOf(countryCode) == 0) {
                    countryCodes.setText(countryCode);
                    phoneEditText.setText(phone.substring(countryCode.length()));
                    return;
                }
            }
        }
        countryCodes.setText(CountryCacheManager.INSTANCE.getDefaultCountryPrefix());
        phoneEditText.setText(contactResponseXML.phone);
    }

    @Click(R.id.reset_button)
    void eraseActivity() {
        // Acts only after a pick, while the reset button is visible, and turns the form back into
        // manual entry.
        if (eraseButton.getVisibility() == View.VISIBLE) {
            eraseButton.setVisibility(View.GONE);
            fromAddressBook.setVisibility(View.VISIBLE);
            phoneSpiner.setVisibility(View.GONE);
            emailSpiner.setVisibility(View.GONE);

            lastNameTextView.setText("");
            firsNameTextView.setText("");
            phoneEditText.setText("");
            emailEditText.setText("");
            // The flag must be cleared before showOrHideCountryCodeSpinner so that the code view
            // reappears for typed numbers.
            isFromAddressBook = false;
            showOrHideCountryCodeSpinner();
        }
    }

    @Click(R.id.country_codes_button)
    void setUpCountryCodes() {
        // The picked code comes back through phoneCodePickedUp.
        DialogFragment countryCodesListFragment = CountryCodesListFragment.newInstance();
        countryCodesListFragment.show(getSupportFragmentManager(), "");
    }

    @AfterInject
    void setExceptionHandler() {
        // Runs after injection, so apiAction already exists; server errors from later calls then
        // go to myErrorHandler.
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @AfterViews
    void ifUpdateInitViews() {
        if (updateAction) {
            // Linear scan of the cached contacts; if two share contactID, the later one wins.
            for (int j = 0; j < Session.emergencyContactsResponseXML.contacts.length; j++) {

                if (Session.emergencyContactsResponseXML.contacts[j].id.equals(contactID)) {
                    contactResponseXML = Session.emergencyContactsResponseXML.contacts[j];
                }
            }
            if (contactResponseXML != null) {
                // The name is split at its first space, so "Anna Maria Lee" gives first name
                // "Anna" and last name "Maria Lee"; a name with no space fills only the first
                // name.
                if (contactResponseXML.name.contains(" ")) {
                    firsNameTextView.setText(contactResponseXML.name.substring(0, contactResponseXML.name.indexOf(" ")).trim());
                } else {
                    firsNameTextView.setText(contactResponseXML.name.trim());
                }
                if (contactResponseXML.name.contains(" ")) {
                    lastNameTextView.setText(contactResponseXML.name.substring(contactResponseXML.name.indexOf(" ")).trim());
                }
                setDefaultCountryCode(contactResponseXML.phone);
                emailEditText.setText(contactResponseXML.email);

                String s = "";
                // The contact's groups are matched to the cached groups by name, because the id is
                // taken from the cached group. Names appear in cached-group order, and a null name
                // on either side never matches.
                for (int i = 0; i < Session.emergencyContactsResponseXML.groups.length; i++) {
                    for (int j = 0; j < contactResponseXML.groups.length; j++) {
                        if ((Session.emergencyContactsResponseXML.groups[i].name != null) && (contactResponseXML.groups[j].name != null) && (Session.emergencyContactsResponseXML.groups[i].name.equals(contactResponseXML.groups[j].name))) {
                            s = s + contactResponseXML.groups[j].name + "; ";
                            ids.add(Session.emergencyContactsResponseXML.groups[i].id);
                        }
                    }
                }
                addGroupsEditText.setText(s);

            }
        } else {
            String s = "";
            // In add mode the only preselection is the group passed in the extra, and the code
            // view starts at the default prefix.
            if(groupResponseXML != null) {
                s = groupResponseXML.name;
                ids.add(groupResponseXML.id);
            }
            addGroupsEditText.setText(s);
            countryCodes.setText(CountryCacheManager.INSTANCE.getDefaultCountryPrefix());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the display name, _ID and HAS_PHONE_NUMBER from the picked contact row, and tries to
     * load its photo. It then collects emails and phones by that id. Any exception while loading
     * the photo is caught and only logged, so the text data still loads. If the query returns no
     * row, the Contact is returned with its default fields.
     */
    private Contact parseData(Intent data) {

        Cursor c = null;
        String id = null;
        String hasPhone = null;
        Contact contact = new Contact();
        Uri contactUri = data.getData();
        c = getContentResolver().query(contactUri, null, null, null, null);
        if ((c != null) && (c.moveToFirst())) {
            int collumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (collumn != -1) {
                contact.name = c.getString(collumn);
            }
            collumn = c.getColumnIndex(ContactsContract.Contacts._ID);
            if (collumn != -1) {
                id = c.getString(collumn);
            }
            collumn = c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            if (collumn != -1) {
                hasPhone = c.getString(collumn);
            }
            try {
                retrieveContactPhoto(contactUri);
            } catch (Exception e) {
                Log.e("PANIC_GUARD", "NO PHOTO");
            }
            contact.emails = populateEmails(id);
            contact.phones = populatePhone(id, hasPhone);
        }
        return contact;
    }

    private void retrieveContactPhoto(Uri contactUri) {
        // Looks up the contact's _ID again from the picked URI, rebuilds a Contacts URI from it
        // and decodes the photo stream into the avatar view.
        Cursor cursorID = getContentResolver().query(contactUri,
                new String[]{ContactsContract.Data._ID},
                null,
                null,
                null);
        String contact_id = null;

        if (cursorID.moveToFirst()) {
            contact_id = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Data._ID));
        }
        // запрос на получение фото
        InputStream inputStream = null;
        try {
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            Long.valueOf(contact_id))
            );

            if (inputStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(inputStream);
                contacgtAvatar.setImageBitmap(photo);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when id is null, otherwise an array, possibly empty, of every email stored for
     * that contact id, each passed through cleanEmail.
     */
    private String[] populateEmails(String id) {
        String[] array = null;
        if (id != null) {
            Cursor emailCursor = null;
            int collumn = -1;
            emailsList = new ArrayList<>();
            emailCursor = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                            ContactsContract.CommonDataKinds.Email.DATA,
                            ContactsContract.CommonDataKinds.Email.TYPE
                    }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
            if ((emailCursor != null) && (emailCursor.getCount() != 0)) {
                emailCursor.moveToFirst();
                collumn = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if (collumn != -1) {
                    do {
                        String email = emailCursor.getString(collumn);
                        email = cleanEmail(email);
                        emailsList.add(email);

                    }

                    while (emailCursor.moveToNext());
                }
            }
            if (emailCursor != null) {
                emailCursor.close();
            }
            array = emailsList.toArray(new String[emailsList.size()]);
        }
        return array;
    }

    /**
     * Returns null when id is null. It returns an empty array when HAS_PHONE_NUMBER is not "1".
     * Otherwise each number gets its localized type label appended. A row whose type is not among
     * the cases in the switch is left out.
     */
    private String[] populatePhone(String id, String hasPhone) {
        String[] phoneArray = null;
        if (id == null) {

        } else {
            Cursor phoneCursor = null;
            int collumn_number = -1;
            int collumn_type = -1;
            listPhones = new ArrayList<>();
            if ((hasPhone != null) && (Integer.parseInt(hasPhone) == 1)) {
                phoneCursor = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE
                        }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                if ((phoneCursor != null) && (phoneCursor.getCount() != 0)) {
                    phoneCursor.moveToFirst();
                    collumn_number = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    collumn_type = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    if ((collumn_number != -1) && (collumn_type != -1)) {
                        do {
                            // A leading "+" is kept, so saveContact can tell an international
                            // number, and the localized type label is appended to the number.
                            String number = phoneCursor.getString(collumn_number);
                            String numberType = phoneCursor.getString(collumn_type);
                            switch (Integer.parseInt(numberType)) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    listPhones.add(number + getString(R.string.custom));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    listPhones.add(number + getString(R.string.home));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    listPhones.add(number + getString(R.string.mobile));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    listPhones.add(number + getString(R.string.work));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    listPhones.add(number + getString(R.string.fax_work));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    listPhones.add(number + getString(R.string.fax_home));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                    listPhones.add(number + getString(R.string.pager));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    listPhones.add(number + getString(R.string.other));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                    listPhones.add(number + getString(R.string.callbalk));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                    listPhones.add(number + getString(R.string.car));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                    listPhones.add(number + getString(R.string.company_name));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                    listPhones.add(number + getString(R.string.isdn));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                    listPhones.add(number + getString(R.string.main));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                    listPhones.add(number + getString(R.string.other_fax));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                    listPhones.add(number + getString(R.string.radio));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                    listPhones.add(number + getString(R.string.telex));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                    listPhones.add(number + getString(R.string.tty_ttd));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    listPhones.add(number + getString(R.string.work_mobile));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                    listPhones.add(number + getString(R.string.work_pager));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                    listPhones.add(number + getString(R.string.assistant));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                    listPhones.add(number + getString(R.string.mms));
                                    break;
                            }

                        }
                        while (phoneCursor.moveToNext());
                    }

                }
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }
            phoneArray = listPhones.toArray(new String[listPhones.size()]);
        }// id is not null
        return phoneArray;
    }

    private String cleanEmail(String email) {
        int start_pos;
        int fin_pos;

        String s;

        if (email.contains("<")) {
            start_pos = email.indexOf("<") + 1;
            fin_pos = email.indexOf(">");
            s = email.substring(start_pos, fin_pos);
        } else {
            s = email;
        }
        return s;
    }

    /**
     * Handles results for both request codes. The photo branch sits inside the try, so a path that
     * cannot be resolved or converted shows the incorrect_file dialog instead of crashing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == ACTIVITY_RESULT_SELECT_PHOTO && resultCode == RESULT_OK) {
                //get the Uri for the selected image
                Uri uri = data.getData();
                // The real file path feeds both the Base64 string sent to the server and the local
                // preview drawable.
                String stringPath = Utils.getRealPathFromURI(uri, getApplicationContext());

                base64String = Utils.ConvertImageToBase64(stringPath);

                contacgtAvatar.setImageDrawable(Drawable.createFromPath(stringPath));
            }
        } catch (Exception e) {
            showErrorDialog(getString(R.string.incorrect_file));
        }

        if (requestCode == AddContactActivity.FROM_ADDRESS_BOOK) {
            if (resultCode == RESULT_OK) {
                // The flag is set before the code view is hidden, and saveContact later relies on
                // it for phone prefixing.
                isFromAddressBook = true;
                showOrHideCountryCodeSpinner();
                contact = parseData(data);

                // Same split at the first space as in edit mode.
                if (contact.name.contains(" ")) {
                    String firstname = contact.name.substring(0, contact.name.indexOf(" ")).trim();
                    firsNameTextView.setText(firstname);
                    String lastName = contact.name.substring(contact.name.indexOf(" ")).trim();
                    lastNameTextView.setText(lastName);
                } else {
                    String firstname = contact.name.trim();
                    firsNameTextView.setText(firstname);
                }

                // With several emails, a spinner replaces the edit text, and saveContact then
                // reads the selected spinner row. One email goes into the edit text. With none,
                // the edit text is shown empty.
                if (contact.emails.length > 1) {
                    emailSpiner.setVisibility(View.VISIBLE);
                    emailsAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_list_item, contact.emails);
                    emailSpiner.setAdapter(emailsAdapter);
                    emailSpiner.setVisibility(View.VISIBLE);
                    emailEditText.setVisibility(View.GONE);
                } else if (contact.emails.length == 1) {
                    emailEditText.setText(contact.emails[0]);
                    emailSpiner.setVisibility(View.GONE);
                    emailEditText.setVisibility(View.VISIBLE);
                } else {
                    emailSpiner.setVisibility(View.GONE);
                    emailEditText.setVisibility(View.VISIBLE);
                }
                // Phones follow the same rule, so spinner rows still carry the type label appended
                // by populatePhone.
                if (contact.phones.length > 1) {
                    phoneSpiner.setVisibility(View.VISIBLE);
                    phoneAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_list_item, contact.phones);
                    phoneSpiner.setAdapter(phoneAdapter);
                    phoneEditText.setVisibility(View.GONE);
                } else if (contact.phones.length == 1) {
                    phoneEditText.setText(contact.phones[0]);
                    phoneSpiner.setVisibility(View.GONE);
                    phoneEditText.setVisibility(View.VISIBLE);

                } else {
                    phoneSpiner.setVisibility(View.GONE);
                    phoneEditText.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @AfterViews
    void initViews() {
        // Starts in manual-entry state: the spinners and the reset button stay hidden until a
        // contact is picked.
        phoneSpiner.setVisibility(View.GONE);
        emailSpiner.setVisibility(View.GONE);
        eraseButton.setVisibility(View.GONE);
    }

    @Click(R.id.save_group_button)
    void saveContact() {

        EmergencyContactsSendXML userXml = new EmergencyContactsSendXML();
        // First and last names are joined with one space, so a one-word name is sent with a
        // trailing space.
        userXml.data.name = firsNameTextView.getText() + " " + lastNameTextView.getText();

        // The email comes from whichever input is visible; a visible spinner overrides the edit
        // text.
        if (emailEditText.getVisibility() == View.VISIBLE) {
            userXml.data.email = emailEditText.getText().toString();
        }
        if (emailSpiner.getVisibility() == View.VISIBLE) {
            userXml.data.email = ((TextView) emailSpiner.getSelectedView()).getText().toString();
        }
        if (phoneEditText.getVisibility() == View.VISIBLE) {
            // From the address book, "+4420..." or "004420..." keeps "4420..." as is. A typed
            // "0123" loses its leading zero and becomes the code-view text plus "123". An
            // address-book or edit-mode national number gets the code-view text, or the default
            // prefix when the view is hidden.
            String phone = Utils.clearPhone(phoneEditText.getText().toString());
            // An address-book number in international form ("+44 ..." or "0044 ...") already
            // carries its country code: only the "+" or "00" goes, and no prefix is added.
            boolean hasCountryCode = isFromAddressBook && (phone.indexOf("+") == 0 || phone.indexOf("00") == 0);
            if(hasCountryCode) {
                phone = phone.substring(phone.indexOf("+") == 0 ? 1 : 2);
            }
            // A lone "0" is kept, because the length check needs at least two characters before
            // the leading zero is removed.
            if(!hasCountryCode && phone.indexOf("0") == 0 && phone.length() > 1) {
                phone = phone.substring(1);
            }

            if(hasCountryCode) {
                userXml.data.mobile = phone;
            } else if(isFromAddressBook || updateAction) {
                if(countryCodes.getVisibility() == View.VISIBLE) {
                    userXml.data.mobile = countryCodes.getText() + phone;
                } else {
                    userXml.data.mobile = CountryCacheManager.INSTANCE.getDefaultCountryPrefix() + phone;
                }
            } else {
                // In manual add mode the code-view text is always used, even when empty; the empty
                // case is rejected later by the country-code check.
                phone = countryCodes.getText() + phone;
                userXml.data.mobile = phone;
            }
        }
        // A visible phone spinner overrides the edited value, and its selected row skips the
        // prefix logic above.
        if (phoneSpiner.getVisibility() == View.VISIBLE) {
            userXml.data.mobile = Utils.clearPhoneClearPlus(((TextView) phoneSpiner.getSelectedView()).getText().toString());
        }

        //set selected groups
        int idCount = ids.size();
        // The groups array is sized to the number of selected ids and filled in cached-group order
        // with each group's name and status.
        userXml.data.reInitGroups(idCount);
        int j = 0;
        for (int i = 0; i < Session.emergencyContactsResponseXML.groups.length; i++) {
            if (ids.indexOf(Session.emergencyContactsResponseXML.groups[i].id) != -1) {

                userXml.data.groups[j] = new GroupsInContactsXML();

                userXml.data.groups[j].name = Session.emergencyContactsResponseXML.groups[i].name;
                userXml.data.groups[j].status = Session.emergencyContactsResponseXML.groups[i].status;
                j++;
            }
        }

        // An id is sent only when editing a matched cached contact, so the server can tell which
        // record to change.
        if (contactResponseXML != null) {
            if (contactResponseXML.id != null) {
                userXml.data.id = contactResponseXML.id;
            }
        }

        // The status is fixed to "1", the owner is the logged-in user, and the image is empty
        // unless a photo was picked.
        userXml.data.status = "1";
        userXml.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        userXml.data.image = base64String;

        // The checks run in order: first name, phone pattern, email pattern, at least one group,
        // then the country code for manual add. The first one that fails shows its message and
        // stops the save.
        if (firsNameTextView.getText().toString().trim().equals("")) {
            showErrorDialog(getString(R.string.enter_valid_data));
        } else if (!Patterns.PHONE.matcher(userXml.data.mobile).matches()) {
            showErrorDialog(getString(R.string.error_invalid_phone));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(userXml.data.email).matches()) {
            showErrorDialog(getString(R.string.error_invalid_email));
        } else if (userXml.data.groups.length < 1) {
            showErrorDialog(getString(R.string.select_group_error));
        } else {
            if(!isFromAddressBook && !updateAction) {
                String countryCode = countryCodes.getText().toString();
                if(countryCode == null || countryCode.length() == 0) {
                    showErrorDialog(getString(R.string.choose_county_code));
                    return;
                }
            }
            // Without network the confirmation prompt is not shown, and saveContact sends nothing.
            if (isNetworkAvailable()) {
                showPhonePrompt(userXml);
            }
        }
    }

    /**
     * Runs off the UI thread. It sends an "add" or "update" request depending on updateAction. On
     * success it reloads all contacts into Session, so the list reflects the change before the
     * screen closes. Any exception is reported as a lost connection. Every path ends in
     * checkResult, which dismisses the progress dialog.
     */
    @Background
    void saveUpdateContact(EmergencyContactsSendXML userXml) {
        try {
            if (updateAction) {
                userXml.action = "update";
            } else {
                userXml.action = "add";
            }

            DefaultXMLResponse response = apiAction.createUpdateContact(userXml);

            if(response == null) {
                checkResult(getString(R.string.unable_save_contact));
            }

            if (response != null && response.result.equals("success")) {
                EmergencyContactsSendXML xmlGetAll = new EmergencyContactsSendXML();
                xmlGetAll.action = "get_all";
                xmlGetAll.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
                Session.emergencyContactsResponseXML = apiAction.getAllContacts(xmlGetAll);
                // The result of the reload, "success" or an error, decides whether checkResult
                // closes the screen.
                checkResult(Session.emergencyContactsResponseXML.result);
            } else if (response != null) {
                checkResult(response.result_message);
            }

        } catch (Exception e) {
            checkResult(getString(R.string.lost_data_connection));
        }

    }

    /**
     * Runs on the UI thread. It hides the progress dialog opened in showPhonePrompt. The exact
     * string "success" finishes the activity, and any other text is shown as the error message.
     */
    @UiThread
    void checkResult(String s) {
        hideProgressDialog();
        if (s.equals("success")) {
            finish();
        } else {
            Utils.showErrorDialog(this, s);
        }
    }

    @Click(R.id.add_contact_groups_edittext)
    void showGroupsDialog() {
        // The dialog gets the current ids so that those groups start checked; the new choice comes
        // back through groupsPickedUp.
        DialogFragment fragment = GroupListFragment.newInstance(ids);
        fragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void groupsPickedUp(ArrayList<String> ids) {
        // Keeps its own copy of the ids and rebuilds the text in cached-group order, for example
        // "Family; Work; ".
        this.ids = new ArrayList<String>(ids);
        String s = "";
        for (int i = 0; i < Session.emergencyContactsResponseXML.groups.length; i++) {
            if (ids.indexOf(Session.emergencyContactsResponseXML.groups[i].id) != -1) {
                s = s + Session.emergencyContactsResponseXML.groups[i].name + "; ";
            }
        }
        addGroupsEditText.setText(s);
    }

    @Click(R.id.add_photo_button)
    void replaceAvatar() {
        // Any image type may be picked; the result comes back under ACTIVITY_RESULT_SELECT_PHOTO.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, ACTIVITY_RESULT_SELECT_PHOTO);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

    @Override
    public void phoneCodePickedUp(String code) {
        // Only updates the code view text, which saveContact reads when it next builds the phone
        // number.
        countryCodes.setText(code);
    }

    /**
     * Shows the computed number in an editable confirmation dialog. On confirm, the text is
     * checked against the phone pattern. Valid text replaces mobile exactly as typed, with no
     * prefix processing, and starts the background save behind a progress dialog. With invalid
     * text an error is shown, and the user has to press save again to retry.
     */
    private void showPhonePrompt(final EmergencyContactsSendXML userXml) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.phone_validation_prompt);

        View v = LayoutInflater.from(this).inflate(R.layout.phone_prompt_edit, null);
        final EditText input = (EditText) v.findViewById(R.id.phone_edit);
        input.setText(userXml.data.mobile);
        alertDialog.setView(v);

        alertDialog.setPositiveButton(R.string.conirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!Patterns.PHONE.matcher(input.getText().toString()).matches()) {
                    showErrorDialog(getString(R.string.error_invalid_phone));
                } else {
                    userXml.data.mobile = input.getText().toString();
                    showProgressDialog();
                    saveUpdateContact(userXml);

                }
            }
        });

        alertDialog.show();
    }
}
