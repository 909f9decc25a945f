/*
 * Edits the mandown settings: two 1-based seek bars for non-movement minutes and shake
 * sensitivity, saved to the "pg_mandown_preff" preferences when the activity stops, plus falling
 * detection options written to Storage as soon as they change. onResume loads every control, which
 * also sets mandownPref before onStop needs it. Falling delay is kept in milliseconds and shown in
 * seconds, with the seek bar offset by 100 ms. The save and restore-defaults buttons send the
 * shown values to the server on a background thread.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.sensormanagment.FallingSensorManager;

import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mandown_settings)
public class MandownSettingsActivity extends BaseActivity {
    @ViewById(R.id.shake_strength_text_view)
    TextView sensitivityTextView ;

    @ViewById(R.id.sensitivity_seek_bar)
    SeekBar sensitivitySeekBar ;

    @ViewById(R.id.minutes_non_movement_text_view)
    TextView nonMovementTextView ;

    @ViewById(R.id.non_movement_seek_bar)
    SeekBar nonMovementSeekBar ;

    @ViewById(R.id.falling_seconds_textview)
    TextView fallingSecondsTextview ;

    @ViewById(R.id.falling_time)
    SeekBar fallingTimeSeekBar ;

    @ViewById(R.id.falling_enable)
    CheckBox fallingEnableCheckBox ;


    /**
     * Set only in saveSettings; it holds the editor of the last save.
     */
    private SharedPreferences.Editor editor;
    /**
     * Assigned in loadSettings during onResume, which always comes before onStop uses it in
     * saveSettings.
     */
    private SharedPreferences mandownPref ;

    /**
     * Seek bar progress is 0-based but shown 1-based: progress 0 shows "1", progress 2 shows "3".
     */
    @SeekBarProgressChange(R.id.sensitivity_seek_bar)
    void onProgress(int progresValue){
        sensitivityTextView.setText(String.valueOf(progresValue+1));
    }

    @SeekBarProgressChange(R.id.non_movement_seek_bar)
    void onNonMovementProgress(int progresValue){
        nonMovementTextView.setText(String.valueOf(progresValue+1));
    }

    /**
     * Progress 2 on both bars stands for 3 minutes and sensitivity 3, the same as the defaults in
     * loadSettings.
     */
    @Click(R.id.restore_settings)
    void resset(){
        nonMovementSeekBar.setProgress(2);
        sensitivitySeekBar.setProgress(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings() ;
        loadFallingSettings();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The preferences are saved before the falling sensor manager is asked to update its
        // settings.
        saveSettings();
        FallingSensorManager.getInstance(this).updateSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mandown_settings, menu);
        return true;
    }

    @AfterViews
    void hideActionBar(){
        getSupportActionBar().hide();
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

    /**
     * A missing value defaults to 3, which becomes progress 2; the text is set from the bar so it
     * shows the stored number.
     */
    private void loadSettings(){
        mandownPref = getSharedPreferences("pg_mandown_preff", MODE_PRIVATE);
        nonMovementSeekBar.setProgress(mandownPref.getInt("minutes", 3)-1);
        nonMovementTextView.setText(String.valueOf(nonMovementSeekBar.getProgress()+1));
        sensitivitySeekBar.setProgress(mandownPref.getInt("sensitivity",3)-1);
        sensitivityTextView.setText(String.valueOf(sensitivitySeekBar.getProgress() + 1));
    }

    private void loadFallingSettings() {
        // Storage keeps the delay in milliseconds and the bar starts at 100 ms, so a stored 600
        // gives progress 500 and the text "0.6".
        int startingPosValue = Storage.getInstance(getApplicationContext()).getFallingDelay()-100;
        fallingTimeSeekBar.setProgress(startingPosValue);
        fallingSecondsTextview.setText(converToSeconds(startingPosValue));
        fallingEnableCheckBox.setChecked(Storage.getInstance(getApplicationContext()).getFallingMode() > 0);
        // Each tap writes the mode to Storage at once, ALL_TIME when checked and NOT_WORK when
        // not, without waiting for onStop.
        fallingEnableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fallingEnableCheckBox.isChecked()) {
                    Storage.getInstance(getApplicationContext()).setFallingMode(FallingSensorManager.WorkingMode.getID(FallingSensorManager.WorkingMode.ALL_TIME)).save();
                } else {
                    Storage.getInstance(getApplicationContext()).setFallingMode(FallingSensorManager.WorkingMode.getID(FallingSensorManager.WorkingMode.NOT_WORK)).save();
                }
            }
        });
        // For the two known modes the stored mode sets the checkbox again; other values keep the
        // result of the greater-than-zero check above.
        int mode = Storage.getInstance(getApplicationContext()).getFallingMode();
        switch (FallingSensorManager.WorkingMode.getMode(mode)){
            case NOT_WORK: fallingEnableCheckBox.setChecked(false);break;
            case ALL_TIME:fallingEnableCheckBox.setChecked(true);break;
        }
        fallingTimeSeekBar.setProgress(Storage.getInstance(getApplicationContext()).getFallingDelay() - 100);
        // The listener is attached only after the bar is set from Storage, so loading does not
        // write the value back.
        fallingTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, by the user or by code, saves progress plus 100 ms: progress 400
                // stores 500.
                Storage.getInstance(getApplicationContext()).setFallingDelay(progress + 100).save();
                fallingSecondsTextview.setText(converToSeconds(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Stores the 1-based values: sensitivity progress 4 is saved as 5.
     */
    private void saveSettings(){
        editor = mandownPref.edit();
        editor.putInt("sensitivity",sensitivitySeekBar.getProgress()+1);
        editor.putInt("minutes",nonMovementSeekBar.getProgress()+1);
        editor.apply();
    }

    @Click(R.id.falling_settings)
    void openFallingSettings(){
        startActivity(new Intent(this, FallingSettingsActivity_.class));
    }

    @Click(R.id.save)
    void saveBtn(){
        // Runs on a background thread, so finish does not wait for the upload.
        saveServerSettings();
        finish();
    }

    @Click(R.id.restore_default)
    void restoreToDefault(){
        // The server default is in seconds and is turned into milliseconds: 0.5 becomes 500.
        int fallingDuration = (int) (1000.0 * Session.getInstance().getLoginResponse().mobileSettingsDefaults.manDown.fallingSeconds);
        int fallingSensitivity = Session.getInstance().getLoginResponse().mobileSettingsDefaults.manDown.fallingSenstivity;
        int mandownSensitivity = Session.getInstance().getLoginResponse().mobileSettingsDefaults.manDown.mandownSensitivity;
        // Progress 1 is stored as 2 minutes. Sensitivity is stored 1-based, as loadSettings reads it.
        nonMovementSeekBar.setProgress(1);
        sensitivitySeekBar.setProgress(mandownSensitivity - 1);
        // Falling detection is turned on and its sensitivity written to Storage here, apart from
        // the seek bars.
        fallingEnableCheckBox.setChecked(true);
        Storage.getInstance(getApplicationContext()).setFallingMode(FallingSensorManager.WorkingMode.getID(FallingSensorManager.WorkingMode.ALL_TIME)).save();
        Storage.getInstance(getApplicationContext()).setSensitivity(fallingSensitivity).save();
        // Since loadFallingSettings attached a listener, this call also saves the delay to Storage
        // when the progress changes: 500 ms gives progress 400.
        fallingTimeSeekBar.setProgress(fallingDuration-100); // fallingDuration
        fallingSecondsTextview.setText(converToSeconds(fallingDuration-100));
        // Sends the values shown right after the reset, so the server receives the new defaults.
        saveServerSettings();
    }

    /**
     * Adds back the 100 ms offset and divides by 1000 with up to two decimals: progress 0 gives
     * "0.1", progress 1150 gives "1.25".
     */
    private String converToSeconds(int progress){
        float sec = (progress+100)/1000f;
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(sec);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

    /**
     * Sends the texts shown in the sensitivity and falling seconds views, not the stored numbers,
     * along with the falling sensitivity from Storage.
     */
    @Background
    void saveServerSettings(){
        apiAction.saveMandownSettings(Session.getInstance().getLoginResponse().userdetails.id,
                sensitivityTextView.getText().toString(),
                fallingSecondsTextview.getText().toString(),
                String.valueOf(Storage.getInstance(getApplicationContext()).getSensitivity()));
    }
}
