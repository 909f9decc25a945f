/*
 * Detects a quick shake from accelerometer events and announces it with an ACTION_SHAKE_EVENT
 * broadcast. onSensorChanged counts strong per-axis jumps that follow each other closely and fires
 * once enough of them arrive within a short window; resetShakeParameters clears that run.
 * pauseTracking and a paired Bluetooth state both stop detection, and the threshold comes from
 * getShakeForce, which reads the shared Session shake strength.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.mm.neopanicguard.neopg.cache.Session;
import com.solrenex.vsnconnect.service.BluetoothLeService;

public class BackgroundSensorEventListener implements SensorEventListener {

	public static final String TAG = "BackgroundEventListener";

	public static final String ACTION_SHAKE_EVENT = "com.mm.panicguard.SHAKE_EVENT";
    public static final String ACTION_MOVEMENT_EVENT = "com.mm.panicguard.MOVEMENT_EVENT";

	private static final int MIN_DIRECTION_CHANGE = 2;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 300;

	private int minShakeForce = 10;
    private int minMovementForce = 10;

	private long mFirstDirectionChangeTime = 0;
	private long mLastDirectionChangeTime;
	private int mDirectionChangeCount = 0;
	private float lastX = 0, lastY = 0, lastZ = 0;
	private long lastShake = System.currentTimeMillis();

	private Context context;

    private boolean isPause = false;

	public BackgroundSensorEventListener(Context context) {
		this.context = context;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // Events are dropped entirely while paused or while BluetoothLeService.isPaired() is true,
        // so no partial run builds up during that time.
        if (BluetoothLeService.isPaired() || isPause) {
            return;
        }
		long now = System.currentTimeMillis();
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltax = Math.abs(x - lastX);
		float deltay = Math.abs(y - lastY);
		float deltaz = Math.abs(z - lastZ);

		if (deltax > getShakeForce() || deltay > getShakeForce() || deltaz > getShakeForce()) {
			// The first strong jump starts a run. Its gap is then 0, so it counts as change 1.
			if (mFirstDirectionChangeTime == 0) {
				mFirstDirectionChangeTime = now;
				mLastDirectionChangeTime = now;
			}

			long lastChangeWasAgo = now - mLastDirectionChangeTime;
			if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
				mLastDirectionChangeTime = now;
				mDirectionChangeCount++;

				// The reference values move only on counted jumps. After a reset they are 0, so
				// the next jump is measured against zero.
				lastX = x;
				lastY = y;
				lastZ = z;

				if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
					long totalDuration = now - mFirstDirectionChangeTime;
					// Example: jumps at 0 and 150 ms give a count of 2 and a duration of 150,
					// which fires. A second jump at 250 ms would fail the gap check above and
					// reset the run instead.
					if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
						Intent intent = new Intent(ACTION_SHAKE_EVENT);
						context.sendBroadcast(intent);
						resetShakeParameters();
						lastShake = System.currentTimeMillis();

					}
				}
			} else {
				resetShakeParameters();
			}
		}

	}

	public void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

    public void pauseTracking(boolean isPause) {
        if (this.isPause != isPause) {
            Log.d(TAG, "onSensorChanged::pauseTracking = " + isPause);
            if (isPause) {
                resetShakeParameters();
            }
            this.isPause = isPause;
        }
    }

	/**
	 * Example: a shake strength of 50 gives a threshold of 16 on any single axis.
	 */
	public double getShakeForce() {
		return 11 + (Session.PROFILE_SHAKE_STRENGTH/10);
	}

}
