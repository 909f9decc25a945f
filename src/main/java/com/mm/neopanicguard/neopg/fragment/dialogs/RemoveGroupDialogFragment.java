/*
 * Confirms deleting a whole contact group and hands the hosting activity a GROUP_DELETE request
 * through OnRemoveGroupListener; the fragment itself sends nothing. The request carries only two
 * values: the group name from the fragment argument and the logged-in user's customer id from
 * Session.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.rest.RestService;

@EFragment
public class RemoveGroupDialogFragment extends DialogFragment {
    @Bean
    ServerApiErrorHandler myErrorHandler;
    @RestService
    ServerApiAction apiAction;
    /**
     * Read from the GROUP_NAME argument that newInstance stores.
     */
    @FragmentArg(GROUP_NAME)
    String groupName;
    private static final String GROUP_NAME = "GROUP_NAME";
    private OnRemoveGroupListener mListener;

    /**
     * Runs once the generated subclass has injected both beans, and attaches the error handler to
     * the REST client.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    public static DialogFragment newInstance(String groupName) {
        // The generated RemoveGroupDialogFragment_ must be instantiated so that the annotated
        // fields are filled.
        DialogFragment fragment = new RemoveGroupDialogFragment_();
        Bundle args = new Bundle();
        args.putString(GROUP_NAME, groupName);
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
        // A host that does not implement OnRemoveGroupListener is not rejected here; mListener
        // simply stays null.
        try {
            mListener = (OnRemoveGroupListener) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.remove_group))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The request is built when OK is clicked, so it uses the login
                                // details held in Session at that moment.
                                mListener.groupRemove(prepareRequestXml());
                                dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel closes the dialog without notifying the listener.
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
        EmergencyContactsSendXML request = new EmergencyContactsSendXML();
        request.action = EmergencyContactsSendXML.GROUP_DELETE;
        // Requires a login response with user details in Session. The group is identified by name
        // alone, with no check that it exists locally.
        request.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        request.data.group = groupName;
        return request;
    }

    public interface OnRemoveGroupListener {
        void groupRemove(EmergencyContactsSendXML requestXML);
    }
}
