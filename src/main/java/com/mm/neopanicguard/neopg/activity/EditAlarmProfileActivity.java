/*
 * Edits one alarm profile, chosen by the "ViewTag" extra, which picks both a SharedPreferences
 * file and a string-resource prefix for defaults. Widgets are filled from stored values or those
 * defaults. Their state is written back on pause and whenever the mode radio group switches
 * profile. Each write also sends shake strength and the alarm, heartbeat and pulse flags to the
 * server in the background. `storage` is obtained in onResume and released in onPause, so code
 * that uses it must run between the two. Picking an image downsamples it and saves it as a PNG
 * alert background for the profile.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates a subclass of this activity that injects the views and the extra,
 * and that subclass is the one to start by Intent.
 */
@EActivity(R.layout.activity_edit_alarm_profile)
public class EditAlarmProfileActivity extends BaseActivity {

    private static final String TAG = " EditAlarmProfileA";

    /**
     * Used both as the preference key and, after the profile prefix, as the default resource name,
     * e.g. "p_use_front_camera".
     */
    public static final String USE_FRONT_CAMERA = "use_front_camera";

    /**
     * Expected to be "edit_personal", "edit_deterrent" or "edit_stealth". The mode listener
     * overwrites it with the newly picked mode, so later lookups follow the current profile.
     */
    @Extra("ViewTag")
    String bundleProfileName;

    @ViewById(R.id.slide_to_activate_checkbox)
    CheckBox slideCheckBox;
    @ViewById(R.id.shake_to_activate_checkbox)
    CheckBox shakeCheckBox;
    @ViewById(R.id.pulse_checkbox)
    CheckBox pulseCheckBox;
    @ViewById(R.id.enable_alarm_checkbox)
    CheckBox alarmCheckBox;
    @ViewById(R.id.video_record_chekbox)
    CheckBox videoCheckBox;
    @ViewById(R.id.use_front_camera_chekbox)
    CheckBox useFrontCameraCheckBox;
    @ViewById(R.id.hearbeat_checkbox)
    CheckBox hearbeatCheckBox;
    @ViewById(R.id.number_of_videos_seek_bar)
    SeekBar videoSeekBar;
    @ViewById(R.id.number_of_videos_textview)
    TextView videosCountTextView;
    @ViewById(R.id.length_of_videos_textview)
    TextView videoLengthTextView;
    @ViewById(R.id.shake_strength_seek_bar)
    SeekBar shakeSeekBar;
    @ViewById(R.id.shake_length_seek_bar)
    SeekBar lengthSeekBar;
    @ViewById(R.id.length_of_videos_seek_bar)
    SeekBar videoLengthSeekBar;
    @ViewById(R.id.shake_strength_text_view)
    TextView shakeStrengthTextView;
    @ViewById(R.id.shake_length_text_view)
    TextView shakeLengthTextView;
    @ViewById(R.id.video_record_layout)
    View video_record_layout;
    @ViewById(R.id.alarm_container)
    View alarm_container;
    @ViewById(R.id.alarm_title_container)
    View alarm_title_container;
    @ViewById(R.id.mode_radiogroup)
    RadioGroup modeRadioGroup;
    @ViewById(R.id.mode_stealth)
    RadioButton modeDeterrent;
    @ViewById(R.id.mode_stealth)
    RadioButton modeStealth;
    /**
     * Cached by getProfilePreference and getProfileName. Each is assigned only when the extra
     * matches one of the three known values; any other value leaves the previous one, which is
     * null on first use.
     */
    String profilePrefsName, profileName;
    SharedPreferences sharedPreferences;
    /**
     * Bound to the current profile's file; it is rebuilt in onResume and must be rebuilt after
     * sharedPreferences changes.
     */
    SharedPreferences.Editor sharedEditor;
    Storage storage;

    /**
     * The checks are independent ifs rather than else-ifs, so at most one matches and an unmatched
     * name keeps the old file name.
     */
    private SharedPreferences getProfilePreference() {
        if (bundleProfileName.equals("edit_personal"))
        profilePrefsName = "personal_profile";
        if (bundleProfileName.equals("edit_deterrent"))
        profilePrefsName = "deterrent_profile";
        if (bundleProfileName.equals("edit_stealth"))
        profilePrefsName = "stealth_profile";
        Log.d("TAG", "loading prefs for " + profilePrefsName);
        return getApplicationContext().getSharedPreferences(profilePrefsName, MODE_PRIVATE);
    }

    /**
     * This is the profile name sent to the server, without the "_profile" suffix used for the
     * preference file name.
     */
    private String getProfileName() {
        if (bundleProfileName.equals("edit_personal"))
        profileName = "personal";
        if (bundleProfileName.equals("edit_deterrent"))
        profileName = "deterrent";
        if (bundleProfileName.equals("edit_stealth"))
        profileName = "stealth";
        Log.d("TAG", "profileName " + profileName);
        return profileName;
    }

    /**
     * Saving only closes the screen; the actual write happens in onPause.
     */
    @Click(R.id.save)
    void saveBtn() {
        finish();
    }

    /**
     * Runs after view injection and again on every mode switch, so it must re-read
     * sharedPreferences and rebuild the editor for whichever profile bundleProfileName now names.
     * The personal profile changes neither the radio group nor any section visibility.
     */
    @AfterViews
    void loadFromSettings() {
        Log.d("TAG", "load settings");
        sharedPreferences = getProfilePreference();
        sharedEditor = sharedPreferences.edit();

        Log.d("TAG", "pref name " + profilePrefsName);

        // Widget values are loaded before the visibility changes below.
        loadSettingsFromPref();

        if (profilePrefsName.equals("deterrent_profile")) {
            // On the first call no listener is attached yet; on reloads the previous listener
            // fires, but bundleProfileName already equals the checked mode, so its guard stops any
            // recursion.
            modeRadioGroup.check(R.id.mode_deterrent);
            alarm_title_container.setVisibility(View.VISIBLE);
            alarm_container.setVisibility(View.VISIBLE);
            findViewById(R.id.alert_background_row).setVisibility(View.GONE);
            findViewById(R.id.alert_background_row_title).setVisibility(View.GONE);
        }
        if (profilePrefsName.equals("stealth_profile")) {
            modeRadioGroup.check(R.id.mode_stealth);
            alarm_title_container.setVisibility(View.GONE);
            alarm_container.setVisibility(View.GONE);
            findViewById(R.id.alert_background_row).setVisibility(View.VISIBLE);
            findViewById(R.id.alert_background_row_title).setVisibility(View.VISIBLE);
        }

        // Each call attaches a new listener, replacing the one from the previous call.
        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String mode = "";

                switch (checkedId) {
                    case R.id.mode_stealth:
                        mode = "edit_stealth";
                        break;
                    case R.id.mode_deterrent:
                        mode = "edit_deterrent";
                        break;
                }

                Log.d("TAG", "mode " + mode);
                // The steps run only on a real profile change. saveSettings must run before
                // bundleProfileName changes, so the widgets are written to the old profile's file
                // and server name, not the new one.
                if (!bundleProfileName.equalsIgnoreCase(mode)) {
                    saveSettings();
                    bundleProfileName = mode;

                    if ("edit_deterrent".equalsIgnoreCase(mode)) {
                        // This relies on storage having been set in onResume.
                        storage.setProfile("deterrent");
                    } else
                    if ("edit_stealth".equalsIgnoreCase(mode)) {
                        storage.setProfile("stealth");
                    }

                    storage.save();

                // Reloads from the new profile's file and sets the section visibility for the new
                // mode.
                loadFromSettings();
                }

            }
        });

    }

    @AfterViews
    void hideActionBar(){
        getSupportActionBar().hide();
    }

    @AfterViews
    void showVideoRecording(){
            video_record_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the widgets, then releases Storage; saveSettings also pushes to the server, so
     * leaving the screen always syncs the current profile.
     */
    @Override
    protected void onPause() {
        saveSettings();
        updateGlobalAppSettings();
        storage.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // sharedPreferences is set by the @AfterViews load, which runs during view setup before
        // onResume. A fresh editor replaces the one used before the last pause.
        sharedEditor = sharedPreferences.edit();
        storage = Storage.getInstance(getApplicationContext());
        super.onResume();
    }

    /**
     * Seek bar progress is stored as strings with offsets: video count is progress+1, and video
     * length is (progress+1)*10 seconds, so progress 2 stores "30". commit() writes synchronously
     * before the server push starts.
     */
    private void saveSettings() {
        Log.d("TAG", "saving settings");

        Log.d("TAG", "shake strength save " + shakeSeekBar.getProgress());

        sharedEditor.putBoolean("alarm", alarmCheckBox.isChecked());
        sharedEditor.putBoolean("slide_activate", slideCheckBox.isChecked());
        sharedEditor.putBoolean("shake_active", shakeCheckBox.isChecked());
        sharedEditor.putBoolean("pulse", pulseCheckBox.isChecked());
        sharedEditor.putBoolean("heartbeat", hearbeatCheckBox.isChecked());
        sharedEditor.putBoolean("video", videoCheckBox.isChecked());
        sharedEditor.putBoolean(USE_FRONT_CAMERA, useFrontCameraCheckBox.isChecked());
        sharedEditor.putString("shake_strength", String.valueOf(shakeSeekBar.getProgress()));
        sharedEditor.putString("shake_length", String.valueOf(lengthSeekBar.getProgress()));
        sharedEditor.putString("video_number", String.valueOf(videoSeekBar.getProgress() + 1));
        sharedEditor.putString("video_length", String.valueOf((videoLengthSeekBar.getProgress() + 1) * 10));
        sharedEditor.commit();
        // getProfileName reads bundleProfileName at call time, which is why callers that switch
        // profiles call this first.
        saveServerSettings(getProfileName(), shakeSeekBar.getProgress(), alarmCheckBox.isChecked(), hearbeatCheckBox.isChecked(), pulseCheckBox.isChecked());
    }

    /**
     * This reverses saveSettings: a stored video_length of "30" gives 30/10-1 = 2 and a
     * video_number of "3" gives progress 2. A non-numeric stored or default string makes parseInt
     * throw NumberFormatException.
     */
    private void loadSettingsFromPref() {
        alarmCheckBox.setChecked(sharedPreferences.getBoolean("alarm", getDefaultBooleanSetting("alarm")));
        slideCheckBox.setChecked(sharedPreferences.getBoolean("slide_activate", getDefaultBooleanSetting("slide_activate")));
        shakeCheckBox.setChecked(sharedPreferences.getBoolean("shake_active", getDefaultBooleanSetting("shake_active")));
        pulseCheckBox.setChecked(sharedPreferences.getBoolean("pulse", getDefaultBooleanSetting("pulse")));
        hearbeatCheckBox.setChecked(sharedPreferences.getBoolean("heartbeat", getDefaultBooleanSetting("heartbeat")));
        videoCheckBox.setChecked(sharedPreferences.getBoolean("video", getDefaultBooleanSetting("video")));
        useFrontCameraCheckBox.setChecked(sharedPreferences.getBoolean(USE_FRONT_CAMERA,
                getDefaultBooleanSetting(USE_FRONT_CAMERA)));
        videoSeekBar.setProgress(Integer.parseInt(sharedPreferences.getString("video_number", getDefaultStringSetting("video_number"))) - 1);
        shakeSeekBar.setProgress(Integer.parseInt(sharedPreferences.getString("shake_strength", getDefaultStringSetting("shake_strength"))));
        lengthSeekBar.setProgress(Integer.parseInt(sharedPreferences.getString("shake_length", getDefaultStringSetting("shake_length"))));
        videoLengthSeekBar.setProgress(Integer.parseInt(sharedPreferences.getString("video_length", getDefaultStringSetting("video_length"))) / 10 - 1);
        // The raw stored string is shown, matching the text videoLengthProgressChange would
        // produce for that progress.
        videoLengthTextView.setText(sharedPreferences.getString("video_length", getDefaultStringSetting("video_length")));
        videosCountTextView.setText(String.valueOf(videoSeekBar.getProgress() + 1));
        // The shake length label is offset by one, while the shake strength label shows the raw
        // progress, matching the two change handlers below.
        shakeLengthTextView.setText(String.valueOf(lengthSeekBar.getProgress() + 1));
        shakeStrengthTextView.setText(String.valueOf(shakeSeekBar.getProgress()));
        Log.d("TAG", "shake strength load " + sharedPreferences.getString("shake_strength", getDefaultStringSetting("shake_strength")));
    }

    /**
     * The pulse and heartbeat defaults always come from the personal profile in the cached login
     * response, whichever profile is edited. Other keys read the prefixed string resource and are
     * true only for "on". A missing resource gives id 0, whose lookup throws
     * Resources.NotFoundException, and that falls back to false.
     */
    private boolean getDefaultBooleanSetting(String key) {
        switch (key) {
            case "pulse":
                return Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.pulseEnabled == 1;
            case "heartbeat":
                return Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.heartbeatEnabled == 1;
            default:
                try {
                    int id = getResources().getIdentifier(getPrefix(key), "string", getPackageName());
                    return getResources().getString(id).equals("on");
                } catch (Resources.NotFoundException ex) {
                    Log.w(TAG, String.format("getDefaultBooleanSetting(%s): %s", key, ex.getLocalizedMessage()));
                    return false;
                }
        }
    }

    /**
     * There is no fallback here: a missing prefixed resource throws Resources.NotFoundException to
     * the caller.
     */
    private String getDefaultStringSetting(String key) {
        int id = getResources().getIdentifier(getPrefix(key), "string", getPackageName());
        return getResources().getString(id);
    }

    /**
     * For example, key "video_length" under "edit_stealth" becomes "s_video_length"; an unmatched
     * profile leaves the key unprefixed.
     */
    private String getPrefix(String key) {
        if (bundleProfileName.equals("edit_personal"))
            key = "p_".concat(key);
        if (bundleProfileName.equals("edit_deterrent"))
            key = "d_".concat(key);
        if (bundleProfileName.equals("edit_stealth"))
            key = "s_".concat(key);
        return key;
    }

    @SeekBarProgressChange(R.id.shake_length_seek_bar)
    void shakeLengthProgressChange(int progress) {
        shakeLengthTextView.setText(String.valueOf(progress + 1));
    }

    @SeekBarProgressChange(R.id.shake_strength_seek_bar)
    void shakeProgressChange(int progress) {
        shakeStrengthTextView.setText(String.valueOf(progress));
    }

    @SeekBarProgressChange(R.id.number_of_videos_seek_bar)
    void videoCountProgressChange(int progress) {
        videosCountTextView.setText(String.valueOf(progress + 1));
    }

    /**
     * Progress 0 shows "10", the same seconds value saveSettings would store.
     */
    @SeekBarProgressChange(R.id.length_of_videos_seek_bar)
    void videoLengthProgressChange(int progress) {
        videoLengthTextView.setText(String.valueOf((progress + 1) * 10));
    }

    /**
     * Makes slide and shake activation mutually exclusive. Both are cleared, then the clicked one
     * is set from its view tag, so clicking an already checked box keeps it checked. Each checkbox
     * must carry a tag equal to one of the strings compared below.
     */
    @Click({R.id.shake_to_activate_checkbox, R.id.slide_to_activate_checkbox})
    void alarmActivMethodClick(View v) {
        String tag = v.getTag().toString();
        shakeCheckBox.setChecked(false);
        slideCheckBox.setChecked(false);
        if (tag.equals("slide_to_activate_checkbox"))
            slideCheckBox.setChecked(true);
        if (tag.equals("shake_to_activate_checkbox"))
            shakeCheckBox.setChecked(true);
    }

    @Click(R.id.select_alert_bg)
    void replaceAlertBG() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/jpeg");
        // The result arrives in onActivityResult under this request code.
        startActivityForResult(photoPickerIntent, ACTIVITY_RESULT_SELECT_PHOTO);
    }

    private static int ACTIVITY_RESULT_SELECT_PHOTO = 111;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The picked image is decoded twice. The first pass reads only its bounds; the second
        // decodes it with a power-of-two sample size. The sample size doubles while both halved
        // sides stay at least 512. For 3000x2000, halving once gives 1500x1000 (scale 2), then
        // 1000/2 = 500 stops the loop, so the image decodes at about 1500x1000.
        final int SCALING_BITMAP_DIMENSION_MAX = 512;

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
            if (requestCode == ACTIVITY_RESULT_SELECT_PHOTO && resultCode == RESULT_OK) {
                Uri selectedImage = imageReturnedIntent.getData();

                InputStream in;
                Bitmap loaded;
                int scaleDown = 1;

                {   //  get actual scale factor
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        in = getContentResolver().openInputStream(selectedImage);
                        BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    } catch (FileNotFoundException ex) {
                        // If the image can no longer be opened, the method returns silently
                        // without a dialog.
                        return;
                    }

                    int width_tmp = options.outWidth, height_tmp = options.outHeight;

                    // Calculate inSampleSize
                    while (width_tmp / 2 >= SCALING_BITMAP_DIMENSION_MAX
                            && height_tmp / 2 >= SCALING_BITMAP_DIMENSION_MAX) {
                        width_tmp /= 2;
                        height_tmp /= 2;
                        scaleDown *= 2;
                    }
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scaleDown;
                options.inDither = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // This is a 16 KB scratch buffer for the decoder.
                options.inTempStorage = new byte[16 * 1024];

                try {
                    in = getContentResolver().openInputStream(selectedImage);
                    loaded = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                } catch (FileNotFoundException ex) {
                    return;
                }

                File sampledir = new File(Environment.getExternalStorageDirectory(), "/emergency");
                // mkdir returns false both when the directory exists and when creation fails;
                // either case only logs and continues.
                if (sampledir.mkdir()) {
                    Log.v(TAG, "Emergency dir created: " + sampledir.toString());
                } else {
                    Log.v(TAG, "Assume Emergency dir already exists: " + sampledir.toString());
                }



                // One file per profile, e.g. "stealth_profile_fakedesktop.png", replaced on each
                // new pick.
                File file = new File(sampledir, profilePrefsName + "_fakedesktop.png");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 90 is ignored.
                    loaded.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                    Log.v(TAG, "Image scaled to " + file.getAbsolutePath());
                    // A separate Storage instance is acquired and released here, with the path
                    // keyed by the preference file name.
                    Storage.getInstance(getApplicationContext())
                            .setWallpaperPath(file.getAbsolutePath(), profilePrefsName)
                            .release();

                    // Only the file name is kept in the profile preferences; the full path goes to
                    // Storage.
                    sharedEditor.putString("fake_desktop", profilePrefsName + "_fakedesktop.png");
                    sharedEditor.commit();
                } catch (Exception ex) {
                    Log.d(TAG, "Failed to save file: " + file.getAbsolutePath() + ", e = " + ex.getMessage());
                }

                loaded.recycle();
            }
        } catch (Exception e) {
            showErrorDialog(getString(R.string.incorrect_file));
        }
    }

    @AfterViews
    void heartbeatHideIfNeeded(){
        // The heartbeat row is always hidden, even though its checkbox value is still loaded,
        // saved and sent.
        findViewById(R.id.hearbeat_container).setVisibility(View.GONE);
        hideHapticFeedbacTitle();
    }

    @AfterViews
    void pulseHideIfNeeded(){
        hideHapticFeedbacTitle();
    }

    void hideHapticFeedbacTitle(){
    }

    /**
     * Alarm, shake strength, pulse and heartbeat reset to the personal-profile values from the
     * login response; the rest use the profile's resource defaults. Nothing is committed to
     * preferences here, since onPause does that. The seek bar change handlers refresh their
     * labels, except video length, whose label is set explicitly.
     */
    @Click(R.id.reset)
    void resetSettings(){
        int alarmDefault = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.alarmSecondShake;
        int shakeStrenghtDefault = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.shakeStrength;
        int pulseDefault = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.pulseEnabled;
        int heartbeatDefault = Session.getInstance().getLoginResponse().mobileSettingsDefaults.alarmProfiles.personal.heartbeatEnabled;
        alarmCheckBox.setChecked(alarmDefault == 1);
        slideCheckBox.setChecked(getDefaultBooleanSetting("slide_activate"));
        shakeCheckBox.setChecked(getDefaultBooleanSetting("shake_active"));
        pulseCheckBox.setChecked(pulseDefault == 1);
        hearbeatCheckBox.setChecked(heartbeatDefault == 1 );
        videoCheckBox.setChecked(getDefaultBooleanSetting("video"));
        useFrontCameraCheckBox.setChecked(getDefaultBooleanSetting(USE_FRONT_CAMERA));
        videoSeekBar.setProgress(Integer.parseInt(getDefaultStringSetting("video_number")) - 1);
        shakeSeekBar.setProgress(shakeStrenghtDefault);
        // The shake_length default is used directly as progress, as in loadSettingsFromPref.
        lengthSeekBar.setProgress(Integer.parseInt(getDefaultStringSetting("shake_length")));
        videoLengthSeekBar.setProgress(Integer.parseInt(getDefaultStringSetting("video_length")) / 10 - 1);
        videoLengthTextView.setText(getDefaultStringSetting("video_length"));
        // The reset values reach the server at once, before onPause writes them locally.
        saveServerSettings(getProfileName(), shakeSeekBar.getProgress(), alarmCheckBox.isChecked(), hearbeatCheckBox.isChecked(), pulseCheckBox.isChecked());
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

    /**
     * Runs on a background thread with the profile and widget state the caller read on the UI
     * thread, so a mode switch right after cannot change them. Only shake strength and the alarm,
     * heartbeat and pulse flags are sent, as "1"/"0".
     */
    @Background
    void saveServerSettings(String profile, int shakeStrength, boolean alarm, boolean heartbeat, boolean pulse){
        apiAction.saveAlarmSettings(Session.getInstance().getLoginResponse().userdetails.id, profile,
                String.valueOf(shakeStrength), (alarm) ? "1":"0",
                (heartbeat) ? "1" : "0", (pulse) ?  "1":"0");
    }
}
