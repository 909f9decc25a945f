/*
 * Runs a series of clips as a chain. init stores the surface holder and starts the first clip, or
 * surfaceCreated starts it once the surface exists. Each clip's max-duration event stops that
 * clip, and startNextVideo opens the next one until videosLeft reaches zero; finished then
 * releases the camera, starts the upload service and tells the observer. The single Camera object
 * is shared with FlashlightManager through getCamera, which hands it out only while no recorder
 * exists. stopRecording cuts the series short, whether it is called from outside or runs because
 * the surface went away.
 */
package com.mm.neopanicguard.neopg.video;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.UploadVideoService_;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Records the alert videos: Session.PROFILE_NUMBERS_OF_VIDEO clips of
 * Session.PROFILE_LENGTH_OF_VIDEO seconds each, from the front camera when Session.USE_FRONT_CAMERA
 * is set, into emergency_video on external storage as "V<time>.mp4". When the clips are done or
 * recording is stopped, UploadVideoService sends them. Also lends its camera to FlashlightManager.
 */
@EBean
public class CameraManager implements SurfaceHolder.Callback {

    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * AndroidAnnotations injects the context that the bean was built for.
     */
    @RootContext
    Context context;

    private Camera camera;
    /**
     * Holds -1 when no camera is open; openCamera compares against it to reuse a camera that is
     * already open.
     */
    private int cameraId = -1;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private RecordingObserver observer;
    /**
     * Stays true while a series is running, and init refuses to start a second series while it is
     * set.
     */
    private boolean recordVideo;
    private int videosLeft;

    public void setObserver(RecordingObserver observer) {
        this.observer = observer;
    }

    /**
     * Starts recording into the surface once it exists. Does nothing when recordVideo is false or
     * a recording is already running.
     */
    public void init(SurfaceView surfaceView, boolean recordVideo) {
        if (!recordVideo || surfaceView == null || this.recordVideo) {
            return;
        }
        this.recordVideo = true;
        videosLeft = Session.PROFILE_NUMBERS_OF_VIDEO;
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // If the surface already exists, the first clip starts now instead of waiting for
        // surfaceCreated.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startNextVideo();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The recorder check stops a surface that init already used from starting a second clip.
        if (recordVideo && recorder == null) {
            startNextVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopRecording();
    }

    private void startNextVideo() {
        // With three clips, the first three calls count videosLeft down 3→2→1→0 and each records a
        // clip. The fourth call, made from the third clip's max-duration event, ends the series.
        if (videosLeft <= 0) {
            finished();
            return;
        }
        videosLeft--;
        File dir = new File(Environment.getExternalStorageDirectory(), "/emergency_video/");
        dir.mkdirs();
        String name = "V" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        try {
            int id = wantedCameraId();
            openCamera(id);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The camera must be unlocked before MediaRecorder can take it over in setCamera.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // The sources are set before setProfile, which sets the output format and encoders,
            // and the output file is set after it, which is the order MediaRecorder requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(id, CamcorderProfile.QUALITY_LOW));
            recorder.setOutputFile(new File(dir, name).getAbsolutePath());
            // setMaxDuration takes milliseconds, so a 10-second profile gives 10000.
            recorder.setMaxDuration(Session.PROFILE_LENGTH_OF_VIDEO * 1000);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Starts the next clip from the recorder's own callback.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecorder();
                        startNextVideo();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A failure ends the whole series without calling finished, so no upload starts and
            // the observer is not told.
            Log.e(TAG, "cannot record video", e);
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            releaseCamera();
            recordVideo = false;
        }
    }

    private void finished() {
        // recordVideo is cleared and the recorder is already gone at this point, so releaseCamera
        // goes ahead.
        recordVideo = false;
        releaseCamera();
        context.startService(new Intent(context, UploadVideoService_.class));
        if (observer != null) {
            observer.recordingFinished();
        }
    }

    /** Ends the clip being recorded (it is kept and uploaded) and the rest of the series. */
    public void stopRecording() {
        if (holder != null) {
            // Detached first, so no later surface event reaches this manager.
            holder.removeCallback(this);
        }
        if (recorder != null) {
            stopRecorder();
            // The clip in progress is kept, and finished then releases the camera and starts the
            // upload.
            videosLeft = 0;
            finished();
        }
        recordVideo = false;
    }

    private void stopRecorder() {
        if (recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded.
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any frame was written: the clip is empty
        }
        recorder.reset();
        recorder.release();
        recorder = null;
        if (camera != null) {
            try {
                // Locking takes the camera back from the recorder, so this process can use it and
                // release it.
                camera.lock();
            } catch (RuntimeException e) {
                Log.e(TAG, "lock", e);
            }
        }
    }

    public void releaseCamera() {
        if (recorder != null) {
            return;
        }
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                // unlocked or already stopped
            }
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }

    /**
     * The open camera, or (with open set) the back camera opened now; null when there is none or
     * it is busy recording.
     */
    Camera getCamera(boolean open) {
        // A camera that is recording is never handed out, which is how the flash leaves it alone.
        if (recorder != null) {
            return null;
        }
        if (camera == null && open) {
            try {
                openCamera(findCamera(Camera.CameraInfo.CAMERA_FACING_BACK));
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot open camera", e);
            }
        }
        return camera;
    }

    private void openCamera(int id) {
        // Asking again for the camera that is already open reuses it instead of reopening it.
        if (camera != null && cameraId == id) {
            return;
        }
        releaseCamera();
        camera = Camera.open(id);
        cameraId = id;
    }

    private int wantedCameraId() {
        return findCamera(Session.USE_FRONT_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // Falls back to camera 0 when no camera faces the wanted way, for example the back camera
        // on a device with only a front camera.
        return 0;
    }
}
