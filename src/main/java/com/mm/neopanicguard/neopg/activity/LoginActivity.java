/*
 * Logs a user in and prepares the app from the server's reply. login saves the entered credentials
 * to Storage and starts doActionLogin on a background thread. That thread sends them with the GCM
 * registration ID and current coordinates, readies the dynamic menu and evidence button icons and
 * titles, and hands the reply to checkLogin on the UI thread. A successful reply is stored in
 * Session, tracking intervals and man-down and alarm profile settings are saved, the location
 * service is asked to update, and getPlacesFromPg fetches journey points. checkPlaces then resets
 * journey and meeting state, derives the PIN and opens ActionActivity_.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.PasswordResetDialog;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.DynamicMenuButton;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.sensormanagment.RotationVectorDemo;
import com.mm.neopanicguard.neopg.sensormanagment.TestFallsActivity;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.ConnectivityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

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

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements PasswordResetDialog.OnResetPassword {

    @ViewById(R.id.login_text_edit)
    EditText loginEdit;

    @ViewById(R.id.passwd_text_edit)
    EditText passEdit;

    @ViewById(R.id.textView5)
    TextView data;

    @Bean
    ServerApiErrorHandler myErrorHandler;
    @RestService
    ServerApiAction apiAction;

    /**
     * Runs after injection and before views are bound: attaches the error handler to apiAction and
     * renews Session's event ID each time this activity is created.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
        setPhoneNo();
        Session.updateEventID();
    }

    @Click(R.id.clear_btn)
    void clear() {
       // The clear_btn click opens TestFallsActivity; nothing is cleared here.
       startActivity(new Intent(this, TestFallsActivity.class));
    }

    @Click(R.id.demo_btn)
    void startDemo() {
        startActivity(new Intent(this, RotationVectorDemo.class));
    }

    @Click(R.id.forgot_password_link)
    void forgotPasswordClick() {
        // Without a connection the reset dialog is not shown, and the server-unavailable message
        // appears instead.
        if (ConnectivityUtils.isConnected(this)) {
            showResetPasswordDialog();
        } else {
            showErrorDialog(getString(R.string.server_temporarily_unavailable));
        }
    }

    private void showResetPasswordDialog() {
        DialogFragment dialogFragment = PasswordResetDialog.newInstance();
        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
    }

    @AfterViews
    void setKeyListener() {
        Storage storage = Storage.getInstance(LoginActivity.this);
        // The login text is set before the password because the login text-change handler empties
        // the password field; this order keeps the stored password even if that handler fires for
        // the prefill.
        loginEdit.setText(storage.getLogin());
        passEdit.setText(storage.getPass());
        loginEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the login field moves focus to the password; only the key-up is
                // consumed, so key-down returns false.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    loginEdit.clearFocus();
                    passEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        passEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null when the soft keyboard sends Done without a key event; returning
                // false leaves the IME's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
                    login();
                }
                return false;
            }
        });
    }

    @Click(R.id.submit_login)
    void login() {
        updateGlobalAppSettings();
        // If the network or location check fails, this method itself shows nothing and returns.
        if (isNetworkAvailable() && isLocationaAvalible()) {
            // Both fields must be non-empty; whitespace-only input passes this check.
            if (!loginEdit.getText().toString().equals("") && !passEdit.getText().toString().equals("")) {
                showProgressDialog();
                Storage storage = Storage.getInstance(getApplicationContext());

                // Credentials are stored before the request, so they are kept and prefilled next
                // time even if the login fails.
                storage.setLogin(loginEdit.getText().toString());
                storage.setPass(passEdit.getText().toString());
                storage.save();

                doActionLogin(loginEdit.getText().toString(), passEdit.getText().toString());
            } else {
                showErrorDialog(getString(R.string.enter_login_and_password));
            }
        }
    }

    @Click(R.id.submit_register)
    void register() {
        Intent i = new Intent();
        i.setClass(LoginActivity.this, ShowInterestActivity_.class);
        i.putExtra("isRegister", true);
        startActivity(i);
    }

    @TextChange(R.id.login_text_edit)
    void resetPasswordWhenLoginChanged() {
        // Any edit of the login clears the password, so a stored password is not sent with a
        // changed login.
        passEdit.setText("");
    }

    @Background
    void doActionLogin(String login, String password) {
        try {
            // A missing current location throws here and ends in the catch below, which reports
            // unable to login.
            String lat = String.valueOf(Session.myCurrentLocation.latLng.latitude);
            String lng = String.valueOf(Session.myCurrentLocation.latLng.longitude);
            String google_id = GCMRegistrar.getRegistrationId(this);
            LoginResponseBean responseXML = apiAction.doLogin(login, password, google_id, lat, lng);
            // The home menu icon's intrinsic height is used as both width and height for every
            // downloaded icon.
            int buttonSize = getResources().getDrawable(R.drawable.ic_menu_home).getIntrinsicHeight();
            if (responseXML.dynamicMenuButtons != null) {
                //  remove dynamic menu buttons with empty linkUrl
                Iterator<DynamicMenuButton> dynamicMenuIterator = responseXML.dynamicMenuButtons.iterator();
                while (dynamicMenuIterator.hasNext()) {
                    DynamicMenuButton button = dynamicMenuIterator.next();
                    if (TextUtils.isEmpty(button.linkUrl)) {
                        dynamicMenuIterator.remove();
                    }
                }

                for (DynamicMenuButton item : responseXML.dynamicMenuButtons) {
                    if (item.iconUrl != null) {
                        item.drawable = Session.drawableFromUrl(getApplicationContext(), item.iconUrl, buttonSize, buttonSize);
                    }
                    // Titles are tried as string resource names: a match (id not 0) is replaced by
                    // the localized text, and any other title stays as sent.
                    int id = getResources().getIdentifier(item.title, "string", getPackageName());
                    if (id != 0) {
                        item.title = getString(id);
                    }
                }
            }

            // Icon and title are prepared only when the evidence button exists and enabled is 1;
            // any other value leaves it untouched.
            if (responseXML.evidenceButton != null && responseXML.evidenceButton.enabled == 1) {
                if (responseXML.evidenceButton.iconUrl != null) {
                    responseXML.evidenceButton.drawable = Session.drawableFromUrl(getApplicationContext(), responseXML.evidenceButton.iconUrl, buttonSize, buttonSize);
                }

                int id = getResources().getIdentifier(responseXML.evidenceButton.title, "string", getPackageName());
                if (id != 0) {
                    responseXML.evidenceButton.title = getString(id);
                }
            }
            checkLogin(responseXML);
        } catch (Exception ex) {
            showUnableToLogin();
        }

    }

    @Background
    void getPlacesFromPg() {
        try {
            // Requests all journey points for the logged-in customer, keyed by userdetails.id
            // rather than userid; the reply is kept in Session.destinationListxml so checkPlaces
            // can show its result_message.
            JourneySendingXML journey = new JourneySendingXML();
            journey.action = "get_all";
            journey.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            Session.destinationListxml = apiAction.getAllJourneyPoint(journey);
            // Only a non-null reply with result "success" counts as good; an exception also
            // reports false.
            if (Session.destinationListxml != null && Session.destinationListxml.result.equals("success")) {
                checkPlaces(true);
            } else {
                checkPlaces(false);
            }
        } catch (Exception ex) {
            checkPlaces(false);
        }
    }

    @UiThread
    void showUnableToLogin() {
        hideProgressDialog();
        showErrorDialog(getString(R.string.unable_to_login));
    }

    @UiThread
    void checkLogin(final LoginResponseBean loginResponseXML) {
        try {
            if (loginResponseXML != null && loginResponseXML.result != null) {
                if (loginResponseXML.result.equals("success")) {
                    //save response

                    Session.getInstance().setLoginResponse(loginResponseXML);

                    Session.TRACKING_UPDATE_TIME_LOW = loginResponseXML.getTrackingLevelLow();
                    Session.TRACKING_UPDATE_TIME_MEDIUM = loginResponseXML.getTrackingLevelMedium();
                    Session.TRACKING_UPDATE_TIME_HIGH = loginResponseXML.getTrackingLevelHigh();

                    //save mandown and alarm settings
                    saveManDownSettingsToStorage();
                    saveAlarmSettingsToStorage();

                    updateLocationService();
                    // Runs in the background; checkPlaces decides whether ActionActivity_ is
                    // opened.
                    getPlacesFromPg();
                } else if (loginResponseXML.result.equals("error")) {
                    showIncorrectPasswordError();
                } else {
                    if (loginResponseXML.inside_footprint == 0) {
                        // The {brandname} placeholder in the message is replaced with the app_name
                        // string.
                        String message = getString(R.string.not_in_footprint).replace("{brandname}", getString(R.string.app_name));
                        showErrorDialog(message);
                    } else {
                        showIncorrectPasswordError();
                    }
                }

            } else {
                showErrorDialog(getString(R.string.unable_to_login));
            }
        } catch (Exception ex) {
            showErrorDialog(getString(R.string.unable_to_login));
        }
        // Hides the dialog for every outcome, including success, so it is already gone while
        // getPlacesFromPg is still fetching.
        hideProgressDialog();
    }

    private void updateLocationService() {
        Intent intent = new Intent(this, LocationService_.class);
        intent.putExtra("UPDATE_LOCATION_REQUEST", true);
        intent = createExplicitFromImplicitIntent(this, intent);
        startService(intent);

    }

    @UiThread
    void checkPlaces(boolean goodResponse) {
        // A good reply resets journey and meeting status, replaces the PIN from the date of birth,
        // renews the event ID and opens ActionActivity_ in TRACK state. Otherwise the server's
        // result_message, or a generic server error, is shown.
        if (goodResponse) {
            Session.clearJourneyStatus();
            Session.clearMeetingStatus();
            setNewDob();

            Session.updateEventID();
            Session.appState = Storage.AppState.TRACK;
            Intent i = new Intent();
            i.setClass(LoginActivity.this, ActionActivity_.class);
            startActivity(i);
            hideProgressDialog();
        } else {
            if (Session.destinationListxml != null && Session.destinationListxml.result_message != null) {
                hideProgressDialog();
                showErrorDialog(Session.destinationListxml.result_message);
            } else {
                hideProgressDialog();
                showErrorDialog(getString(R.string.setrver_error));
            }
        }
    }

    private void setNewDob() {
        try {
            // The yyyy-MM-dd date of birth becomes a day-and-month PIN: "1985-07-23" gives "2307".
            // An unparseable date prints the stack trace and leaves the stored PIN unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(Session.getInstance().getLoginResponse().userdetails.DOB);
            String format = new SimpleDateFormat("ddMM").format(date);
            Storage.getInstance(getApplicationContext()).setPin(format).save();

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void saveManDownSettingsToStorage() {
        SharedPreferences prefsMandown = getApplicationContext().getSharedPreferences("pg_mandown_preff", Context.MODE_PRIVATE);
        // Man-down sensitivity goes to the pg_mandown_preff preferences, while falling sensitivity
        // and delay go to Storage.
        prefsMandown.edit().putInt("sensitivity", Session.getInstance().getLoginResponse().mobileSettings.manDown.mandownSensitivity).apply();

        Storage.getInstance(getApplicationContext()).
                setSensitivity(Session.getInstance().getLoginResponse().mobileSettings.manDown.fallingSenstivity).save();

        // fallingSeconds becomes whole milliseconds by truncation: 1.5 gives 1500, 0.0004 gives 0.
        Storage.getInstance(getApplicationContext()).
                setFallingDelay((int) (Session.getInstance().getLoginResponse().mobileSettings.manDown.fallingSeconds * 1000.0)).save();
    }

    /**
     * For each of the personal, deterrent and stealth profiles, writes shake_strength as text and
     * alarm, pulse and heartbeat as booleans that are true only for the value 1. For example, an
     * alarmSecondShake of 2 stores alarm as false.
     */
    private void saveAlarmSettingsToStorage() {
        SharedPreferences personal_profile = getApplicationContext().getSharedPreferences("personal_profile", Context.MODE_PRIVATE);
        SharedPreferences deterrent_profile = getApplicationContext().getSharedPreferences("deterrent_profile", Context.MODE_PRIVATE);
        SharedPreferences stealth_profile = getApplicationContext().getSharedPreferences("stealth_profile", Context.MODE_PRIVATE);

        int strength = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.personal.shakeStrength;
        int shake = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.personal.alarmSecondShake;
        // Strength is stored as a string, so 3 becomes "3".
        personal_profile.edit().putString("shake_strength", String.valueOf(strength)).apply();
        personal_profile.edit().putBoolean("alarm", shake == 1).apply();
        Integer pulseEnable = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.personal.pulseEnabled;
        // A missing pulse or heartbeat value falls back to mobileSettingsDefaults; if that is null
        // too, unboxing throws and checkLogin's catch shows unable to login.
        if (pulseEnable == null) {
            pulseEnable = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.pulseEnabled;
        }
        personal_profile.edit().putBoolean("pulse", pulseEnable == 1).apply();

        Integer heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.personal.heartbeatEnabled;
        if (heartbeatEnabled == null) {
            heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.heartbeatEnabled;
        }
        personal_profile.edit().putBoolean("heartbeat", heartbeatEnabled == 1).apply();

        strength = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.deterrent.shakeStrength;
        shake = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.deterrent.alarmSecondShake;
        deterrent_profile.edit().putString("shake_strength", String.valueOf(strength)).apply();
        deterrent_profile.edit().putBoolean("alarm", shake == 1).apply();
        pulseEnable = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.deterrent.pulseEnabled;
        if (pulseEnable == null) {
            pulseEnable = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.pulseEnabled;
        }
        deterrent_profile.edit().putBoolean("pulse", pulseEnable == 1).apply();
        heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.deterrent.heartbeatEnabled;
        if (heartbeatEnabled == null) {
            heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.heartbeatEnabled;
        }
        deterrent_profile.edit().putBoolean("heartbeat", heartbeatEnabled == 1).apply();

        strength = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.stealth.shakeStrength;
        shake = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.stealth.alarmSecondShake;
        stealth_profile.edit().putString("shake_strength", String.valueOf(strength)).apply();
        stealth_profile.edit().putBoolean("alarm", shake == 1).apply();
        pulseEnable = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.stealth.pulseEnabled;
        if (pulseEnable == null) {
            pulseEnable = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.pulseEnabled;
        }
        stealth_profile.edit().putBoolean("pulse", pulseEnable == 1).apply();
        heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettings.alarmProfiles.stealth.heartbeatEnabled;
        if (heartbeatEnabled == null) {
            heartbeatEnabled = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.heartbeatEnabled;
        }
        stealth_profile.edit().putBoolean("heartbeat", heartbeatEnabled == 1).apply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume hides the action bar menu button and stops the shake and soft-alert
        // services.
        getSupportActionBar().getCustomView().findViewById(R.id.menu_button).setVisibility(View.GONE);
        stopShakeService();
        stopSoftAlertSerice();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // On start the action bar is hidden and location tracking and shake detection are stopped
        // before the form is shown.
        getSupportActionBar().hide();
        stopLocationService();
        stopShakeService();
        showForgotPasswordIfNeeded();
        applyUnderLineText();
    }

    private void applyUnderLineText() {
        TextView forgotPasswordLinkTextView = (TextView) findViewById(R.id.forgot_password_link);
        // OR-ing in the underline flag keeps the text view's existing paint flags.
        forgotPasswordLinkTextView.setPaintFlags(forgotPasswordLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void showForgotPasswordIfNeeded() {
        TextView forgotPasswordLinkTextView = (TextView) findViewById(R.id.forgot_password_link);
        // The link is made visible on every start, with no condition.
        forgotPasswordLinkTextView.setVisibility(View.VISIBLE);
    }


    @Override
    public void resetPassword(String email) {
        doForgotPasswordAction(email);
    }

    @Background
    void doForgotPasswordAction(String email) {
        try {
            showProgressDialog();
            DefaultXMLResponse apiResponse = apiAction.doForgotPassword(email);
            hideProgressDialog();
            if (apiResponse.isSuccess()) {
                showErrorDialog(getString(R.string.forgot_password_check_email));
            } else {
                showErrorDialog(getString(R.string.error_invalid_email));
            }

        } catch (Exception e) {
            hideProgressDialog();
            showErrorDialog(getString(R.string.forgot_password_error_during_perform));
        }
    }

}
