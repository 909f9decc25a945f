/*
 * A settings screen for fall detection. A checkbox toggles the falling mode between ALL_TIME and
 * NOT_WORK, and two seek bars edit the fall delay and G sensitivity, each saved to Storage on
 * every change. Progress is offset from the stored values: delay is progress+100 and sensitivity
 * is progress+20. When the screen stops, FallingSensorManager is told to re-read its settings.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.sensormanagment.FallingSensorManager;
import com.mm.neopanicguard.neopg.sensormanagment.FallingSensorManager.WorkingMode;
import com.mm.neopanicguard.neopg.sensormanagment.TestFallsActivity;

import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_falling_settings)
public class FallingSettingsActivity extends BaseActivity {

    @ViewById(R.id.falling_seconds_textview)
    TextView fallingSecondsTextview;

    @ViewById(R.id.falling_time)
    SeekBar seekBar;

    @ViewById(R.id.falling_enable)
    CheckBox checkBox;

    @ViewById(R.id.sensitivityG_seek_bar)
    SeekBar sensitivityG_seek_bar;

    @ViewById(R.id.g_power_textview)
    TextView sensitivityTextView;


    @AfterViews
    protected void resume() {
        int progress = Storage.getInstance(getApplicationContext()).getFallingDelay() - 100;
        // The progress is set before any listener is attached, so loading does not write back to
        // Storage.
        seekBar.setProgress(progress);
        fallingSecondsTextview.setText(converToSeconds(progress));
        // Any mode above zero shows as checked; the switch below then sets the box explicitly for
        // the two named modes.
        checkBox.setChecked(Storage.getInstance(getApplicationContext()).getFallingMode() > 0);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBox.isChecked())
                    Storage.getInstance(getApplicationContext()).setFallingMode(FallingSensorManager.WorkingMode.
                            getID(WorkingMode.ALL_TIME)).save();
                else
                    Storage.getInstance(getApplicationContext()).setFallingMode(FallingSensorManager.WorkingMode.
                            getID(WorkingMode.NOT_WORK)).save();
            }
        });

        switch (FallingSensorManager.WorkingMode.getMode(Storage.getInstance(getApplicationContext()).getFallingMode())){
            case NOT_WORK:
                checkBox.setChecked(false);
                break;
            case ALL_TIME:
                checkBox.setChecked(true);
                 break;
        }

        // A stored sensitivity of 25 gives progress 5 and label "25".
        final int progresSensitivity = Storage.getInstance(getApplicationContext()).getSensitivity() - 20;
        sensitivityTextView.setText("" + (progresSensitivity + 20));
        sensitivityG_seek_bar.setProgress(progresSensitivity);
        sensitivityG_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Storage.getInstance(getApplicationContext()).setSensitivity(progress + 20).save();
                FallingSettingsActivity.this.sensitivityTextView.setText("" + (progress + 20));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // This is set again before its listener is attached, so it does not save.
        seekBar.setProgress(Storage.getInstance(getApplicationContext()).getFallingDelay() - 100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Each progress change saves immediately, e.g. progress 200 stores a delay of 300.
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
     * The mode is saved here directly, while the delay and sensitivity are saved through the seek
     * bar listeners when their progress changes: 200 stores a delay of 300, and 5 stores a
     * sensitivity of 25.
     */
    @Click(R.id.restore_default)
    void restoreToDefault(){
        checkBox.setChecked(true);
        Storage.getInstance(getApplicationContext()).setFallingMode(WorkingMode.getID(WorkingMode.ALL_TIME)).save();
        seekBar.setProgress(200);
        fallingSecondsTextview.setText(converToSeconds(200));
        sensitivityG_seek_bar.setProgress(5);
    }

    /**
     * Takes seek bar progress, not the stored delay; progress 200 gives (200+100)/1000 = 0.3,
     * shown with at most two decimals after the resource label.
     */
    private String converToSeconds(int fallingDelay) {
        float seconds = (fallingDelay + 100) / 1000f;
        DecimalFormat df = new DecimalFormat("#.##");
        return getString(R.string.falling_seconds) + " " + df.format(seconds);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after leaving the screen, so the sensor manager picks up every change made here.
        FallingSensorManager.getInstance(this).updateSettings();
    }

    @Click(R.id.test)
    void startTest(){
        startActivity(new Intent(this, TestFallsActivity.class));
    }
}
