/*
 * Settings screen that fills its rows from the login session and from Storage, and opens the
 * matching activity when a row is tapped. Views and click handlers are bound by the
 * AndroidAnnotations subclass SettingsFragment_, which newInstance builds. The soft alert row
 * toggles a setting that is kept in both Session.SOFT_ALERT and Storage, and starts or stops
 * SoftAlertService_ to match. onResume calls loadSettings, which shows the profile, tracking level
 * and units and caches trakingLevelId and uomIsMetrix. The two choice dialogs use those cached
 * values as their preselected item, then save the choice and call loadSettings again.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.AlarmActivity_;
import com.mm.neopanicguard.neopg.activity.AlarmProfileListActivity_;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.BluetoothSettingsActivity_;
import com.mm.neopanicguard.neopg.activity.ConfirmNumberActivity_;
import com.mm.neopanicguard.neopg.activity.MainActivity;
import com.mm.neopanicguard.neopg.activity.MandownSettingsActivity_;
import com.mm.neopanicguard.neopg.activity.NotSentVideoActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.LocationService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.SoftAlertService_;
import com.mm.neopanicguard.neopg.util.TutorialHelper;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends Fragment {


    @ViewById(R.id.mandown_profile_row)
    View mandown;

    @ViewById(R.id.facebook_profile_row)
    View facebook;

    @ViewById(R.id.twitter_profile_row)
    View twitter;

    @ViewById(R.id.your_phone_row_textview)
    TextView your_phone_row_textview;

    @ViewById(R.id.soft_alert_row)
    View softalert;

    @ViewById(R.id.soft_alert_check_box)
    CheckBox soft_alert_check_box;

    @ViewById(R.id.profile_text_view)
    TextView profileTextView;

    @ViewById(R.id.tracking_level)
    TextView trackingLevel;
    /**
     * Stored tracking level id, set by loadSettings and used as the preselected position in
     * showDialogTrackingLevel.
     */
    int trakingLevelId;

    @ViewById(R.id.uom_text_view)
    TextView uomSettings;
    /**
     * 1 for metric and 0 for imperial, matching the item order in showDialogUOM, where imperial is
     * added first.
     */
    int uomIsMetrix;

    @ViewById(R.id.test_alert_button)
    Button test_alert_button;

    @ViewById(R.id.panic_button_settings)
    TextView panic_button_settings;


    @ViewById(R.id.reset_tutorial)
    View tutorial_reset;

    @Click(R.id.your_alarm_profile_tag)
    void goToAlarmProfilesList() {

        Intent i = new Intent();
        // The list offers all three profiles; its info buttons open the editor of each.
        i.setClass(getActivity().getApplicationContext(), AlarmProfileListActivity_.class);
        startActivity(i);

    }

    @Click(R.id.your_phone_row)
    void goToPhoneConfirm() {

        Intent i = new Intent();
        i.setClass(getActivity().getApplicationContext(), ConfirmNumberActivity_.class);
        startActivity(i);
    }

    @Click(R.id.mandown_profile_row)
    void goToMandown() {

        Intent i = new Intent();
        i.setClass(getActivity().getApplicationContext(), MandownSettingsActivity_.class);
        startActivity(i);

    }

    @Click(R.id.not_sent_videos_row)
    void goToNotSentVideos() {

        Intent i = new Intent();
        i.setClass(getActivity().getApplicationContext(), NotSentVideoActivity_.class);
        startActivity(i);

    }

    /**
     * Declined while a journey or meeting is running; otherwise opens the alarm screen with
     * isTestAlarm set to true.
     */
    @Click(R.id.test_alert_button)
    void startTestAlert() {
        // if journey is running or meeting is running, return error message
        if (Session.isJourneyStart || Session.isMeetingRunning) {
            Utils.showErrorDialog((ActionBarActivity) getActivity(), getActivity().getString(R.string.test_alert_error));
        } else {
            Intent i = new Intent();
            i.putExtra("isTestAlarm", true);
            i.setClass(getActivity().getApplicationContext(), AlarmActivity_.class);
            startActivity(i);
        }

    }

    @Click(R.id.reset_tutorial)
    void resetTutorial() {
        // The cast needs MainActivity as host; after the reset the user is sent back to the home
        // screen.
        TutorialHelper.resetTutorials(getActivity());
        ((MainActivity)getActivity()).goToHome();
    }


    @Click(R.id.soft_alert_row)
    void updSoftAlertStatus() {

        // The box itself takes no taps (fragment_settings.xml), so a tap on the row toggles it.
        soft_alert_check_box.setChecked(!soft_alert_check_box.isChecked());

        // Session.SOFT_ALERT must be set before startSoftAlertService, which reads it to choose
        // between starting and stopping the service.
        Session.SOFT_ALERT = soft_alert_check_box.isChecked();

        // Persisted so that loadSoftAlertStatus restores the box on the next view creation.
        Storage.getInstance(getActivity().getApplicationContext()).setSoftAlertStatus(soft_alert_check_box.isChecked()).save();

        startSoftAlertService();

    }

    /**
     * Starts the service when soft alert is on and stops it when off, so calling it twice with the
     * same state is harmless.
     */
    void startSoftAlertService() {

        if (Session.SOFT_ALERT) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SoftAlertService_.class);
            getActivity().getApplicationContext().startService(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SoftAlertService_.class);
            getActivity().getApplicationContext().stopService(intent);
        }


    }

    @AfterViews
    void loadPhone() {

        // Read again on every onStart, so a number changed in ConfirmNumberActivity_ shows once
        // the user comes back.
        String phone = Session.getInstance().getLoginResponse().userdetails.mobile;

        your_phone_row_textview.setText(phone);

    }

    @AfterViews
    void loadSoftAlertStatus() {
        soft_alert_check_box.setChecked(Storage.getInstance(getActivity().getApplicationContext()).getSoftAlertStatus());
    }



    @AfterViews
    void hideSocialIfNeeded() {
        // The social rows are always hidden, and the tutorial reset row is always shown.
        facebook.setVisibility(View.GONE);
        twitter.setVisibility(View.GONE);
        tutorial_reset.setVisibility(View.VISIBLE);
    }

    @AfterViews
    void hideSoftAlertIfNeeded() {
    }

    @AfterViews
    void hideManDownIfNeeded() {
    }

    @AfterViews
    void hideTestAlertIfNeeded(){
    }

    @AfterViews
    void initView() {

        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();

        panic_button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BluetoothSettingsActivity_.class));
            }
        });
    }

    /**
     * Run from onResume and after each dialog choice, so the rows reflect what Storage holds. A
     * profile other than stealth, personal or deterrent leaves the profile text as it was.
     */
    void loadSettings() {

        String profile = Storage.getInstance(getActivity().getApplicationContext()).getProfile();
        if(profile.equals("stealth")) {
            profileTextView.setText(R.string.stealth);
        }
        if(profile.equals("personal")) {
            profileTextView.setText(R.string.personal);
        }
        if(profile.equals("deterrent")) {
            profileTextView.setText(R.string.deterrent);
        }
        //get tracking level
        trakingLevelId= Storage.getInstance(getActivity()).getTrakingLevel();

        trackingLevel.setText(LocationService.TrakingLevel.getTrakingLevelById(trakingLevelId).getStringResourse());

        // UOM settings
        uomIsMetrix = Storage.getInstance(getActivity()).getUOMIsMetric() ? 1 : 0;
        uomSettings.setText(uomIsMetrix == 1? R.string.uom_metric : R.string.uom_imperial);
    }

    public static SettingsFragment newInstance() {

        // Builds the generated subclass, because the base class alone has no view injection or
        // click binding.
        return SettingsFragment_.builder().build();

    }

    @Override
    public void onStart() {
        super.onStart();

        // loadPhone also runs as an @AfterViews method; this call refreshes the number each time
        // the fragment starts.
        loadPhone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
        loadSettings();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();

    }


    @Click(R.id.tracking_level)
    protected void showDialogTrackingLevel() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(R.string.tracking_level_select);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        // Items are added in LOW, NORMAL, HIGH order, and the stored id is passed as the checked
        // position.
        arrayAdapter.add(getString(LocationService.TrakingLevel.LOW.getStringResourse()));
        arrayAdapter.add(getString(LocationService.TrakingLevel.NORMAL.getStringResourse()));
        arrayAdapter.add(getString(LocationService.TrakingLevel.HIGH.getStringResourse()));

        builderSingle.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setSingleChoiceItems(arrayAdapter, trakingLevelId, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped item is turned back into an id by its display string through
                // getIdFromString, not by its position.
                String strName = arrayAdapter.getItem(which);
                //set tracking level
                Storage.getInstance(getActivity()).setTrakingLevel(LocationService.TrakingLevel.getIdFromString(getActivity(), strName));
                Intent intent = new Intent(getActivity(), LocationService_.class);
                // The explicit intent carries UPDATE_LOCATION_REQUEST so that LocationService_ is
                // started with the new tracking level just saved.
                intent = BaseActivity.createExplicitFromImplicitIntent(getActivity(), intent);
                intent.putExtra("UPDATE_LOCATION_REQUEST", true);
                getActivity().startService(intent);
                // Refreshes the row text and trakingLevelId so that the next dialog preselects the
                // new level.
                loadSettings();
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    @Click(R.id.uom_settings)
    protected void showDialogUOM() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(R.string.uom_select);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add(getString(R.string.uom_imperial));
        arrayAdapter.add(getString(R.string.uom_metric));

        builderSingle.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setSingleChoiceItems(arrayAdapter, uomIsMetrix, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 1 is metric, because metric was added second; for example, tapping
                // imperial at 0 saves false.
                Storage.getInstance(getActivity()).setUOMIsMetric(which == 1);
                loadSettings();
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

}
