/*
 * A started service that vibrates a short pattern every four seconds while holding a partial wake
 * lock. Starting it again with the stopPulse extra set cancels the timer and releases the lock;
 * onDestroy does the same. The isstart flag keeps repeated starts from creating a second timer.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatService extends Service {

    Timer hearbeat;
    TimerTask timerTask;
    Vibrator vibrator;
    private PowerManager.WakeLock wakeLockService;
    /**
     * Wait 300 ms, vibrate 30, pause 100, vibrate 30, pause 300: 760 ms within each 4000 ms
     * period.
     */
    long[] pattern = {300, 30, 100, 30, 300};
    boolean isstart = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a sticky restart delivers a null intent
        boolean stopPulse = intent != null && intent.getBooleanExtra("stopPulse", false);

        if (stopPulse) {
            isstart = false;
            if (hearbeat != null) {
                hearbeat.cancel();
                hearbeat = null;
                // timerTask is non-null whenever hearbeat is, since both are set together below.
                timerTask.cancel();
                timerTask = null;
            }

            try {
                if (wakeLockService != null) {
                    // Releasing a lock that is no longer held throws a RuntimeException, hence the
                    // try.
                    wakeLockService.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return START_NOT_STICKY;
        }

        if (!isstart) {

            PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLockService = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeaconWakeLock");
            wakeLockService.acquire();

            isstart = true;
            hearbeat = new Timer();
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Index -1 means no repeat within the pattern; the timer supplies the
                    // repetition.
                    vibrator.vibrate(pattern, -1);
                }
            };
            // First pulse after 4000 ms, then every 4000 ms.
            hearbeat.schedule(timerTask, 4000, 4000);
        }

        // After the process is killed, a sticky restart sees a null intent and isstart false, so
        // the pulse starts again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hearbeat != null) {
            hearbeat.cancel();
        }

        try {
            if (wakeLockService != null) {
                wakeLockService.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
