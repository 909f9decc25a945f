/*
 * Raises an alert from repeated volume-key presses. onStartCommand starts a looping player on a
 * raw audio resource and registers SoftAlertReceiver for volume-change broadcasts. The receiver
 * times the gap between broadcasts, counts short presses and, in TRACK state, opens the alert
 * screen for the current profile. onDestroy stops the player and unregisters the receiver.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.DeterrentAlertActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.cache.Session;

import org.androidannotations.annotations.EService;

@EService
public class SoftAlertService extends Service {

	MediaPlayer playEmpyMp3toSoftAlert;
	private boolean isEmptyMp3Playing = false;
	private SoftAlertReceiver softAlertReceiver;
	private boolean isReceiverRegistred = false;
	private PowerManager.WakeLock wakeLockService;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void startPlaySoftAlarmMusic() {
		// The flag makes repeat starts keep the running player instead of creating another.
		if (!isEmptyMp3Playing) {
			isEmptyMp3Playing = true;
			playEmpyMp3toSoftAlert = MediaPlayer.create(this, R.raw.empymp3);
			playEmpyMp3toSoftAlert.start();
			playEmpyMp3toSoftAlert.setLooping(true);
		}
	}

	private void stopPlaySoftAlarmMusic() {
		if (isEmptyMp3Playing) {
			isEmptyMp3Playing = false;
			playEmpyMp3toSoftAlert.stop();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlaySoftAlarmMusic();

		// Unregisters only when registered, since unregistering an unknown receiver throws.
		if (isReceiverRegistred) {
			unregisterReceiver(softAlertReceiver);
			isReceiverRegistred = false;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		startPlaySoftAlarmMusic();
		// The flag keeps repeat start commands from registering a second receiver.
		if (!isReceiverRegistred) {
			softAlertReceiver = new SoftAlertReceiver();
			registerReceiver(softAlertReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
			isReceiverRegistred = true;
		}
		return START_NOT_STICKY;
	}

	private class SoftAlertReceiver extends BroadcastReceiver {

		private final int	TAPS_COUNT	= 5;
		/**
		 * Short presses counted so far; cleared by an alert or by a gap over 10 s.
		 */
		private int	tapCount= 0;
		private long lastTime= 0l;
		private long lastStep= 0l;

		@Override
		public void onReceive(Context context, Intent intent) {

			// Presses are timed only while Session holds a login response whose result is
			// "success".
			if(Session.getInstance().getLoginResponse() != null) {
				if(Session.getInstance().getLoginResponse().result.equals("success")) {
					long newTime = System.currentTimeMillis();

					// The first broadcast only seeds lastTime and is never counted.
					if(lastTime == 0l) {
						lastTime =  newTime;
					} else {
						long step = newTime - lastTime;

						// Gaps under 100 ms are treated as a held key: they are neither counted
						// nor reset the count.
						if(step < 100){
							Log.d("SOFT_ALERT", "LONGPRESS");

						} else {
							Log.d("SOFT_ALERT", "SHORTPRESS");

							// A gap over 10 s clears the count without counting this press.
							if(step >  10000){
								Log.d("SOFT_ALERT", "PAUSE");

								tapCount  = 0 ;
							} else {
								letsCheckAlert(context);
							}
						}

						lastStep = step;
						lastTime =  newTime;
					}
				}
			}


		}

		// the fifth short volume press in a row raises the alert
		private void letsCheckAlert(Context context){
			// With 500 ms gaps, the first press only sets lastTime and presses two to five raise
			// tapCount from 0 to 4. The sixth press finds 4 and raises the alert. Outside TRACK
			// nothing is counted.
			if(Session.appState == Storage.AppState.TRACK) {
				if(tapCount == 4){
					showAlert(context);

					Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);

					// Vibrates for 300 ms to confirm the alert; the count then restarts at 0.
					v.vibrate(300);

					tapCount = 0;

				} else {
					tapCount ++;
				}
			}
		}


		private void showAlert(Context context){
			if(Session.appState == Storage.AppState.TRACK) {
				if(Session.appState == Storage.AppState.TRACK) {
					// Switching to ALARM stops further presses from counting. "personal" and
					// "stealth" open the same screen, and any other profile opens none.
					Session.appState = Storage.AppState.ALARM;

					if(Session.PROFILE_CURRENT.equals("deterrent")) {
						startdeterrent(context);
					}

					if(Session.PROFILE_CURRENT.equals("personal")) {
						startPersonalStealth(context);
					}

					if(Session.PROFILE_CURRENT.equals("stealth")) {
						startPersonalStealth(context);
					}
				}
			}
		}

		private void startdeterrent(Context context){
			Intent newIntent = new Intent (context, DeterrentAlertActivity_.class);
			newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK lets the activity start from the receiver's non-activity context.
			newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}

		private void startPersonalStealth(Context context){
			Intent newIntent = new Intent (context, PersonalStealthAlertActivity_.class);
			newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
	}

}
