/*
 * Toggles the camera flash on a timer. turnFlashingOn posts the strobe runnable, which flips the
 * light and reposts itself every STROBE_MS until pause or turnOff removes it. The camera comes
 * from CameraManager.getCamera, so init must run first; until it does, hasFlash stays false and
 * the strobe never starts.
 */
package com.mm.neopanicguard.neopg.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.androidannotations.annotations.EBean;

/**
 * Strobes the camera flash during an alarm, through the camera that CameraManager holds. While
 * that camera is recording video the flash is left alone.
 */
@EBean
public class FlashlightManager {

    private static final String TAG = FlashlightManager.class.getSimpleName();
    /**
     * Each state lasts 500 ms, so one cycle of on and off takes a second.
     */
    private static final long STROBE_MS = 500;

    /**
     * The strobe runs on the main looper, so the camera is touched from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private boolean hasFlash;
    private boolean lightOn;

    private final Runnable strobe = new Runnable() {
        @Override
        public void run() {
            setLight(!lightOn);
            handler.postDelayed(this, STROBE_MS);
        }
    };

    public void init(Context context, CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void turnFlashingOn() {
        if (!hasFlash) {
            return;
        }
        // Removing the runnable first keeps repeated calls from running two strobes at double
        // speed.
        handler.removeCallbacks(strobe);
        handler.post(strobe);
    }

    /** Stops the strobe, leaving the light as it is. */
    public void pause() {
        handler.removeCallbacks(strobe);
    }

    public void turnOff() {
        pause();
        if (lightOn) {
            setLight(false);
        }
    }

    private void setLight(boolean on) {
        // lightOn flips even when no camera is available, so the strobe keeps alternating.
        lightOn = on;
        // A camera is opened only to turn the light on; turning it off never opens one.
        Camera camera = cameraManager == null ? null : cameraManager.getCamera(on);
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            if (on) {
                camera.startPreview();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "flash", e);
        }
    }
}
