package com.mm.neopanicguard.neopg.video;

/**
 * Told by CameraManager when the last video of an alert has been recorded.
 */
public interface RecordingObserver {
    void recordingFinished();
}
