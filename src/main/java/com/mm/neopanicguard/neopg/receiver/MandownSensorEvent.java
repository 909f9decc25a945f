/*
 * Turns accelerometer events into movement and impact broadcasts on ACTION_MOVEMENT_EVENT. Each
 * event passes through a low-pass filter that estimates gravity. The change in the remaining
 * linear acceleration since the last event is then compared with two thresholds that
 * updateSENSITIVITY sets from the stored sensitivity preference.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class MandownSensorEvent implements SensorEventListener {

    public static final String TAG = "BackgroundSensor";

    public static final String ACTION_MOVEMENT_EVENT = "com.mm.panicguard.MOVEMENT_EVENT";

    private final double alpha = 0.8f;
    private double gravity[] = {0, 0, 0}, l_accel[] = {0, 0, 0}, prev_l_accel[] = {0, 0, 0}, delta[] = {0, 0, 0};
    private double impactForce, minMovementForce = 10;

    private static double minValueOfHeight = 2;
    private static double maxValueOfHeight = 15;

    private long lastShake = System.currentTimeMillis();

    private Context context;
    private boolean isPause = false;

    public MandownSensorEvent(Context context) {
        this.context = context;
        updateSENSITIVITY();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isPause) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastShake is set when the listener is created, so events in the first five seconds are
        // ignored and leave the filter state unchanged.
        if (now < lastShake + 5000) {
            return;
        }

        // low-pass filter isolates gravity, the remainder is linear acceleration
        for (int i = 0; i < 3; i++) {
            gravity[i] = alpha * gravity[i] + (1 - alpha) * event.values[i];
            l_accel[i] = event.values[i] - gravity[i];
            delta[i] = Math.abs(prev_l_accel[i] - l_accel[i]);
        }
        double magnitude = Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]);

        // Impact is tested first, so one event sends at most one broadcast; only the impact
        // broadcast carries the impact extra.
        if (magnitude > impactForce) {         /* impact found */
            Log.d("TAGG", "impact magnitude = " + magnitude + ", impactForce = " + impactForce);
            Intent intent = new Intent(ACTION_MOVEMENT_EVENT);
            intent.putExtra("impact", true);
            context.sendBroadcast(intent);
        } else if (magnitude > minMovementForce) {                                    /* movement found */
            Log.d("TAGG", "movement magnitude = " + magnitude + ", minMovementForce = " + minMovementForce);
            Intent intent = new Intent(ACTION_MOVEMENT_EVENT);
            context.sendBroadcast(intent);
        }

        // The previous value is saved after the checks, so the next event measures its change
        // against this one.
        for (int i = 0; i < 3; i++) {
            prev_l_accel[i] = l_accel[i];
        }
    }

    /**
     * The thresholds are cached in fields, so this must run again after the preference changes.
     * Example: the default sensitivity of 1 gives an impact threshold of (6 - 1) * 20 = 100 and a
     * movement threshold of 20.
     */
    public void updateSENSITIVITY() {
        impactForce = (6 - context.getSharedPreferences("pg_mandown_preff", Context.MODE_PRIVATE).getInt("sensitivity", 1))
                * 20;
        minMovementForce = impactForce / 5;
    }

}
