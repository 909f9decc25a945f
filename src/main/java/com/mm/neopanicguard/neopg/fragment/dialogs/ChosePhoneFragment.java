/*
 * Asks for a phone number in a non-cancelable alert dialog and hands the typed text to the host
 * activity through OnPhoneChooseListener. The listener is taken in onAttach and cleared in
 * onDetach, so it is set only while the fragment is attached. OK passes the text on without
 * checking it, and Cancel only dismisses.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.R;

import org.androidannotations.annotations.EFragment;

@EFragment
public class ChosePhoneFragment extends DialogFragment {

    private OnPhoneChooseListener mListener;

    /**
     * Plain factory that sets no arguments.
     */
    public static DialogFragment newInstance() {
        return new ChosePhoneFragment();
    }

    public interface OnPhoneChooseListener{
        public void onPhoneChoose(String phone);
    }

    public ChosePhoneFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnPhoneChooseListener fails here at attach time.
        try {
            mListener = (OnPhoneChooseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops the fragment from holding on to the old activity.
        mListener = null;
    }

    /**
     * Set by initView and read by the OK handler.
     */
    private EditText newPhone;

    private View initView(){

        // Inflated with a null parent because the AlertDialog attaches the view itself.
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_chose_phone, null);
        newPhone = (EditText) view.findViewById(R.id.phone_2_edittext);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        View v = initView();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_journey)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text is passed exactly as typed, including an empty string.
                        mListener.onPhoneChoose(newPhone.getText().toString());
                        dismiss();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                })
                .setCancelable(false).setView(v).setCancelable(false).create();
        // The dialog is marked non-cancelable and ignores touches outside its window.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }

}
