/*
 * Turns accelerometer shake events into a panic alert. Shake broadcasts reaching
 * mShakeEventReceiver start a Timer that raises progress by one every step milliseconds. Once
 * shaking pauses for more than 400 ms, that timer hands over to revertProgress, which drains
 * progress with a growing decrement. When progress passes 360 the service opens an alert screen
 * chosen from Session state. The receiver, both timers and the counters share fields with no
 * locking, and a partial wake lock held from onCreate to onDestroy keeps the CPU running with the
 * screen off.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.AlarmActivity_;
import com.mm.neopanicguard.neopg.activity.BaseAlertActivity;
import com.mm.neopanicguard.neopg.activity.DeterrentAlertActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

@EService
public class ShakeService extends Service {

	private PowerManager.WakeLock wakeLockService;

	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLockService.release();

		stopAccelerometerTracking();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The partial wake lock keeps the sensor listener and timers firing while the screen is
		// off, until onDestroy releases it.
		wakeLockService = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "BeaconWakeLock");
		wakeLockService.acquire();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	protected BackgroundSensorEventListener sensorListener;
	protected SensorManager mSensorManager;
	/**
	 * Shake progress: the rise timer adds 1 per tick, and the alert fires once the value goes
	 * above 360.
	 */
	int progress = 0;
	/**
	 * Rise-timer period in milliseconds. A timer extra of 9 gives 9000 / 360 = 25 ms. The default
	 * of 1 gives 2 ms after integer division, and 0 gives a period that Timer.schedule rejects.
	 */
	int step = 1;

	/**
	 * Time of the latest shake broadcast, compared against the 400 ms pause limit.
	 */
	long lastTimeStamp = 0;
	/**
	 * True while a rise timer runs, so a burst of shake broadcasts starts only one timer.
	 */
	boolean isShake = false;
	protected BroadcastReceiver mShakeEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the static flag in BaseAlertActivity is set.
			if (BaseAlertActivity.TRACK_SHAKE_SERVICE) {
				lastTimeStamp = Calendar.getInstance().getTimeInMillis();
				if (!isShake) {
					isShake = true;
					lastTimeStamp = Calendar.getInstance().getTimeInMillis();
					startTimer();
				}
				// more than 400 ms without a shake event ends the shake
				if ((Calendar.getInstance().getTimeInMillis() - lastTimeStamp) > 400) {
					isShake = false;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// timer period so that 360 progress steps span the given number of seconds
		step = intent.getIntExtra("timer", 1) * 1000 / 360;

		startAccelerometerTracking();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;

	}

	protected void startAccelerometerTracking() {
		Sensor mAccelerometer;
		// The listener and the sensor manager are created on first use and reused on later starts.
		if (sensorListener == null)
			sensorListener = new BackgroundSensorEventListener(this);
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) this
					.getSystemService(SENSOR_SERVICE);
		}
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(sensorListener, mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
		IntentFilter shakeEventFilter = new IntentFilter(
				BackgroundSensorEventListener.ACTION_SHAKE_EVENT);
		// From Android 13 on, this flag keeps broadcasts from other apps out of the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mShakeEventReceiver, shakeEventFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mShakeEventReceiver, shakeEventFilter);
		}
		// Records the registration so stopAccelerometerTracking unregisters only once.
		isShakeEventReceiver = true;
	}

	/**
	 * Amount revertProgress subtracts on each 10 ms tick; it grows by one each time stepsToIncress
	 * runs out.
	 */
	int acceleration = 0;
	int stepsToIncress = 10;

	private void incrementProgress() {
		progress++;
		Log.d("PANIC_PANIC", "UP " + progress);

		// 361 is the first value to pass the limit, so at 25 ms per tick the alert comes after
		// about 9 s of steady shaking. Progress then restarts from 0.
		if (progress > 360) {
			progress = 359;
			showAlert(getApplicationContext());
			progress = 0;
		}
	}

	/**
	 * Returns true once progress has been drained to zero, and clamps it there. For example,
	 * progress 5 with accel 3 gives 2 and false; a second call gives -1, stored as 0, and true.
	 */
	public boolean decrementProgress(int accel) {
		progress = progress - accel;
		Log.d("PANIC_PANIC", "DW " + progress);
		boolean isFinished = false;
		if (progress <= 0) {
			progress = 0;
			isFinished = true;
		}
		return isFinished;
	}

	protected void startTimer() {
		// Uses one new Timer thread per shake burst. The first tick after isShake goes false
		// starts the drain and cancels this timer.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				incrementProgress();
				if (!isShake) {
					revertProgress();
					t.cancel();
				}
				// Ends the burst when no shake broadcast has refreshed lastTimeStamp for over 400
				// ms, so the next tick hands over to the drain.
				if ((Calendar.getInstance().getTimeInMillis() - lastTimeStamp) > 400) {
					isShake = false;
				}
			}
		}, step, step);
	}

	/**
	 * The annotation has the generated subclass post this call to the main thread; the drain
	 * itself runs on its own Timer thread.
	 */
	@UiThread
	protected void revertProgress() {

		final Timer t = new Timer();

		// After 400 ms the drain ticks every 10 ms. Acceleration starts at 0, so ticks 1 to 11
		// remove nothing and tick 11 raises it to 1. The next eleven ticks remove 1 each, then 2
		// each, and so on. Reaching zero or a new shake cancels the drain and resets both
		// counters.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (decrementProgress(acceleration)) {
					t.cancel();
					acceleration = 0;
					stepsToIncress = 10;
				}
				if (isShake) {
					acceleration = 0;
					stepsToIncress = 10;
					t.cancel();
				}
				// the decrement speeds up by one every ten ticks
				if (stepsToIncress > 0) {
					stepsToIncress--;
				} else {
					acceleration++;
					stepsToIncress = 10;
				}
			}
		}, 400, 10);
	}

	protected void stopAccelerometerTracking() {
		// The flag makes a second call do nothing; the sensor listener is removed only on this
		// same path.
		if (mShakeEventReceiver != null && isShakeEventReceiver) {
			unregisterReceiver(mShakeEventReceiver);
			isShakeEventReceiver = false;
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(sensorListener);
			}
		}
	}

	boolean isShakeEventReceiver = false;


	private void showAlert(Context context){
		// Only the TRACK state escalates to ALARM and opens the profile's alert screen. "personal"
		// and "stealth" share one activity, and any other profile opens none. In every other state
		// the plain alarm screen opens.
		if(Session.appState == Storage.AppState.TRACK) {
			Session.appState = Storage.AppState.ALARM;

			if(Session.PROFILE_CURRENT.equals("deterrent")) {
				startdeterrent();
			}

			if(Session.PROFILE_CURRENT.equals("personal")) {
				startPersonalStealth();
			}

			if(Session.PROFILE_CURRENT.equals("stealth")) {
				startPersonalStealth();
			}
		} else {
			startAlarm();
		}
	}
	private void startAlarm(){
		Intent newIntent = new Intent (this, AlarmActivity_.class);
		newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is needed to start an activity from a service context.
		newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}

	private void startdeterrent(){
		Intent newIntent = new Intent (this, DeterrentAlertActivity_.class);
		newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}
	private void startPersonalStealth(){
		Intent newIntent = new Intent (this, PersonalStealthAlertActivity_.class);
		newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
	}
}
