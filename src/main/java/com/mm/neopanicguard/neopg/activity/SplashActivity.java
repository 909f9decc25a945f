/*
 * Shows a splash screen that, each time it resumes, checks Google Play services and makes sure the
 * device has a GCM registration id. Once that holds, it waits five seconds in the background and
 * then opens LoggedOutActivity_ and finishes itself. onCreate does the one-time startup work: app
 * settings, a new session event id, the location service and PhoneStolenService_. It skips that
 * work and just finishes when the launcher opens it on top of a running task. With no registration
 * id yet, it registers and waits for the local GCMREGISTERED_INTENT broadcast, whose receiver
 * starts the same delayed transition.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.PhoneStolenService_;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_spalsh)
public class SplashActivity extends BaseActivity {

	@RestService
	ServerApiAction apiAction;

	public static final String GCMREGISTERED_INTENT = "com.mm.neopanicguard.neopg.GCMREGISTERED_INTENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		// A launcher MAIN intent reaching an instance that is not the task root means the app is
		// already running below it, so finishing returns the user to that screen instead of
		// restarting startup.
		if (!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			finish();
		} else {
			// The startup side effects sit only in this branch, so a duplicate launcher instance
			// that finishes never repeats them.
			getSupportActionBar().hide();
			updateGlobalAppSettings();
			Session.updateEventID();
			startLocationService();
			Intent service = new Intent(this, PhoneStolenService_.class);
			startService(service);
		}
	}

	public void checkGooglePlayServicesAvailability() {

		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			// The error dialog cannot be cancelled, and any dismissal ends the process with
			// System.exit(1), so the app never goes on without Play services.
			final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					errorCode, this, 69);
			dialog.setCancelable(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					System.exit(1);
				}
			});
			dialog.show();
		} else {
			// onResume may be called repeatedly, so register with GCM only
			// when there is no registration id yet
			try {
				GCMRegistrar.checkManifest(this);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			final String regId = GCMRegistrar.getRegistrationId(this);
			// Registration finishes asynchronously, so instead of moving on here the receiver
			// waits for the local broadcast that reports completion.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				IntentFilter intentFilter = new IntentFilter(
						GCMREGISTERED_INTENT);
				LocalBroadcastManager.getInstance(this).registerReceiver(
						gcmRegisterBroadcastReceiver, intentFilter);
			} else {
				// An existing id skips registration and goes straight to the delayed transition.
				proceedToNextActivity();
			}
		}
		Log.d("GooglePlayServicesUtil", "Result is: " + errorCode);
	}

	/**
	 * Fires once per registration. It starts the transition and then unregisters itself, so a
	 * later broadcast cannot start a second one.
	 */
	BroadcastReceiver gcmRegisterBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			assert intent.getAction().equals(SplashActivity.GCMREGISTERED_INTENT);

            // GCM registration finished so go to next activity
            proceedToNextActivity();

			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					gcmRegisterBroadcastReceiver);
		}

	};

    /**
     * A fresh task is needed on every call because an AsyncTask instance can be executed only
     * once.
     */
    void proceedToNextActivity() {
        NextActivityTask task = new NextActivityTask();
        task.execute();
    }

	private class NextActivityTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {

			Intent i = new Intent();
			i.setClass(SplashActivity.this, LoggedOutActivity_.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Finishing the splash right after starting the next screen keeps Back from returning
			// to it.
			startActivity(i);
			SplashActivity.this.finish();

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... args) {
            // The 5000 ms pause runs on a background thread, giving the splash its display time
            // without blocking the UI thread. onPostExecute then navigates on the UI thread.
            int sleep = 5000;
			try {
				Thread.sleep(sleep);
			} catch (final InterruptedException e) {
				// An interrupted sleep is only logged, so the transition simply happens early.
				e.printStackTrace();
			}
			return null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because this runs on every resume, the availability check and the registration branch
		// repeat whenever the activity returns to the foreground.
		checkGooglePlayServicesAvailability();

	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				gcmRegisterBroadcastReceiver);
	}

}
