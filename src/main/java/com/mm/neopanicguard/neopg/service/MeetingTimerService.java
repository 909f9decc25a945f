/*
 * Runs a countdown for a meeting and can also watch for a fall or long stillness, raising an alarm
 * when either one fires. A "start" intent sets the duration and builds the meeting countdown,
 * registers an accelerometer listener and, when requested, starts an inactivity countdown fed by
 * movement broadcasts. Both countdowns tick once a second on their own Timer threads and share
 * Session.isMeetingRunning with onDestroy. Each meeting tick broadcasts the remaining time, and
 * the one-minute warning or expiry calls startAlarm, which notifies, broadcasts
 * MEETING_TIMER_INTENT and stops the service so onDestroy can clear everything.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.DeterrentAlertActivity_;
import com.mm.neopanicguard.neopg.activity.PersonalStealthAlertActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.Mandown;
import com.mm.neopanicguard.neopg.receiver.MandownSensorEvent;
import com.mm.neopanicguard.neopg.util.Utils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.EService;

//CALL PARAMS 1 - intent.putExtra("mode", "start / update")
//1.1 start MODE 
//intent.putExtra("HOUR_PARAM", hour)
//intent.putExtra("MINUTE_PARAM", minute)
//intent.putExtra("MANDOWN_PARAM", if true, Mandown timer will start as well)
//1.2 UPDATE MODE 
//intent.putExtra("mins", num of mins) 
//(mins are added to the remaining time)
@EService
public class MeetingTimerService extends Service {
	private static final String TAG = MeetingTimerService.class.getSimpleName();
	public static final String MEETING_TIMER_INTENT="com.mm.neopanicguard.neopg.MEETING_TIMER_INTENT";
	/**
	 * Hours, minutes and seconds, each zero-padded to two digits.
	 */
	private static final String timerString = "%02d:%02d:%02d";
	private static final String HOUR_PARAM = "HOUR_PARAM";
	private static final String MINUTE_PARAM = "MINUTE_PARAM";
	private static final String MAN_DOWN_PARAM = "MANDOWN_PARAM";
	private MeetingTimerTask meetingTimerTask;
	private MandownTimerTask mandownTimerTask;

	boolean isMandownShakeEventRegistred = false;
	int hourParam;
	int minuteParam;
	boolean mandownFlag;
	/**
	 * Makes startAlarm run once, even if meeting expiry, inactivity expiry and an impact all
	 * arrive.
	 */
	boolean alarmAlreadyStarted = false;
	private Mandown mandown;
	private MandownSensorEvent mandownSensorListener;
	private SensorManager sensorManager;
	
	@Override
	public IBinder onBind (Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	
	/**
	 * START_NOT_STICKY means a killed service is not recreated, so a lost meeting is not resumed.
	 * An "update" only works after a "start" has built meetingTimerTask.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle=intent.getExtras();
		String mode = "";
		if (bundle != null) {
			mode = bundle.getString("mode");


			switch (mode) {
				case "start":
					mandownFlag = bundle.getBoolean(MAN_DOWN_PARAM, false);
					hourParam = bundle.getInt(HOUR_PARAM, 0);
					minuteParam = bundle.getInt(MINUTE_PARAM, 0);
					createTimer();
					startAccelerometerTracking();
					initMandown();
					break;
				case "update":
					int mins = bundle.getInt("mins", 0);
					updTimer(mins);
					break;
			}
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Registers the movement receiver once per service instance, then starts an inactivity
	 * countdown of nonActivityTimeout minutes. A timeout of 5 gives 300 seconds.
	 */
	private void initMandown() {
		if (mandownFlag) {
			if (!isMandownShakeEventRegistred) {
				registerReceiver(mandownShakeReceiver, new IntentFilter(MandownSensorEvent.ACTION_MOVEMENT_EVENT));
				isMandownShakeEventRegistred = true;
			}
			mandown = new Mandown(getApplicationContext());
			mandownTimerTask = new MandownTimerTask(mandown.nonActivityTimeout * 60);
			mandownTimerTask.startTimer();
		}
	}

	private void createTimer() {
		double duration = hourParam * 60 + minuteParam;
		// The cast applies to duration before the multiply. For example, 1 hour 30 minutes gives
		// 90, then 5400 seconds.
		int seconds = (int) duration * 60;
		meetingTimerTask = new MeetingTimerTask(seconds);
		// Set before the timer starts: its first tick runs at once and cancels it while no meeting runs.
		Session.isMeetingRunning = true;
		meetingTimerTask.startTimer();
		if (Session.isJourneyMeetingRunning_Journey)
			Session.isJourneyMeetingRunning_Meeting = true;
	}

	/**
	 * Extra minutes go onto the remaining seconds, capped at one day. If the sum would pass 86400
	 * the request is dropped silently and the time is left unchanged.
	 */
	private void updTimer(int mins) {
		int seconds = mins * 60;
		if (meetingTimerTask.seconds +seconds>86400) { //1 day max
			
		} else {
			meetingTimerTask.addTime(seconds);
		}
	}


	/**
	 * Splits the remaining seconds for the UI broadcast. For example, 3725 becomes 1 hour, 2
	 * minutes and 5 seconds, sent as "01:02:05" with the raw 3725 alongside.
	 */
	private void sendSeconds(int inSeconds) {

		int hours = inSeconds / 3600;
		int minutes = (inSeconds % 3600) / 60;
		int seconds = inSeconds % 60;

		String timerResult = String.format(Locale.ENGLISH, timerString, hours, minutes, seconds);
		Intent intent = new Intent("com.mm.neopanicguard.neopg.MEETING_INTENT");
		intent.putExtra("time", timerResult);
		intent.putExtra("seconds",inSeconds);
		sendBroadcast(intent);
	}


	  
  	/**
  	 * Clearing Session.isMeetingRunning also makes any task that is still scheduled cancel itself
  	 * on its next tick.
  	 */
  	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isMandownShakeEventRegistred) {
			unregisterReceiver(mandownShakeReceiver);
		}
		if (mandownSensorListener != null) {
			sensorManager.unregisterListener(mandownSensorListener);
		}
		Session.isMeetingRunning = false;
		if (meetingTimerTask != null && meetingTimerTask.isRunning()) {
			meetingTimerTask.stopTimer();
			meetingTimerTask = null;
		}
		
		if (mandownTimerTask != null && mandownTimerTask.isRunning()) {
			mandownTimerTask.stopTimer();
			mandownTimerTask = null;
		}
	}
	
	/**
	 * Reached from the meeting countdown, the inactivity countdown or an impact broadcast. The
	 * chosen profile decides which alert screen the notification opens, and the broadcast tells
	 * listeners whether man-down was on.
	 */
	protected void startAlarm() {
		if (!alarmAlreadyStarted) {
			alarmAlreadyStarted = true;
			boolean deterrent = Session.PROFILE_CURRENT
					.equals("deterrent");
			triggerAlarmNotification(getString(R.string.app_name),
					getString(R.string.meeting_time_expired), deterrent);
			Intent intent = new Intent(MEETING_TIMER_INTENT);
			intent.putExtra("mandown",mandownFlag);
			sendBroadcast(intent);
			stopSelf();

		}
	}
	
	/**
	 * An impact raises the alarm at once. Any other movement restarts the inactivity countdown
	 * from its full length, but only while man-down is enabled.
	 */
	private BroadcastReceiver mandownShakeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent.getBooleanExtra("impact",false) ) {
				startAlarm();	
			} else {
				if ( mandownFlag )
					mandownTimerTask.resetTimer(mandown.nonActivityTimeout * 60);
			}
			
		}
	};
	
	/**
	 * Builds the "start" intent for the AndroidAnnotations-generated MeetingTimerService_
	 * subclass, using the same extra keys that onStartCommand reads.
	 */
	public static Intent newTimerService(Context context, int hour, int minute, boolean mandown) {
		Intent intent = new Intent(context, MeetingTimerService_.class);
		intent.putExtra("mode", "start");
		intent.putExtra(HOUR_PARAM, hour);
		intent.putExtra(MINUTE_PARAM, minute);
		intent.putExtra(MAN_DOWN_PARAM, mandown);
		return intent;
	}

	/**
	 * The warning flags are fixed from the starting seconds. Time added later does not change
	 * them, so a one-minute meeting extended by five minutes gets no 60-second warning.
	 */
	private class MeetingTimerTask extends TimerTask 
	{
		private int seconds;
		private volatile boolean mIsRunning;

		private boolean isAbove2MinutesTask = false;
		private boolean isMinuteTask =false;
		
		private MeetingTimerTask(int seconds) {
			if (seconds >= 120) {
				isAbove2MinutesTask = true;
			}
			if (seconds == 60) {
				isMinuteTask = true;
			}
			mTimer = new Timer();
			this.seconds = seconds;
		}

		public void startTimer()
		{
			// A delay of 0 makes the first tick run at once and decrement right away, so a
			// 7200-second meeting first broadcasts 7199.
			mTimer.scheduleAtFixedRate(this, 0, 1000);// period
			mIsRunning = true;
		}

		public void stopTimer()
		{
			mIsRunning = false;
			this.cancel();
		}
		
		/**
		 * Not synchronized with run(), which changes the same counter on the Timer thread.
		 */
		public void addTime(int secondsToAdd) {
			seconds += secondsToAdd;
		}

		public boolean isRunning() 
		{
			return mIsRunning;
		}

		private Timer mTimer;

		@Override
		public void run() 
		{
			// Decrementing before the checks means the broadcast value is the time left after this
			// tick.
			this.seconds--;

			// Cancelling only stops future runs, and the rest of this tick still executes.
			if (!Session.isMeetingRunning)
				this.cancel();

			Context context = MeetingTimerService.this.getApplicationContext();
			// Meetings of two minutes or more warn once when 60 seconds remain.
			if (seconds == 60 && isAbove2MinutesTask) {
				// trigger notif to notify 1 minute left
				String meetingExpires = getString(R.string.meeting_time_expires);
				meetingExpires = meetingExpires.replace("{seconds}", "60");
				triggerNotification(getResources().getString(R.string.app_name), meetingExpires);
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(2000);
		        Utils.playBeep(context);
			}
			if (seconds == 30 && isMinuteTask) {
				// one-minute meeting: vibrate and beep with 30 seconds left
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(2000);
		        Utils.playBeep(context);
			}

			// At zero no time broadcast is sent. The alarm replaces it, and the task stops itself.
			if (seconds == 0)
			{
				startAlarm();
				this.stopTimer();
			}
			else
			{
				sendSeconds(seconds);
			}
		}
	}

	/**
	 * The inactivity countdown. Its counter is overwritten by resetTimer on each non-impact
	 * movement broadcast, so it reaches zero only after a full timeout with no movement.
	 */
	private class MandownTimerTask extends TimerTask 
	{
		private int seconds;
		private volatile boolean mIsRunning;
		
		private MandownTimerTask(int seconds) {
			mTimer = new Timer();
			this.seconds = seconds;
		}

		public void startTimer()
		{
			mTimer.scheduleAtFixedRate(this, 0, 1000);// period
			mIsRunning = true;
		}

		public void stopTimer()
		{
			mIsRunning = false;
			this.cancel();
		}
		
		public void resetTimer(int seconds) {
			this.seconds = seconds;
		}

		public boolean isRunning() 
		{
			return mIsRunning;
		}

		private Timer mTimer;

		@Override
		public void run() 
		{
			this.seconds--;
			
			if (!Session.isMeetingRunning)
				this.cancel();
			
			// The order here is the reverse of the meeting task, and startAlarm's guard keeps a
			// second caller from alarming twice.
			if (seconds == 0)
			{
				this.stopTimer();
				startAlarm();
			}
			
		}
	}
	
	/**
	 * Both notifications share this id, so the expiry alarm replaces an earlier one-minute
	 * warning.
	 */
	int NOTIFICATION_ID = 33;

	private void triggerNotification (String name, String comment) {

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(name)
				.setContentText(comment);

		mBuilder.setSound(Uri.parse("android.resource://"+getApplicationContext().getPackageName()+"/2131034113"));
		mBuilder.setVibrate(new long[] {300L, 500L, 300L});

		Intent resultIntent;

		// Tapping the warning opens ActionActivity through a task stack built for that intent.
		resultIntent = ActionActivity.newIntent(getApplicationContext(), false, false, false, true);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * The deterrent profile opens DeterrentAlertActivity_, and any other profile opens
	 * PersonalStealthAlertActivity_. The from_notification extra lets the screen know how it was
	 * opened, and auto-cancel removes the notification on tap.
	 */
	private void triggerAlarmNotification (String name, String comment,boolean detternt) {

		android.support.v4.app.NotificationCompat.Builder mBuilder =
				new android.support.v4.app.NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(name)
				.setContentText(comment)
				.setStyle(new NotificationCompat.BigTextStyle()
	              .bigText(comment));
		mBuilder.setSound(Uri.parse("android.resource://"+getApplicationContext().getPackageName()+"/2131034113"));
		mBuilder.setVibrate(new long[] {300L, 500L, 300L});


		Intent notificationIntent = new Intent(getApplicationContext(),
				DeterrentAlertActivity_.class);
		if (!detternt)
			notificationIntent = new Intent(getApplicationContext(),
					PersonalStealthAlertActivity_.class);
		notificationIntent.putExtra("from_notification", true);
		android.support.v4.app.TaskStackBuilder stackBuilder = android.support.v4.app.TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(notificationIntent);
		mBuilder.setAutoCancel(true);
		
		PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Runs on every "start" whether or not man-down was requested. The manager and listener are
	 * reused across calls, and onDestroy unregisters the listener.
	 */
	private void startAccelerometerTracking() {

		if(sensorManager == null)
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		if(mandownSensorListener == null)
			mandownSensorListener = new MandownSensorEvent(getApplicationContext());

		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(mandownSensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}
}
