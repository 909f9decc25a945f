/*
 * Checks about once a minute whether the stored account has been flagged stolen on the server, and
 * if so streams the phone's location back. Each poll needs an active network and stored
 * credentials. A "yes" answer cancels polling, logs in to get the user id and connects a Play
 * Services location client, and each fix is posted with the "stolen" tag. A "no" answer, or
 * missing credentials, stops the service, while an exception keeps polling. START_STICKY asks the
 * system to restart the service after it is killed.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.util.Utils;

import java.sql.Date;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.rest.RestService;

@EService
public class PhoneStolenService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	@RestService
	ServerApiAction apiAction;

	@Bean
	ServerApiErrorHandler myErrorHandler;

	Timer timer;
	TimerTask stolenTimerTask;

	LoginResponseBean loginResponse = null;
	String login, pass;
	protected LocationClient mLocationClient;
    /**
     * Low-power fixes about every two minutes, accepted at most once a minute.
     */
    protected static final LocationRequest REQUEST = LocationRequest.create()
    	    .setInterval(120000)
    	    .setFastestInterval(60000)
    	    .setPriority(LocationRequest.PRIORITY_LOW_POWER);

	/**
	 * Created fresh in startTracking and sent with every location so the server can group one
	 * tracking session.
	 */
	String eventID = "";

	@AfterInject
	void setExceptionHandler() {
		apiAction.setRestErrorHandler(myErrorHandler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any earlier Timer first, so repeated start commands do not stack pollers.
	 */
	private void initTimer() {
		if (timer != null)
			timer.cancel();
		timer = new Timer();

		stolenTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (!isNetworkAvailable())
					return;
				Log.wtf("OnPhoneBootReceiver", "stolentTimerTask");
				int stolen = doStolenAction();
				Log.wtf("OnPhoneBootReceiver", "STOLEN" + String.valueOf(stolen));
				// Polling is cancelled before any later tick can start a second tracking session.
				// A -1 result falls through, so the next tick retries.
				if (stolen == 1) {
					startTracking();
					cancelTimer();
				} else if (stolen == 0) {
					cancelTimer();
					PhoneStolenService.this.stopSelf();
				}
			}
		};

	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Fails closed: a failed login, missing user details or any exception stops the service
	 * instead of tracking without a user id.
	 */
	private void startTracking() {
		try {
			eventID = Utils.getEventId();
			String token = GCMRegistrar.getRegistrationId(this);
			loginResponse = apiAction.doLogin(login, pass, token, "0", "0");
			if (loginResponse == null || loginResponse.userdetails == null) {
				stopSelf();
				return;
			}
			setUpLocationClientIfNeeded();
			mLocationClient.connect();
			Log.wtf("OnPhoneBootReceiver", "START_TRACKING");
		} catch (Exception e) {
			stopSelf();
		}

	}

	/**
	 * Returns 1 when the server answers success and "yes", and 0 for any other answer or when
	 * login or password is empty. It returns -1 when the call throws, including when the response
	 * fields are null.
	 */
	int doStolenAction() {
		int errcode = 0;
		try {
			login = Storage.getInstance(getApplicationContext()).getLogin();
			pass = Storage.getInstance(getApplicationContext()).getPass();
			if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(pass)) {
				DefaultXMLResponse result = apiAction.checkIfStolen(login, pass);
				if (result.result.equals("success")
						&& result.result_message.equals("yes")) {
					errcode = 1;
				}
			}
		} catch (Exception e) {
			errcode = -1;
		}
		return errcode;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.wtf("OnPhoneBootReceiver", "SERVICE_START");
		initTimer();
		// The first check runs one minute after start, then again every minute.
		timer.schedule(stolenTimerTask, 60 * 1000, 60* 1000);
		return Service.START_STICKY;
	}

	/**
	 * Returns true whenever there is an active network, without testing whether it is connected.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested only after the client connects, and each fix arrives in
		// onLocationChanged.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		sendLocationToServer(location);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
	
	/**
	 * AndroidAnnotations runs this off the main thread. A failed send is logged and dropped, and
	 * the next fix is tried on its own.
	 */
	@Background
	void sendLocationToServer(Location location) {
		try {
			Log.wtf("OnPhoneBootReceiver", "LOCATION_SENDING");
			Date now = new java.sql.Date(Calendar.getInstance()
					.getTimeInMillis());
			apiAction.sendLocation(
					loginResponse.userdetails.userid,
					Storage.AppState.TRACK.name(),
					"gps",
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()),
					Const.LOCATION_DATE_FORMAT.format(now),
					String.valueOf(location.getAccuracy()), eventID, "", "",
					Session.SIM_NO,"stolen", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void setUpLocationClientIfNeeded() {
		if (mLocationClient == null)
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnecting the client also ends the location updates.
		if (mLocationClient != null)
			mLocationClient.disconnect();
	}
}
