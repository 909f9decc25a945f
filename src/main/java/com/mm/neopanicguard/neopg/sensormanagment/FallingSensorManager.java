/*
 * A process-wide singleton that watches the accelerometer for a fall and raises an alert.
 * updateSettings reads the mode, delay and sensitivity from Storage, then registers or unregisters
 * the listener. The listener runs a small state machine over startTimeFall and endTimeFall. A
 * reading near zero starts a fall, and a later spike above sensitivity ends it. If the gap reached
 * fallingMills, showAlert starts the alert and takes a short wake lock. Debug text goes to the log
 * and to an optional Update callback.
 */
package com.mm.neopanicguard.neopg.sensormanagment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.util.Utils;

public class FallingSensorManager {
	public interface Update {
		public void update(String s);

	}

	/**
	 * Only ids 0 and 2 are known: getMode maps any other id to NOT_WORK, and getID returns 0 for
	 * anything but ALL_TIME.
	 */
	public enum WorkingMode {
		NOT_WORK(0), ALL_TIME(2);

		private int mode;

		private WorkingMode(int mode) {
			this.mode = mode;
		};

		public static WorkingMode getMode(int id) {
			WorkingMode mode;
			switch (id) {
			case 0:
				mode = WorkingMode.NOT_WORK;
				break;
			case 2:
				mode = WorkingMode.ALL_TIME;
				break;
			default:
				mode = WorkingMode.NOT_WORK;
				break;
			}
			return mode;
		}

		public static int getID(WorkingMode mode) {
			int result = 0;
			switch (mode) {
			case ALL_TIME:
				result = 2;
				break;
			default:
				break;
			}
			return result;
		}
	}

	WorkingMode workMode = WorkingMode.NOT_WORK;
	boolean isWorking = false;
	private Context context;
	private Update update;
	/**
	 * Keeps the Context from the first getInstance call; later calls reuse it whatever context
	 * they pass.
	 */
	private static FallingSensorManager INSTANCE;
	private SensorManager sensorManager;
	private FallingEvent fallingEvent;
	private int fallingMills = 500;
	/**
	 * Acceleration threshold for an impact. The fainter echo band below it uses integer division:
	 * 20 - 20/3 = 14.
	 */
	private int sensitivity = 20;
	private float[] accelArray = new float[3];
	/**
	 * -1 means no fall has started and no impact has been recorded.
	 */
	private long startTimeFall = -1, endTimeFall = -1;

	private FallingSensorManager(Context context) {
		Log.d("TAGG", " new FallingSensorManager");
		this.context = context;
		updateSettings();
	}

	/**
	 * Resets the state machine so the next near-zero reading begins a new fall.
	 */
	public void clean() {
		startTimeFall = -1;
		endTimeFall = -1;
	}

	public WorkingMode getWorkMode() {
		return workMode;
	}

	public synchronized static FallingSensorManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FallingSensorManager(context);
		}
		return INSTANCE;
	}

	/**
	 * Builds the listener and the SensorManager lazily, then asks for accelerometer events at game
	 * rate.
	 */
	private boolean startTracking() {
		if (fallingEvent == null) {
			fallingEvent = new FallingEvent();
		}
		if (sensorManager == null) {
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
		}
		sensorManager.registerListener(fallingEvent,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		isWorking = true;
		return true;
	}

	/**
	 * Unregisters only while tracking, then drops both references so the next start builds fresh
	 * ones.
	 */
	private boolean stopTracking() {
		if (sensorManager != null && fallingEvent != null) {
			if (isWorking) {
				sensorManager.unregisterListener(fallingEvent);
			}
		}
		isWorking = false;
		sensorManager = null;
		fallingEvent = null;
		return true;
	}

	public boolean getStatusTracking() {
		return isWorking;

	}

	public void setUpdate(Update methodUpdate) {
		this.update = methodUpdate;
	}

	private class FallingEvent implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			System.arraycopy(event.values, 0, accelArray, 0, 3);
			// Length of the acceleration vector. At rest it is about 9.81 (gravity); in free fall
			// it nears 0.
			double magnitude = Math.sqrt(accelArray[0] * accelArray[0] + accelArray[1]
					* accelArray[1] + accelArray[2] * accelArray[2]);
			// near-zero acceleration marks the start of a free fall
			if (magnitude < 0.8 && startTimeFall == -1) {
				endTimeFall = -1;
				sendMessage("Vector  " + magnitude);
				startTimeFall = System.currentTimeMillis();
				sendMessage("start falling time  = " + startTimeFall);
			} else {
				// The first spike after a start fixes the end time. For example, a start at 1000
				// ms and a spike at 1600 ms with fallingMills 500 gives 600 >= 500, so the alert
				// fires. A gap of 400 would not.
				if (magnitude > sensitivity && startTimeFall != -1) {
					sendMessage("fall time  " + fallingMills);
					sendMessage("Math  " + magnitude);

					if (endTimeFall == -1) {
						endTimeFall = System.currentTimeMillis();
						sendMessage(" end Fall Time= " + endTimeFall);
						if (endTimeFall - startTimeFall >= fallingMills) {
							sendMessage("Final falling time = "
									+ (endTimeFall - startTimeFall));
							showAlert(context);
						}
						// Returning skips the reset below for this reading, so the end time stays
						// set until a later reading clears it.
						return;
					}
				} else if (magnitude > (sensitivity - sensitivity / 3)
						&& startTimeFall != -1) {
					sendMessage(magnitude + " ");
				} 
				// Any reading above 10, just over gravity, abandons an open fall. A spike above
				// sensitivity that ends a fall is also over 10, so the next strong reading clears
				// both times.
				if (magnitude > 10 && startTimeFall != -1) {
					sendMessage("start falling time ");
					startTimeFall = -1;
					endTimeFall = -1;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	/**
	 * Clears only startTimeFall; endTimeFall stays set until clean or the reset in the listener.
	 */
	private void showAlert(Context context) {
		Log.d("TAGG", "showAlert");
		startTimeFall = -1;
		Utils.startAlert(context);
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "asdasd");
		// Lapses by itself once the alert screen, which keeps the screen on, has had time to open.
		wl.acquire(10000);
	}

	/**
	 * Each debug line always reaches the log, and reaches the callback only while one is set.
	 */
	private void sendMessage(String s) {
		Log.d("TAGG", s);
		if (update != null) {
			update.update(s);
		}

	}

	/**
	 * Rereads all three settings from Storage. ALL_TIME starts tracking and any other mode stops
	 * it, so changed settings take effect only when this runs again.
	 */
	public void updateSettings() {
		workMode = WorkingMode.getMode(Storage.getInstance(context)
				.getFallingMode());
		fallingMills = Storage.getInstance(context).getFallingDelay();
		sensitivity = Storage.getInstance(context).getSensitivity();
		sendMessage("sendMessage fallingMills = " + fallingMills
				+ " / sensitivity = " + sensitivity);
		if (workMode == WorkingMode.ALL_TIME) {
			startTracking();
		} else {
			stopTracking();
		}
	}

}
