package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class ShowErrorFragment extends DialogFragment {

    @FragmentArg(ERROR_STRING)
    String errorMessage = "Internal error";
    @FragmentArg(ERROR_TITLE)
    String mErrorTitleMessage = null;
    @FragmentArg(ERROR_SHOW_ICON)
    boolean mIsNeedShowIcon = true;

    private static final String ERROR_STRING = "Error_string";
    private static final String ERROR_TITLE = "error_title";
    private static final String ERROR_SHOW_ICON = "error_show_icon";


    public static DialogFragment newInstance(String errorMessage) {
        DialogFragment frag = new ShowErrorFragment_();
        Bundle args = new Bundle();
        args.putString(ERROR_STRING, errorMessage);
        frag.setArguments(args);
        return frag;
    }

    public static DialogFragment newInstance(String title, String errorMessage, boolean showIcon) {
        DialogFragment frag = new ShowErrorFragment_();
        Bundle args = new Bundle();
        args.putString(ERROR_STRING, errorMessage);
        args.putString(ERROR_TITLE, title);
        args.putBoolean(ERROR_SHOW_ICON, showIcon);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(mIsNeedShowIcon ?
                        android.R.drawable.stat_notify_error :
                        -1
                )
                .setTitle(mErrorTitleMessage)
                .setMessage(errorMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getDialog().dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
