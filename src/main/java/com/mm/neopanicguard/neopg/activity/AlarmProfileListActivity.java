/*
 * Lets the user pick one of three alarm profiles, stealth, personal or deterrent, using checkboxes
 * that act as a single choice. The choice is read from Storage when the views are bound and
 * written back with a global settings refresh on every pause. Each info button opens
 * EditAlarmProfileActivity_ with the clicked view's tag.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_alarm_profile_list)
public class AlarmProfileListActivity extends BaseActivity {

    @ViewById(R.id.stealth_radio_button)
    CheckBox stealthlRadioButton;
    @ViewById(R.id.personal_radio_button)
    CheckBox personalRadioButton;
    @ViewById(R.id.deterrent_radio_button)
    CheckBox deterrentRadioButton;

    /**
     * Fetched again in onResume and loadFromSettings, so saveSettings in onPause always has an
     * instance.
     */
    Storage storage;

    @Click({R.id.stealth_radio_button_info, R.id.personal_radio_button_info, R.id.deterrent_radio_button_info})
    void goToEditAlarmProfileActivity(View clickedView) {
        Intent i = new Intent();
        i.setClass(this, EditAlarmProfileActivity_.class);
        // Each info view must have a tag, because its text becomes the ViewTag extra that selects
        // the profile to edit.
        i.putExtra("ViewTag", clickedView.getTag().toString());
        startActivity(i);
    }

    /**
     * All boxes are cleared and only the one whose tag matches is checked. Clicking an already
     * checked box therefore leaves it checked instead of unchecking it.
     */
    @Click({R.id.stealth_radio_button, R.id.personal_radio_button, R.id.deterrent_radio_button})
    void profileChosen(View v) {
        stealthlRadioButton.setChecked(false);
        personalRadioButton.setChecked(false);
        deterrentRadioButton.setChecked(false);

        if (v.getTag().toString().equals("stealth_radio_button"))
            stealthlRadioButton.setChecked(true);
        if (v.getTag().toString().equals("personal_radio_button"))
            personalRadioButton.setChecked(true);
        if (v.getTag().toString().equals("deterrent_radio_button")) {
            deterrentRadioButton.setChecked(true);
        }
    }


    @AfterViews
    void loadFromSettings() {
        storage = Storage.getInstance(getApplicationContext());
        String profile = storage.getProfile();
        // A stored value other than the three names leaves every box unchecked.
        if (profile.equals("stealth"))
            stealthlRadioButton.setChecked(true);
        if (profile.equals("personal"))
            personalRadioButton.setChecked(true);
        if (profile.equals("deterrent"))
            deterrentRadioButton.setChecked(true);
    }

    /**
     * Only one box is normally checked. If several were, later checks win: stealth over personal
     * over deterrent.
     */
    private void saveSettings() {
        if (deterrentRadioButton.isChecked()) {
            storage.setProfile("deterrent");
        }
        if (personalRadioButton.isChecked()) {
            storage.setProfile("personal");
        }

        if (stealthlRadioButton.isChecked()) {
            storage.setProfile("stealth");
        }
        storage.save().release();
    }

    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        storage = Storage.getInstance(getApplicationContext());

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
        updateGlobalAppSettings();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_profile_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.btnBack)
    void saveBtn() {
        // Only closes the screen; onPause does the saving.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        onCrash();
    }
}
