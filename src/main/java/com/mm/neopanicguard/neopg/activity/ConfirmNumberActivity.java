/*
 * Lets the user replace the mobile number stored for the logged-in account. The current number is
 * shown, new digits pass through a digits-only filter and a ten-character cap, and the dialing
 * prefix comes from the country cache default or from the picker dialog. done checks the fields,
 * joins prefix and digits after dropping one leading zero, and doUpdate sends the result to the
 * server on a background thread. doFinish then rebuilds the same string from the fields, adds "+"
 * if needed and writes it into the session's login response. It depends on the fields keeping
 * their values while the request runs.
 */
package com.mm.neopanicguard.neopg.activity;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.CountryCacheManager;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.CountryCodesListFragment;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_confirm_number)
public class ConfirmNumberActivity extends BaseActivity implements CountryCodesListFragment.OnCodeChecked {

    /**
     * Shows the number stored in the session, or a prompt when the session holds none.
     */
    @ViewById(R.id.phone_3)
    TextView oldPhone;
    @ViewById(R.id.phone_2)
    TextView header;
    /**
     * Holds the dialing prefix, which is prepended exactly as shown to the typed digits.
     */
    @ViewById(R.id.country_codes_edittext)
    TextView countryCodes;
    @ViewById(R.id.phone_3)
    TextView currentPhone;
    @ViewById(R.id.phone_2_edittext)
    EditText editText;

    @RestService
    ServerApiAction apiAction;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Runs after injection and before the views are bound, so every apiAction call in this
     * activity reports REST errors through myErrorHandler.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        countryCodes.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Country information is reloaded each time the activity returns to the foreground.
        CountryCacheManager.INSTANCE.reloadCountryInformation(this);
        // onPause hid the code field.
        countryCodes.setVisibility(View.VISIBLE);
    }

    /**
     * The chosen code comes back through phoneCodePickedUp.
     */
    @Click(R.id.country_codes_edittext)
    void setUpCountryCodes() {
        android.support.v4.app.DialogFragment countryCodesListFragment =
                CountryCodesListFragment.newInstance();
        countryCodesListFragment.show(getSupportFragmentManager(), "");
    }

    @AfterViews
    void addFilterToEditText() {
        InputFilter filter = new PhoneNumberInputFilter();
        // setFilters replaces the whole filter array, so the digits-only filter is the only one on
        // this field.
        editText.setFilters(new InputFilter[] {filter});
    }

    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    @AfterViews
    void setOldPhone() {
        // The mobile field of the cached login response decides between the stored number and a
        // prompt.
        if (Session.getInstance().getLoginResponse().userdetails.mobile == null) {
            oldPhone.setText(getString(R.string.type_current_number));
        } else {
            oldPhone.setText(Session.getInstance().getLoginResponse().userdetails.mobile);
        }

    }

    @AfterViews
    void updateBrandName() {
        String brand = getString(R.string.app_name);
        String text = getString(R.string.phone_screen_1).replace("{brandname}", brand);
        header.setText(text);
    }

    @Click(R.id.doneButton)
    void done() {
        // Without a network the tap does nothing, not even an error message.
        if (isNetworkAvailable()) {

            // If both fields are empty, no change is wanted, so the screen closes without a
            // request.
            if (editText.getText().toString().equals("") && countryCodes.getText().toString().equals("")) {
                finish();
            } else if (editText.getText().toString().equals("")) {
                showErrorDialog(getString(R.string.enter_your_phone));
            } else if (countryCodes.getText().toString().equals("")) {
                showErrorDialog(getString(R.string.choose_county_code));
            } else {
                showProgressDialog();
                String phone = editText.getText().toString();
                // One leading zero is dropped: prefix "+44" and digits "07700900123" give
                // "+447700900123". The length check keeps a lone "0" as typed.
                if (phone.startsWith("0") && phone.length() > 1) {
                    phone = phone.substring(1);
                }
                phone = countryCodes.getText().toString() + phone;
                doUpdate(phone);
            }
        }
    }

    @TextChange(R.id.phone_2_edittext)
    void textChange(TextView phone) {
        String s = phone.getText().toString();
        // Caps input at ten characters. After truncation the cursor is moved to the end, because
        // setText does not leave it there.
        if (s.length() > 10) {
            phone.setText(s.substring(0, 10)); // will cause recursive call to this handler
            EditText et = (EditText) findViewById(R.id.phone_2_edittext);
            et.setSelection(et.getText().length());
        }
    }

    @Background
    void doUpdate(String phone) {
        String s = Utils.clearPhoneClearPlus(phone);
        // Runs off the UI thread with the session user's userid; whatever the call returns,
        // including null, is handed to doFinish on the UI thread.
        DefaultXMLResponse defaultXMLResponse = apiAction.updatePhone(
                Session.getInstance().getLoginResponse().userdetails.userid,
                s);
        doFinish(defaultXMLResponse);

    }

    @UiThread
    void doFinish(DefaultXMLResponse defaultXMLResponse) {
        hideProgressDialog();
        // A failed request comes back null, since the error handler only logs.
        if (defaultXMLResponse == null) {
            showErrorDialog(getString(R.string.lost_data_connection));
        } else if (defaultXMLResponse.result.equals("success")) {
            String phone = editText.getText().toString();
            if (phone.startsWith("0") && phone.length() > 1) {
                phone = phone.substring(1);
            }
            phone = countryCodes.getText().toString() + phone;
            // The prefix may lack the plus sign: "44" plus "7700900123" becomes "+447700900123"
            // before it is stored.
            if (!phone.startsWith("+")) {
                phone = "+"+phone;
            }
            LoginResponseBean lb = Session.getInstance().getLoginResponse();
            lb.userdetails.mobile = phone;
            // The updated number goes back into the session, so later screens reading the login
            // response see it.
            Session.getInstance().setLoginResponse(lb);
            finish();
        } else {
            showErrorDialog(defaultXMLResponse.result_message);
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

    @Override
    public void phoneCodePickedUp(String code) {
        countryCodes.setText(code);
    }


    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, such as Arabic-Indic ones, not just
     * 0 to 9.
     */
    private boolean isCharAllowed(char c) {
        return Character.isDigit(c);
    }

    /**
     * Under the InputFilter contract, returning null accepts the inserted range unchanged, and a
     * returned sequence replaces source[start, end). Pasting "12-34" therefore inserts "1234".
     */
    private class PhoneNumberInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            StringBuilder sb = null;
            boolean ok = true;
            // A first pass checks whether every character is allowed, so ordinary typing returns
            // null without building a new sequence.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!isCharAllowed(c)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return null;
            }
            // else kind of hard-core, but it works
            sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) {
                    sb.append(c);
                }
            }
            // Keeps span information when the source carries it, as pasted or composing text may,
            // cut to the length of the digits kept.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
                return sp;
            }
            return sb;
        }
    }

    @AfterViews
    void setDefaultCountryCode() {
        // Replaces the brand placeholder in the header and fills the prefix field with the cached
        // default, so done can proceed without opening the picker.
        header.setText(
                header.getText().toString().replace("{brandname}", getResources().getString(R.string.app_name)));
        countryCodes.setText(CountryCacheManager.INSTANCE.getDefaultCountryPrefix());
    }
}
