/*
 * Shows the user's emergency contacts grouped under headers and sends group and contact changes
 * (create, enable or disable, remove) to the server. Each change runs as a background request
 * followed by getContacts, which fetches everything again into the static
 * Session.emergencyContactsResponseXML. updateViews then rebuilds a group-to-contacts map from
 * that shared field on the UI thread and gives it to the adapter. A fetch that returns no groups
 * creates a default group and fetches again. Dialog fragments and the adapter call back through
 * the listener interfaces this class implements. A failed fetch shows a blocking dialog that
 * offers a retry or leaves the screen.
 */
package com.mm.neopanicguard.neopg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.adapter.ContactsAdapter;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.CreateGroupFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.RemoveContactDialogFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.RemoveGroupDialogFragment;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;
import com.mm.neopanicguard.neopg.util.Utils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_contacts)
public class ContactsActivity extends BaseActivity implements CreateGroupFragment.OnCreateGroupListener,
        RemoveContactDialogFragment.OnRemoveFromGroupListener, RemoveGroupDialogFragment.OnRemoveGroupListener,
        ContactsAdapter.ContactActivityInterface {

    /**
     * Name and id of the placeholder entry that updateViews appends to the end of every group's
     * list.
     */
    public static final String ADD_TO_GROUP = "AddToGroup";
    public static final String ADD_TO_GROUP_ID = "-1";
    @ViewById(R.id.gridView)
    StickyGridHeadersGridView stickyGridHeadersGridView;

    /**
     * Keyed by group objects: a contact's groups are looked up with containsKey, so matching
     * depends on how OneGroupResponseXML compares.
     */
    protected HashMap<OneGroupResponseXML, ArrayList<OneContactResponseXML>> map;
    protected ContactsAdapter contactsAdapter;

    /**
     * Toggled from the options menu and passed to the adapter on each toggle.
     */
    protected boolean editFields = false;

    @RestService
    ServerApiAction apiAction;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Override
    @AfterViews
    void tuneSupportActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.emergency_contacts));
        stickyGridHeadersGridView.setClipToPadding(false);
        stickyGridHeadersGridView.setAreHeadersSticky(false);
        // Headers are drawn by the grid, not laid out in it, so a tap on one reaches only this
        // listener: it passes the tap on to the header's control at the tap's x, or to the header.
        stickyGridHeadersGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the tap's x relative to the grid's left padding, the frame the header
                // children's bounds are compared in. Returning false lets the grid go on to handle
                // the touch and raise the header click.
                touchX = event.getX() - v.getPaddingLeft();
                return false;
            }
        });
        stickyGridHeadersGridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> parent, View header, long id) {
                // The first clickable child whose horizontal span contains touchX gets the click.
                // For a child spanning 200 to 260, a tap at x 230 clicks it, while a tap at 270
                // falls through to the header.
                for (int i = 0; i < ((ViewGroup) header).getChildCount(); i++) {
                    View control = ((ViewGroup) header).getChildAt(i);
                    if (control.isClickable() && touchX >= control.getLeft() && touchX < control.getRight()) {
                        control.performClick();
                        return;
                    }
                }
                header.performClick();
            }
        });
    }

    /**
     * Written on every touch event and read by the header click listener that follows it.
     */
    float touchX;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @AfterViews
    void showActionBar() {
        getSupportActionBar().show();
    }

    private boolean checkContact(OneContactResponseXML contact, String groupName) {
        boolean check = false;
        for (int j = 0; j < contact.groups.length; j++) {
            try {
                if (groupName.equals(contact.groups[j].name)) {
                    check = true;
                    break;
                }
            } catch (Exception ex) {
                break;
            }
        }
        return check;
    }


    @UiThread
    void updateViews() {
        // With nothing cached, a fetch is started instead; getContacts calls back into updateViews
        // once data arrives.
        if (Session.emergencyContactsResponseXML == null) {
            getContacts();
        } else {
            // A fresh map gets an entry for every returned group, even an empty one, so such
            // groups still show up.
            map = new HashMap<OneGroupResponseXML, ArrayList<OneContactResponseXML>>();
            for (OneGroupResponseXML g : Session.emergencyContactsResponseXML.groups) {
                map.put(g, new ArrayList<OneContactResponseXML>());
            }

            for (OneContactResponseXML c : Session.emergencyContactsResponseXML.contacts) {
                // A contact in several groups is added under each of them; the same object is
                // shared, and its current field is overwritten on each pass.
                for (OneGroupResponseXML g : c.groups) {
                    if (map.containsKey(g)) {
                        ArrayList<OneContactResponseXML> list = map.get(g);
                        if (list != null) {
                            c.current = g;
                            map.get(g).add(c);
                        } else {
                            list = new ArrayList<>();
                            c.current = g;
                            list.add(c);
                        }

                    } else {
                        // a contact that belongs to a group that was not returned
                        ArrayList<OneContactResponseXML> list = new ArrayList<>();
                        c.current = g;
                        list.add(c);
                        map.put(g, list);
                    }
                }
            }
            for (OneGroupResponseXML key : map.keySet()) {
                // Every group, including those added for unreturned groups, ends with one
                // placeholder whose current points at that group.
                OneContactResponseXML currentContact = new OneContactResponseXML();
                currentContact.id = ADD_TO_GROUP_ID;
                currentContact.current = key;
                currentContact.name = ADD_TO_GROUP;
                map.get(key).add(currentContact);
            }

            // The adapter is created on the first build and reused with new data afterwards.
            if (contactsAdapter == null) {

                contactsAdapter = new ContactsAdapter(this, map, this);
                stickyGridHeadersGridView.setAdapter(contactsAdapter);
            } else {
                contactsAdapter.updateData(map);
                contactsAdapter.notifyDataSetChanged();
            }
            // Ends the progress dialog that whichever action led to this reload had shown.
            hideProgressDialog();
        }
    }

    @Override
    public void showCreateNewGroup() {
        android.support.v4.app.DialogFragment createGroupFragment =
                CreateGroupFragment.newInstance();
        createGroupFragment.show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void groupCreate(String name) {
        // The progress dialog stays up until the reload reaches updateViews.
        showProgressDialog();
        groupCreateRequest(name);
    }

    @Override
    public void contactRemoved(EmergencyContactsSendXML xmlRequest) {
        showProgressDialog();
        deleteContactFromGroup(xmlRequest);
    }

    @Background
    void deleteContactFromGroup(EmergencyContactsSendXML xmlRequest) {
        // The delete response is not checked; the list is always fetched again afterwards.
        apiAction.deleteContactFromGroup(xmlRequest);
        getContacts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

    @AfterViews
    void firstimeGetContacts() {
        showProgressDialog();
        getContacts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds from the cached session data without a fetch, unless nothing is cached.
        // Returning from another screen therefore shows whatever Session holds.
        updateViews();
    }

    @Override
    public void setGroupActiveted(boolean enabledGroup, OneGroupResponseXML group) {
        EmergencyContactsSendXML xml = new EmergencyContactsSendXML();
        xml.action = "group_update";
        xml.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        xml.data.id = group.id;
        xml.data.name = group.name;
        // Status "1" marks the group as enabled, "0" as disabled.
        xml.data.status =  enabledGroup?"1" : "0";
        showProgressDialog();
        sendGroupUpdate(xml,enabledGroup);
    }

    @Background
    void getContacts() {
        try {
            EmergencyContactsSendXML xml = new EmergencyContactsSendXML();
            xml.action = "get_all";
            xml.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            Session.emergencyContactsResponseXML = apiAction.getAllContacts(xml);
            if (Session.emergencyContactsResponseXML != null) {
                // With no groups returned, a default group named after the emergency_contacts
                // string is created and the whole fetch repeats. updateViews then runs for both
                // the inner and the outer call.
                if (Session.emergencyContactsResponseXML.groups.length == 0) {
                    EmergencyContactsSendXML createGroupxml = new EmergencyContactsSendXML();
                    createGroupxml.action = "group_add";
                    createGroupxml.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
                    createGroupxml.data.name = getString(R.string.emergency_contacts);
                    createGroupxml.data.status = "1";
                    DefaultXMLResponse response = apiAction.createNewGroup(createGroupxml);
                    // A null response from createNewGroup throws here, and the catch below turns
                    // that into the error dialog.
                    if (response.isSuccess()) {
                        getContacts();// reload now that the default group exists
                    }
                }
                updateViews();
            } else {
                showError();
            }

        } catch (Exception ex) {
            // Any exception, including missing login data in the session, ends in the blocking
            // error dialog rather than a crash.
            showError();
        }
    }


    Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.destination_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switches the item title between the edit and done strings, then pushes the new mode to
        // the adapter and redraws.
        if (item.getItemId() == R.id.action_settings) {
            if (editFields) {
                //if edit mode
                item.setTitle(getResources().getString(R.string.edit));
                editFields = false;
            } else {
                item.setTitle(getResources().getString(R.string.done));
                editFields = true;
            }

            contactsAdapter.setEditMode(editFields);
            contactsAdapter.notifyDataSetChanged();

            return true;
        } else
            return super.onOptionsItemSelected(item);

    }

    /**
     * A successful update triggers a full reload before the alert, so the list reflects the new
     * group state. A failed update or reload ends the progress dialog with an error.
     */
    @Background
    void sendGroupUpdate(EmergencyContactsSendXML xml, final boolean enabledGroup) {
        DefaultXMLResponse defaultXMLResponse = apiAction.updateGroup(xml);
        if (defaultXMLResponse != null && defaultXMLResponse.isSuccess()) {
            EmergencyContactsSendXML xmlGetAll = new EmergencyContactsSendXML();
            xmlGetAll.action = "get_all";
            xmlGetAll.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            Session.emergencyContactsResponseXML = apiAction.getAllContacts(xmlGetAll);
            // The contacts response has its own success check, separate from the update's.
            if (Session.emergencyContactsResponseXML != null && Session.emergencyContactsResponseXML.isSucces()) {
                if (enabledGroup) {
                    showTextAlertDialog(getString(R.string.group_recive_alert));
                } else {
                    showTextAlertDialog(getString(R.string.group_not_receive_alert));
                }
                // Both the alert and the rebuild are posted to the UI thread, alert first.
                updateViews();
            } else {
                showTextAlertDialog(getString(R.string.lost_data_connection));
            }
        } else {
            showTextAlertDialog(getString(R.string.lost_data_connection));
        }
    }

    @UiThread
    void showTextAlertDialog(String s) {
        // Hides the progress dialog before showing the message, so each background path ends the
        // spinner through this call.
        hideProgressDialog();
        Utils.showErrorDialog(this, s);
    }

    @Override
    public void groupRemove(EmergencyContactsSendXML xmlRequest) {
        // Uses the same request as contactRemoved, but without showing a progress dialog.
        deleteContactFromGroup(xmlRequest);
    }

    @Override
    public void removeGroup(String groupName) {
        // If the session data is missing, the caught exception leaves the count at 0, so removal
        // is refused as if this were the last group.
        int numberOfGroups = 0;
        try {
            numberOfGroups = Session.emergencyContactsResponseXML.groups.length;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // At least one group must remain: the removal dialog opens only when two or more groups
        // exist.
        if (numberOfGroups > 1) {
            android.support.v4.app.DialogFragment removeDialogFragment =
                    RemoveGroupDialogFragment.newInstance(groupName);
            removeDialogFragment.show(getSupportFragmentManager(), "");
        } else {
            showTextAlertDialog(getString(R.string.last_group_cannot_be_removed));
        }
    }


    @Background
    void groupCreateRequest(String name) {
        EmergencyContactsSendXML createGroupXml = new EmergencyContactsSendXML();
        createGroupXml.action = "group_add";
        createGroupXml.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        createGroupXml.data.name = name;
        createGroupXml.data.status = "1";
        // The create response is ignored; the fetch that follows shows whatever the server now
        // holds.
        apiAction.createNewGroup(createGroupXml);
        getContacts();
    }

    private void showError() {
        // Made non-cancelable so that only its buttons can close it.
        ShowErrorFragment showErrorFragment = new ShowErrorFragment();
        showErrorFragment.setCancelable(false);
        showErrorFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Static, so the framework can re-create it after a rotation; its buttons reach the activity
     * through getActivity().
     */
    @SuppressLint("ValidFragment")
    public static class ShowErrorFragment extends android.support.v4.app.DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // OK closes the dialog, hides the progress dialog and finishes the activity. "Try
            // again" starts a new fetch through the activity.
            int msgResource = R.string.lost_data_connection;
            int icon = android.R.drawable.stat_notify_error;

            Dialog dialog = new AlertDialog.Builder(getActivity()).setIcon(icon).setMessage(msgResource)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getDialog().dismiss();
                            ((ContactsActivity) getActivity()).hideProgressDialog();
                            getActivity().finish();
                        }

                    }).setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ContactsActivity) getActivity()).getContacts();
                        }
                    }).create();
            // Back and taps outside are both blocked, so the user must choose one of the two
            // buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    @Override
    public void showRemoveContact(String groupName, String contactId) {
        android.support.v4.app.DialogFragment removeContactDialog =
                RemoveContactDialogFragment.newInstance(groupName, contactId);
        removeContactDialog.show(getSupportFragmentManager(), "");
    }


    @Override
    public void openContact(String contactId) {
        // Opens the contact screen for an existing contact: the id travels as a string extra, and
        // "update" tells that screen it is editing.
        Intent intent = new Intent();
        intent.setClass(this, AddContactActivity_.class);
        intent.putExtra("id", String.valueOf(contactId));
        intent.putExtra("update", true);
        startActivity(intent);
    }

    @Override
    public void addContact(OneGroupResponseXML group) {
        // Passes the target group as an extra so the new contact can be added to it.
        Intent intent = new Intent();
        intent.putExtra("OneGroupResponseXML", group);
        intent.setClass(this, AddContactActivity_.class);
        startActivity(intent);
    }
}
