/*
 * Holds process-wide app state in static fields that other classes read and write directly:
 * profile settings, journey and meeting flags, route points and cached server responses. It also
 * provides a lazily created singleton that stores the login response as XML in the default
 * SharedPreferences. Session.context must be assigned before the first getInstance call, because
 * the constructor reads it to open the preferences. signOut resets journey and meeting state, then
 * removes the stored login and the cached contacts.
 */
package com.mm.neopanicguard.neopg.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.objects.DangerZonesResponseXML;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseXML;
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseXml;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Session {

	// Optional profile settings
	public static boolean USE_FRONT_CAMERA = false;
	public static boolean MANDOWN_FLAG = false;

	// Main profile settings
	public static String PROFILE_CURRENT = "";
	public static int PROFILE_SHAKE_LENGTH = 0;
	public static int PROFILE_SHAKE_STRENGTH = 55;
	public static boolean PROFILE_ALARM = true;
	public static boolean PROFILE_SHAKE_TO_ACTIVATE = true;
	public static boolean PROFILE_PULSE = true;
	public static boolean PROFILE_HEARTBEAT = true;
	public static boolean PROFILE_VIDEORECORDING = true;

	public static int PROFILE_NUMBERS_OF_VIDEO = 1;
	public static int PROFILE_LENGTH_OF_VIDEO = 10;
	public static String PROFILE_ALERT_SCREEN_NAME = "";
	public static boolean SOFT_ALERT = false;

	public static boolean isMeetingRunning = false;
	public static boolean isJourneyStart = false;
	public static boolean isJourneyMeetingRunning_Journey = false;
	public static boolean isJourneyMeetingRunning_Meeting = false;

	public static String MEETING_ID = "";

	/**
	 * Points start as empty Place objects, not null, and clearJourneyStatus replaces them with new
	 * empty ones.
	 */
	public static Place destinationPoint = new Place();
	public static Place startPoint = new Place();
	public static Place myCurrentLocation = new Place();


	public static ArrayList<LatLng> myRoute = new ArrayList<LatLng>();
	public static ArrayList<LatLng> googleDirectionsCoords = new ArrayList<LatLng>();

	public static JourneyDataResponseXml destinationListxml = null;

	public static EmergencyContactsResponseXML emergencyContactsResponseXML = null;
	public static DangerZonesResponseXML dangerZonesResponseXML = null;

	public static Storage.AppState appState = Storage.AppState.TRACK;

	public static String EVENT_ID = null;
	public static String SIM_NO = null;

	public static int TRACKING_UPDATE_TIME_LOW = 30000;
	public static int TRACKING_UPDATE_TIME_MEDIUM = 30000;
	public static int TRACKING_UPDATE_TIME_HIGH = 30000;

	private static Session mInstance;

	public static Context context;

	/**
	 * Single preferences key that holds the serialized login response; setLoginResponse,
	 * getLoginResponse and clearUserResponse all use it.
	 */
	private static String PREFS_KEY_LOGIN_RESPONSE_BEAN = "PREFS_KEY_LOGIN_RESPONSE_BEAN";

	private SharedPreferences mPrefs;

	private Session() {
		// The preferences object is fixed at construction, so assigning a different context later
		// does not change it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The first call builds the instance and every later call returns that same object.
	 */
	public static Session getInstance() {
		if (mInstance == null) {
			mInstance = new Session();
		}

		return mInstance;
	}

	public void setLoginResponse(LoginResponseBean loginResponse) {
		// The bean is serialized to an XML string with Simple XML and stored under one key, and
		// apply writes it asynchronously. If serialization fails, the stack trace is printed and
		// the stored value is left unchanged.
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();

		try {
			serializer.write(loginResponse, writer);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PREFS_KEY_LOGIN_RESPONSE_BEAN, writer.toString());
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LoginResponseBean getLoginResponse() {
		// An empty default means no login is saved. The method returns null in that case, and also
		// when the XML cannot be read back into a LoginResponseBean.
		String loginbean = mPrefs.getString(PREFS_KEY_LOGIN_RESPONSE_BEAN, "");

		if (loginbean.length() > 0) {
			Persister serializer = new Persister();
			LoginResponseBean responseBean = null;

			try {
				responseBean = serializer.read(LoginResponseBean.class, new StringReader(loginbean));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseBean;
		}

		return null;
	}

	public static void updateEventID() {
		EVENT_ID = Utils.getEventId();
	}

	public static void clearJourneyStatus() {
		startPoint = new Place();
		destinationPoint = new Place();
		myRoute = new ArrayList<LatLng>();
		isJourneyStart = false;
		myRoute = new ArrayList<LatLng>();
		googleDirectionsCoords = new ArrayList<LatLng>();
	}

	public static void clearMeetingStatus() {
		isMeetingRunning = false;
		MEETING_ID = "";
	}

	public void clearUserResponse() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(PREFS_KEY_LOGIN_RESPONSE_BEAN);
		// commit writes synchronously, so the stored login is gone before signOut returns.
		editor.commit();

		emergencyContactsResponseXML = null;
		EVENT_ID = null;
	}

	public void signOut() {
		clearJourneyStatus();
		clearMeetingStatus();
		clearUserResponse();
	}

	/**
	 * Blocking network fetch; Android rejects network calls on the main thread. Returns null if
	 * the connection or stream fails with an IOException, or the data is no image.
	 */
	public static Drawable drawableFromUrl(Context context, String url, int width, int height) {
		Bitmap bm = null;
		BitmapDrawable bd = null;

		try {
			HttpURLConnection connection =
					(HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();

			// The decoded bitmap is stretched to exactly width by height without filtering, so its
			// aspect ratio is not kept.
			bm = BitmapFactory.decodeStream(input);
			if (bm != null)
				bd = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bm, width, height, false));
		} catch (IOException e) {
			Log.e("Session", "drawableFromUrl", e);
		}

		return bd;
	}

	public static boolean isJourneyMeetingRunning() {
		// True only when both flags are set; clearJourneyMeeting resets both.
		return isJourneyMeetingRunning_Journey && isJourneyMeetingRunning_Meeting;
	}

	public static void clearJourneyMeeting() {
		isJourneyMeetingRunning_Journey = false;
		isJourneyMeetingRunning_Meeting = false;
	}
}
