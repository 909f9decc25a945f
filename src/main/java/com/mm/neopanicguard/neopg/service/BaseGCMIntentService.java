/*
 * Receives GCM push messages whose content extra is JSON, and posts a notification for the titles
 * NOTIFICATION and WV_NOTIFICATION. The body becomes the notification text. A link from the acme2
 * object (link for NOTIFICATION, url for WV_NOTIFICATION) opens in a viewer; without one,
 * NotificationActivity opens with the body. Each title has its own notification id, so a new
 * message replaces the one of the same kind. Registration sends a local broadcast, and the other
 * callbacks only log.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.NotificationActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = BaseGCMIntentService.class
			.getSimpleName();

	Context context;

	public static final int NOTIFICATION_ID = 2;
	public static final int WV_NOTIFICATION_ID = 3;

	public BaseGCMIntentService() {
		// The base class is given this string as the sender id.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The application context is stored only here, on registration.
		this.context = context.getApplicationContext();
		Log.i(TAG, "Device registered to GCM with id:  " + regId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.mm.neopanicguard.neopg.GCMREGISTERED_INTENT"));
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered from GCM");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		String content = intent.getStringExtra("content");
		try {
			JSONObject json = new JSONObject(content);
			// A missing title or body throws JSONException, caught below, so the message is
			// dropped.
			String title = json.getString("title");

			if (title.equals("NOTIFICATION") || title.equals("WV_NOTIFICATION")) {
				String body = json.getString("body");

				String link = "";
				// A missing acme2 object leaves link empty. optString returns an empty string for
				// an absent key.
				try {
					JSONObject acme = json.getJSONObject("acme2");

					link = "NOTIFICATION".equals(title) ? acme
							.optString("link") : acme.optString("url");
				} catch (Exception e) {

				}

				Intent tapIntent;

				// An empty link falls back to opening NotificationActivity inside the app.
				if (!TextUtils.isEmpty(link)) {
					tapIntent = new Intent(Intent.ACTION_VIEW);
					tapIntent.setData(Uri.parse(link));
				} else {
					tapIntent = new Intent(context, NotificationActivity.class).putExtra(NotificationActivity.EXTRA_BODY, body);
				}

				// The notification's id as request code: two notifications showing keep their own intents.
				int id = title.equals("NOTIFICATION") ? NOTIFICATION_ID : WV_NOTIFICATION_ID;
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						id, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notification = new Notification.Builder(
						context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.ic_launcher))
						.setContentTitle(
								context.getString(R.string.app_name))
						.setTicker(body).setContentText(body).build();

				notification.contentIntent = pendingIntent;
				// Auto-cancel removes the notification once tapped, and the ongoing flag keeps it
				// from being swiped away.
				notification.flags = Notification.FLAG_AUTO_CANCEL
						| Notification.FLAG_ONGOING_EVENT;

				// Uses the device's default sound, lights and vibration.
				notification.defaults = Notification.DEFAULT_SOUND
						| Notification.DEFAULT_LIGHTS
						| Notification.DEFAULT_VIBRATE;

				if (title.equals("NOTIFICATION")) {
					notificationManager.notify(NOTIFICATION_ID,
							notification);
				} else if (title.equals("WV_NOTIFICATION")) {
					notificationManager.notify(WV_NOTIFICATION_ID,
							notification);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Error occured: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
}
