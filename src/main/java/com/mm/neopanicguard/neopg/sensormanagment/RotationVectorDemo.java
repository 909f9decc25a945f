/*
 * Prints the device's rotation vector readings as text, and listens for sensor updates only
 * between onResume and onPause.
 */
package com.mm.neopanicguard.neopg.sensormanagment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

import java.util.Arrays;

/**
 * Debug screen: shows the rotation vector sensor's values while the screen is in front.
 */
public class RotationVectorDemo extends ActionBarActivity implements SensorEventListener {
    SensorManager sensorManager;
    Sensor rotationSensor;
    TextView valuesTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotation_vector);
        valuesTextView = (TextView) findViewById(R.id.rotation_values);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // With no such sensor the message stays on screen, because onResume then never registers a
        // listener.
        if (rotationSensor == null)
            valuesTextView.setText(R.string.rotation_vector_unavailable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rotationSensor != null)
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters every sensor of this listener, so readings stop while the screen is hidden;
        // this also runs when no sensor was registered.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Arrays.toString prints however many values the event carries; four values show as "[0.1,
        // 0.2, 0.3, 0.9]".
        valuesTextView.setText(Arrays.toString(event.values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
