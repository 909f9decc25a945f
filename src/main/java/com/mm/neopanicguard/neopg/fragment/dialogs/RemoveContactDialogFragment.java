/*
 * Confirms removing one contact from one group. It then builds an UPDATE request for that contact
 * without the group and hands it to the hosting activity through OnRemoveFromGroupListener. The
 * contact is looked up by id in Session.emergencyContactsResponseXML.contacts and its fields are
 * copied into a new EmergencyContactsSendXML; the fragment itself sends nothing. groupName and id
 * are fragment arguments, injected by the generated subclass that newInstance creates.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.GroupsInContactsXML;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;

import java.util.Arrays;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.rest.RestService;

@EFragment
public class RemoveContactDialogFragment extends DialogFragment {
    @Bean
    ServerApiErrorHandler myErrorHandler;
    @RestService
    ServerApiAction apiAction;
    EditText notesEditText;
    @FragmentArg(GROUP_NAME)
    String groupName;
    @FragmentArg(CONTACT_ID)
    String id = null;
    private static final String GROUP_NAME = "GROUP_NAME";
    private static final String CONTACT_ID = "GROUP_I";
    private OnRemoveFromGroupListener mListener;

    /**
     * Runs after injection so that apiAction reports REST errors through myErrorHandler.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    /**
     * Both values are read back into groupName and id by the generated
     * RemoveContactDialogFragment_.
     */
    public static DialogFragment newInstance(String groupName, String id) {
        DialogFragment fragment = new RemoveContactDialogFragment_();
        Bundle args = new Bundle();
        args.putString(GROUP_NAME, groupName);
        args.putString(CONTACT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A cast failure is swallowed, leaving mListener null.
        try {
            mListener = (OnRemoveFromGroupListener) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.remove_from_group))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The request is built at click time from the current Session
                                // data. It is null when no contact with this id is found.
                                mListener.contactRemoved(prepareRequestXml());
                                dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                            }
                        })
                .setCancelable(false)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


        return dialog;
    }


    private EmergencyContactsSendXML prepareRequestXml() {
        EmergencyContactsSendXML request = null;
        OneContactResponseXML contactResponseXML = null;
        // Scans every contact without stopping, so when ids are duplicated the last match wins.
        for (int i = 0; i < Session.emergencyContactsResponseXML.contacts.length; i++) {
            if (Session.emergencyContactsResponseXML.contacts[i].id.equals(id)) {
                contactResponseXML = Session.emergencyContactsResponseXML.contacts[i];
            }
        }
        // An unknown id yields null, which the OK handler passes to the listener as it is.
        if (contactResponseXML == null) {
            request = null;
        } else {
            request = new EmergencyContactsSendXML();
            // Only id, customer id, name, email and phone are copied, and phone goes into the
            // mobile field.
            request.action = EmergencyContactsSendXML.UPDATE;
            request.data.id = contactResponseXML.id;
            request.data.customer_id = contactResponseXML.customer_id;
            request.data.name = contactResponseXML.name;
            request.data.email = contactResponseXML.email;
            request.data.mobile = contactResponseXML.phone;
            int lastGroupIndex = contactResponseXML.groups.length - 1;
            request.data.groups = new GroupsInContactsXML[lastGroupIndex + 1]; // cut to the groups kept below

            int keptCount = 0;
            for (int i = 0; i <= lastGroupIndex; i++) {

                // Null group entries are skipped and leave no gap, because keptCount advances only
                // for copied groups.
                if (contactResponseXML.groups[i] == null) continue;
                // Matches the name exactly and case-sensitively, so every group with that name is
                // dropped. Only status and name are copied for the groups that remain.
                if (!contactResponseXML.groups[i].name.equals(groupName)){
                    request.data.groups[keptCount] = new GroupsInContactsXML();
                    request.data.groups[keptCount].status = contactResponseXML.groups[i].status;
                    request.data.groups[keptCount].name = contactResponseXML.groups[i].name;
                    keptCount++;
                }
            }
            // Trims the array to the copied groups. With groups Work, Home, Work and groupName
            // Work, keptCount is 1 and the result is just Home; a contact with no groups gets an
            // empty array.
            request.data.groups = Arrays.copyOf(request.data.groups, keptCount);
        }
        return request;
    }

    public interface OnRemoveFromGroupListener {
        void contactRemoved(EmergencyContactsSendXML requestXML);
    }

}
