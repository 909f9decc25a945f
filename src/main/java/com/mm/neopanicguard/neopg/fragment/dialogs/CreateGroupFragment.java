/*
 * Prompts for a new group name in a non-cancelable dialog. Typing is limited to letters, digits
 * and spaces. On OK the dialog either shows an error or passes the trimmed name to the host's
 * OnCreateGroupListener. A name is rejected when it is blank after trimming or when it exactly
 * matches a group already in Session.emergencyContactsResponseXML. AndroidAnnotations injects a
 * REST client and its error handler, and setExceptionHandler links them after injection.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.rest.RestService;

@EFragment
public class CreateGroupFragment extends DialogFragment {

    /**
     * Stays null when the host does not implement OnCreateGroupListener, because onAttach ignores
     * the failed cast.
     */
    private OnCreateGroupListener mListener;

    public static DialogFragment newInstance() {
        // Returns the AndroidAnnotations subclass, which performs the @RestService and @Bean
        // injection and the @AfterInject call.
        return new CreateGroupFragment_();
    }

    public interface OnCreateGroupListener {
        public void groupCreate(String groupName);
    }

    /**
     * Set in onCreateDialog and read by the OK handler.
     */
    EditText groupNameEditText;

    public CreateGroupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCreateGroupListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reuses the journey notes layout and takes only its editText.
        View view = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.fragment_journey_notes, null);
        groupNameEditText = (EditText) view.findViewById(R.id.editText);

        InputFilter filter = new EditTextInputFilter();
        // EditText has custom input filter
        groupNameEditText.setFilters(new InputFilter[]{filter});
        groupNameEditText.setHint(getActivity().getString(R.string.enter_group_name_hint));

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.new_group_name)).setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The checks use trimmed text, and the listener gets it trimmed as
                                // well. For example, " Home " is compared and sent as "Home".
                                if (groupNameEditText.getText().toString().trim()
                                        .equals("")) {
                                    // A blank or whitespace-only name shows an error dialog
                                    // instead of reaching the listener.
                                    Utils.showErrorDialog((ActionBarActivity) getActivity(),
                                            getActivity().getString(R.string.group_name_not_empty));
                                } else if (checkGroupName(groupNameEditText.getText()
                                        .toString().trim()) == false) {
                                    mListener.groupCreate(groupNameEditText.getText().toString().trim());
                                    dismiss();
                                } else {
                                    // A duplicate name shows an error instead of creating the
                                    // group.
                                    Utils.showErrorDialog((ActionBarActivity) getActivity(),
                                            getActivity().getString(R.string.name_alredy_used));
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                            }

                        })
                .setView(view)
                .setCancelable(false).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @AfterInject
    void setExceptionHandler() {
        // Runs once both apiAction and myErrorHandler are injected, so REST errors from apiAction
        // go to the custom handler.
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @RestService
    ServerApiAction apiAction;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Returns true only on an exact, case-sensitive match. For example, with an existing group
     * "Home", "Home" counts as taken but "home" does not.
     */
    private boolean checkGroupName(String groupName) {
        try {
            for (OneGroupResponseXML g : Session.emergencyContactsResponseXML.groups){
                if (g.name.equals(groupName)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Removes disallowed characters from each edit before it reaches the text. Returning null
     * tells the framework to keep the inserted text unchanged, while a returned value replaces it.
     * For example, pasting "Ab-1!" inserts "Ab1".
     */
    private class EditTextInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;
            // Capacity matches the length of the inserted range.
            StringBuilder sb = new StringBuilder(end - start);
            SpannableString sp;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c))
                    sb.append(c);
                else
                    keepOriginal = false;
            }
            if (keepOriginal)
                return null;
            else {
                // Spans from the source are copied onto the filtered text so styled input keeps
                // its spans, cut to the filtered text's shorter length.
                if (source instanceof Spanned) {
                    sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }
    }

    private boolean isCharAllowed(char c) {
        // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII. The space
        // is the only other allowed character, so tabs and punctuation are dropped.
        return Character.isLetterOrDigit(c) || c == ' ';
    }

}
