/*
 * Shows the find-panic-button layout as a dialog and tells the hosting activity through
 * FindPanicButtonCallBack whenever the dialog goes away. The confirm button only dismisses. The
 * report is made in onDismiss, so confirm and any other dismissal both reach onFindButtonOkPress.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mm.neopanicguard.neopg.R;

public class FindPanicButtonDialog extends DialogFragment {


    /**
     * Set in onAttach and read in onDismiss; the instanceof check guarantees it is set once the
     * fragment is attached.
     */
    private FindPanicButtonCallBack mCallBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time and names the activity class, so a host without the callback fails
        // here rather than when the dialog closes.
        if (!(activity instanceof FindPanicButtonCallBack)) {
            throw new RuntimeException(activity.getClass().getSimpleName() + " must implement " + FindPanicButtonCallBack.class.getSimpleName());
        }
        mCallBack = (FindPanicButtonCallBack) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_find_panic_button, container, false);
        v.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mCallBack.onFindButtonOkPress();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onDismiss follows a cancel and reports it
    }

    public interface FindPanicButtonCallBack {
        void onFindButtonOkPress();
    }

}
