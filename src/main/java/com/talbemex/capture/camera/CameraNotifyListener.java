package com.talbemex.capture.camera;

/**
 * Told when the camera has been opened and is available.
 */
public interface CameraNotifyListener {
    void onCameraAvailable();
}
