/*
 * Runs as an Android service that tracks the device position through a Play services location
 * client and acts on each fix. onCreate and onStartCommand pick a tracking level, either from
 * stored settings or forced to HIGH by a journey alarm, and rebuild the static REQUEST from it.
 * onConnected then subscribes with that request. Each fix in onLocationChanged updates the Session
 * location and broadcasts it inside the package, checks journey arrival, posts the fix to the
 * server on a worker thread, and tests danger-zone polygons when more than 15 seconds have passed
 * since the last test. onDestroy cancels notifications, disconnects and releases the wake lock.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.api.GetAddressFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DangerZoneObjectXML;
import com.mm.neopanicguard.neopg.util.Utils;

import java.sql.Date;
import java.util.Calendar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.rest.RestService;

@EService
public class LocationService extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The arrival and danger-zone notifications post under this one id, so a newer one replaces an
     * older one, and removeNotificationDZ cancels whichever is showing.
     */
    public static final int NOTIFICATION_ID = 546096;
    public final static String ARRIVED_INTENT = "com.mm.neopanicguard.neopg.service.ARRIVED_INTENT";
    public final static String USE_SERVICE = "use_service";
    /**
     * Action of the per-fix broadcast, which carries "lat" and "lng" doubles and is limited to
     * this app's package.
     */
    public final static String INTENT_GET_INFO_FROM_SERVICE = "com.mm.neopanicguard.neopg.service.LOCATION_UPDATE";

    /**
     * Stays null until the first onStartCommand, which is how later starts avoid taking a second
     * lock.
     */
    private PowerManager.WakeLock wakeLockService;

    /**
     * Static, so every instance shares it. onCreate always overwrites it through
     * checkLoactionRequest, so this 10 s / 160 ms high-accuracy default is replaced before any
     * client connects.
     */
    protected static LocationRequest REQUEST = LocationRequest
            .create()
            .setInterval(10000)// Update location every 10
            // second
            .setFastestInterval(160).setPriority(
                    LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Created lazily by setUpLocationClientIfNeeded, with this service registered as both the
     * connection callback and the failure listener.
     */
    protected LocationClient mLocationClient;

    /**
     * Boolean intent extras that select the branch taken in onStartCommand.
     */
    public static final String UPDATE_LOCATION_REQUEST = "UPDATE_LOCATION_REQUEST";
    public static final String UPDATE_LOCATION_JOURNEY_ALARM = "UPDATE_LOCATION_JOURNEY_ALARM";
    @RestService
    ServerApiAction apiAction;
    @Bean
    ServerApiErrorHandler myErrorHandler;

    @RestService
    GetAddressFromGoogle getAddressFromGoogle;

    /**
     * Runs after injection, so both REST clients route errors to the shared handler before any
     * call goes through them.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
        getAddressFromGoogle.setRestErrorHandler(myErrorHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A partial wake lock keeps the CPU running so updates continue with the screen off. It is
        // taken on the first start only and released in onDestroy.
        if (wakeLockService == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLockService = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeaconWakeLock");
            wakeLockService.acquire();
        }


        // notifySend changes only when the intent has extras. A missing "journeyStop" key then
        // reads as false, which re-arms the arrival alert, while true suppresses it.
        Bundle b = null;
        if (intent != null)
            b = intent.getExtras();
        if (b != null)
            notifySend = b.getBoolean("journeyStop", false);

        setUpLocationClientIfNeeded();
        // A journey alarm forces HIGH tracking. If the client is already connected, the old
        // subscription is swapped for the new REQUEST at once; otherwise onConnected subscribes
        // with it after connect.
        if (intent.getBooleanExtra(UPDATE_LOCATION_JOURNEY_ALARM, false)) {
            currentTrakingLevel = TrakingLevel.HIGH;
            checkLoactionRequest(currentTrakingLevel);
            if (mLocationClient != null && mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
                mLocationClient.requestLocationUpdates(REQUEST, this);
            }

            mLocationClient.connect();
        } else if (intent.getBooleanExtra(UPDATE_LOCATION_REQUEST, false)) {
            // Uses the stored level id, mapped through getTrakingLevelById, so 0, 2 or any other
            // value gives LOW, HIGH or NORMAL.
            currentTrakingLevel = TrakingLevel.getTrakingLevelById(Storage.getInstance(this).getTrakingLevel());
            checkLoactionRequest(currentTrakingLevel);
            if (mLocationClient != null && mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
                mLocationClient.requestLocationUpdates(REQUEST, this);
            }
            mLocationClient.connect();
        } else {
            // Any other start only connects, and onConnected subscribes with whatever REQUEST
            // already holds.
            mLocationClient.connect();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the level before any client exists, so the first onConnected subscribes at the
        // stored level.
        currentTrakingLevel = TrakingLevel.getTrakingLevelById(Storage.getInstance(this).getTrakingLevel());
        checkLoactionRequest(currentTrakingLevel);
    }

    /**
     * Maps a level to a seconds value from the login response and a matching priority, then
     * replaces the static REQUEST. With no login response, every level falls back to 1 s (1000
     * ms). For example, HIGH with getTrackingLevelHigh() = 5 gives 5000 ms at high accuracy. It
     * does not resubscribe, so callers must re-request updates themselves.
     */
    private void checkLoactionRequest(TrakingLevel value) {
        switch (value) {
            case LOW:
                int lowSeconds = Session.getInstance().getLoginResponse() != null ? Session.getInstance().getLoginResponse().getTrackingLevelLow() : 1;
                REQUEST = getRequest(lowSeconds, LocationRequest.PRIORITY_LOW_POWER);
                break;
            case HIGH:
                int highSeconds = Session.getInstance().getLoginResponse() != null ? Session.getInstance().getLoginResponse().getTrackingLevelHigh() : 1;
                REQUEST = getRequest(highSeconds, LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case NORMAL:
            default:
                int normalSeconds = Session.getInstance().getLoginResponse() != null ? Session.getInstance().getLoginResponse().getTrackingLevelMedium() : 1;
                REQUEST = getRequest(normalSeconds, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
        }
    }

    /**
     * Converts seconds to milliseconds and sets both the interval and the fastest interval to it,
     * so fixes arrive no faster than requested. For example, seconds = 5 gives 5000 ms. The product
     * is an int, so seconds must stay below 2147484 to remain positive.
     */
    private LocationRequest getRequest(int seconds, int priority) {
        return LocationRequest
                .create()
                .setInterval(seconds * 1000)
                .setFastestInterval(seconds * 1000)
                .setPriority(priority);
    }

    /**
     * Becomes true once the arrival alert fires, which keeps it to a single alert per journey
     * until a start intent clears it.
     */
    boolean notifySend = false;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and each one returns this same service instance.
        return new LocationServiceBinder();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Subscribes with whatever REQUEST holds at connection time.
        mLocationClient.requestLocationUpdates(REQUEST, this);

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location currLocation) {
        // The destination is wrapped in a Location with an empty provider only so that distanceTo
        // can measure metres from the fix; that distance goes out on every fix as the "distance"
        // extra.
        if (Session.isJourneyStart) {
            LatLng dispoint = Session.destinationPoint.latLng;
            Location l = new Location("");
            l.setLongitude(dispoint.longitude);
            l.setLatitude(dispoint.latitude);
            Intent intent = new Intent("com.mm.neopanicguard.neopg.JOURNEY_INTENT");
            intent.setPackage(getPackageName());
            intent.putExtra("distance", currLocation.distanceTo(l));

            sendBroadcast(intent);
            // Arrival means within 50 m. For example, 42.7 m fires the notification, beep and
            // activity once, while exactly 50.0 m does not.
            if (currLocation.distanceTo(l) < 50 && !notifySend) {
                notifySend = true;
                triggerNotification();
                Utils.playBeep(getApplicationContext());
                Log.d("TAGG", "onLocationChanged");
                startActivity();

            }

        }


        // The shared Session location is updated before the broadcast, so receivers that read
        // Session see the same fix.
        Session.myCurrentLocation.setLatLng(new LatLng(currLocation.getLatitude(), currLocation.getLongitude()));
        sendBroadcast(new Intent(INTENT_GET_INFO_FROM_SERVICE)
                .setPackage(getPackageName())
                .putExtra("lat", currLocation.getLatitude())
                .putExtra("lng", currLocation.getLongitude()));

        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        // Server upload, route recording and zone checks need a login response and no stored crash
        // flag; otherwise the service stops itself, which leads to onDestroy.
        if ((Session.getInstance().getLoginResponse() != null && !onCrash())) {
            sendLocationToServer(currLocation);
            if (Session.isJourneyStart) {
                Session.myRoute.add(new LatLng(currLocation.getLatitude(), currLocation.getLongitude()));
            }

            // lastTimeDZcheck starts at 0, so the first fix always checks. With a check at time T,
            // a fix at T+10 s skips and one at T+16 s checks and moves the mark.
            if (currentTime - lastTimeDZcheck > 15000) {
                lastTimeDZcheck = currentTime;
                chekZones(currLocation);
            }
        } else
            stopSelf();
    }


    /**
     * Each level pairs the numeric id kept in Storage with a string resource used as its display
     * label.
     */
    public enum TrakingLevel {
        LOW(0, R.string.tracking_level_low),
        NORMAL(1, R.string.tracking_level_normal),
        HIGH(2, R.string.tracking_level_hight);

        private int stringResourse;
        private int idTrackingLevel;

        private TrakingLevel(int id, int stringResourse) {
            this.idTrackingLevel = id;
            this.stringResourse = stringResourse;
        }

        public int getStringResourse() {
            return stringResourse;
        }

        public int getIdTrackingLevel() {
            return idTrackingLevel;
        }

        /**
         * Compares the text case-insensitively with each localized label and returns the matching
         * id. Unmatched text gives NORMAL's id, 1.
         */
        public static int getIdFromString(Context context, String value) {
            for (TrakingLevel current : values()) {
                if (context.getString(current.stringResourse).equalsIgnoreCase(value))
                    return current.idTrackingLevel;
            }
            return NORMAL.getIdTrackingLevel();
        }

        public static TrakingLevel getTrakingLevelById(int id) {
            if (id == 0) {
                return LOW;
            } else if (id == 2) {
                return HIGH;
            } else {
                return NORMAL;
            }
        }
    }


    protected TrakingLevel currentTrakingLevel;

    /**
     * Maps the current level to the matching Session update-time constant, with NORMAL and any
     * other value giving the medium time. It needs currentTrakingLevel, which onCreate sets.
     */
    protected int getTrakingTime() {
        int time;
        switch (currentTrakingLevel) {
            case LOW:
                time = Session.TRACKING_UPDATE_TIME_LOW;
                break;
            case HIGH:
                time = Session.TRACKING_UPDATE_TIME_HIGH;
                break;
            case NORMAL:
            default:
                time = Session.TRACKING_UPDATE_TIME_MEDIUM;
                break;
        }
        return time;
    }

    /**
     * Epoch milliseconds of the last danger-zone check.
     */
    long lastTimeDZcheck = 0;

    /**
     * Reads a flag from the private "crash_pref" preferences, which defaults to false when it was
     * never written.
     */
    boolean onCrash() {
        SharedPreferences sharedpreferences = getSharedPreferences("crash_pref", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("crash_occured", false);
    }

    /**
     * Name of the zone last announced as entered, or null while outside every zone.
     */
    private String currentDangerZoneName = null;

    /**
     * The first polygon that contains the fix decides the result. A named zone different from the
     * remembered one is announced as entered; the same zone, or an unnamed one, changes nothing.
     * If no polygon matches, the remembered zone is announced as left once and then cleared.
     * Moving straight from zone A into zone B announces B only. Any exception, such as a null zone
     * list, is printed and swallowed so the location callback carries on.
     */
    private void chekZones(Location location) {
        try {

            for (DangerZoneObjectXML item : Session.dangerZonesResponseXML.danger_zones) {
                if (Utils.isPointInPolygon(new LatLng(location.getLatitude(), location.getLongitude()), item.formatedCoords)) {
                    if (item.name != null && !item.name.equals(currentDangerZoneName)) {
                        currentDangerZoneName = item.name;
                        triggerNotificationDZ(getString(R.string.danger_zone_in), item.name);
                        return;
                    } else {
                        return;
                    }

                }
            }
            if (currentDangerZoneName != null) {
                triggerNotificationDZ(getString(R.string.danger_zone_out), currentDangerZoneName);
                currentDangerZoneName = null;
            }
            return;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same alert with an empty zone name substituted.
     */
    private void triggerNotificationDZ(String text) {
        triggerNotificationDZ(text, "");
    }

    private void triggerNotificationDZ(String text, String zoneName) {
        // Fills the "{zonename}" placeholder, so a template "Entered {zonename}" with zone "Park"
        // becomes "Entered Park".
        String alertMessage = text.replace("{zonename}", zoneName);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(zoneName)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(alertMessage));
        // Plays the bundled raw beep through an android.resource URI built from the package name
        // and resource id.
        mBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beep));
        // The pattern alternates off and on: wait 300 ms, vibrate 500 ms, then pause 300 ms.
        mBuilder.setVibrate(new long[]{300, 500, 300});

        // A tap opens ActionActivity with message "safe" through a task stack. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras.
        Intent resultIntent = ActionActivity.newIntent(getApplicationContext(), false, false, false);
        resultIntent.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void removeNotificationDZ() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Runs on a background thread so the network call does not block the location callback. The
     * Session fields it reads take their values at run time.
     */
    @Background
    void sendLocationToServer(Location currLocation) {
        // The "MANDOWN" marker is sent only while Session.MANDOWN_FLAG is set.
        String mandown = "";
        if (Session.MANDOWN_FLAG) {
            mandown = "MANDOWN";
        } else {
            mandown = "";

        }
        // The timestamp is the time of sending, not the fix time.
        Date d = new Date(Calendar.getInstance().getTimeInMillis());
        apiAction.sendLocation(Session.getInstance().getLoginResponse().userdetails.userid, Session.appState.toString(), "gps", String.valueOf(currLocation.getLatitude()), String.valueOf(currLocation.getLongitude()), Const.LOCATION_DATE_FORMAT.format(d), String.valueOf(currLocation.getAccuracy()), Session.EVENT_ID, "", mandown, Session.SIM_NO, "user", false);
    }

    /**
     * Posts the arrival notification under the shared id, so it replaces any danger-zone alert
     * that is showing.
     */
    private void triggerNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.reach_point))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.reach_point)));
        mBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beep));
        mBuilder.setVibrate(new long[]{300, 500, 300});

        Intent resultIntent = ActionActivity.newIntent(getApplicationContext(), false, false, false);
        resultIntent.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Creates the client once per service instance, so repeated starts reuse it.
     */
    protected void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext(), this,
                    this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // Cancels every notification this app posted, not only NOTIFICATION_ID.
        notificationManager.cancelAll();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }

        wakeLockService.release();
    }

    /**
     * Gives clients bound in the same process direct access to the running service.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Opens the generated ActionActivity_ with "LocationServiceMessage" set to "arrived".
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
     * delivers the intent to an instance already on top instead of stacking another.
     */
    private void startActivity() {
        Intent i = new Intent();
        i.setClass(this, ActionActivity_.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("LocationServiceMessage", "arrived");
        startActivity(i);
    }


}
