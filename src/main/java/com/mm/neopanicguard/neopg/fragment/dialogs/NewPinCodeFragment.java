/*
 * Full-screen keypad that checks a four-digit entry against the DOB argument and tells the hosting
 * activity through OnPinEnterListener how the check went. Each digit button appends to inputedDOB
 * and redraws the five display cells with one mask per entered digit. Once four digits are in, the
 * entry is validated. On success the fragment removes itself; on failure the entry is cleared and
 * an error dialog is shown. mode and isTestAlarm arrive as arguments and go back unchanged in the
 * callback, except that the 9999 path reports isTestAlarm as false.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_pin_code)
public class NewPinCodeFragment extends Fragment {

    private static final String MASK = "+";

    @FragmentArg(TEST_ALARM_PARAM)
    boolean isTestAlarm = false;

    @FragmentArg(MODE)
    int mode = 0;

    private static final String TEST_ALARM_PARAM = "TEST_ALARM";

    private static final String MODE = "MODE";
    private static final String DOB_PARAM = "DOB";

    @ViewById(R.id.m1)
    TextView m1;

    @ViewById(R.id.m2)
    TextView m2;

    @ViewById(R.id.separator)
    TextView separator;

    @ViewById(R.id.d1)
    TextView d1;

    @ViewById(R.id.d2)
    TextView d2;

    @ViewById(R.id.delete_button)
    ImageButton deleteButton;

    @FragmentArg(DOB_PARAM)
    String DOB = "";

    String inputedDOB = "";
    OnPinEnterListener onPinEnterListener;
    /**
     * Creates the generated NewPinCodeFragment_ so that the three arguments are injected into
     * mode, DOB and isTestAlarm.
     */
    public static Fragment newInstance(int mode, boolean isTestAlarm, String dob) {
        NewPinCodeFragment fragment = new NewPinCodeFragment_();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putString(DOB_PARAM, dob);
        args.putBoolean(TEST_ALARM_PARAM, isTestAlarm);
        fragment.setArguments(args);
        return fragment;
    }

    private void addOneNumber(String number){
        inputedDOB += number;
        // The cells are redrawn before validation. On a wrong entry validatePIN clears the text
        // and redraws them again.
        updateNumbersLayout();
        validatePIN();
    }

    /**
     * The cast requires an ActionBarActivity host, and that host's support action bar is hidden.
     */
    @AfterViews
    void afterViews() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
        updateNumbersLayout();
    }

    @Click({R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9})
    void numericButtonClicked(View v) {
        // The button's tag text is what gets appended, and validatePIN later parses the entry as
        // an integer.
        String number = v.getTag().toString();
        addOneNumber(number);
    }

    @Click(R.id.delete_button)
    void deleteClicked() {
        removeOneNumber();
    }

    private void removeOneNumber() {
        // Delete on an empty entry changes nothing but still redraws.
        if (inputedDOB.length() > 0) {
            inputedDOB = inputedDOB.substring(0, inputedDOB.length() - 1);
        }
        updateNumbersLayout();

    }

    private void validatePIN() {
        if (inputedDOB.length() == 4) {
            // Swaps the two digit pairs before comparing: typing 1, 2, 0, 3 gives 1203, which
            // becomes 0312 and is then matched against DOB ignoring case.
            inputedDOB = inputedDOB.substring(2, 4) + inputedDOB.substring(0, 2);
            if (inputedDOB.equalsIgnoreCase(DOB)) {
                onPinEnterListener.onPinListener(false,isTestAlarm, mode);
                hideSelf();
            } else if (Integer.parseInt(inputedDOB) == 9999 && !isTestAlarm) {
                onPinEnterListener.onPinListener(true,false, mode);
                hideSelf();
            } else {
                // Clearing first lets the redraw restore the unmasked prompt characters.
                inputedDOB = "";
                updateNumbersLayout();
                Utils.showErrorDialog((ActionBarActivity) getActivity(), getActivity().getString(R.string.wrong_password));
            }
        }
    }


    private void updateNumbersLayout() {
        int length = inputedDOB.length();
        // The mmdd_str resource must hold at least five characters. Characters 0 to 4 fill d1, d2,
        // separator, m2 and m1, in that order.
        String ddmm = getActivity().getString(R.string.ddmm_str);
        ddmm = getActivity().getString(R.string.mmdd_str);
        d1.setText(String.valueOf(ddmm.charAt(0)));
        d2.setText(String.valueOf(ddmm.charAt(1)));
        separator.setText(String.valueOf(ddmm.charAt(2)));
        m2.setText(String.valueOf(ddmm.charAt(3)));
        m1.setText(String.valueOf(ddmm.charAt(4)));
        // Each digit masks one more cell, in the order d1, d2, m1, m2; for example, three digits
        // mask d1, d2 and m1.
        if (!(length == 0)) {
            if (length > 0) {
                d1.setText(MASK);
            }
            if (length > 1) {
                d2.setText(MASK);
            }
            if (length > 2) {
                m1.setText(MASK);
            }
            if (length == 4) {
                m2.setText(MASK);
            }
        }
    }

    void hideSelf() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        getActivity().getSupportFragmentManager().beginTransaction().remove(NewPinCodeFragment.this).commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onPinEnterListener = (OnPinEnterListener) activity;
    }

    public interface OnPinEnterListener{
        void onPinListener(boolean superpass, boolean isTestAlarm, int mode);
    }
}
