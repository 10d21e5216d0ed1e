package com.talbemex.capture.camera;

/**
 * Receives the camera preview frames that CameraHelper dispatches.
 */
public interface CameraDataListener {
    void onPreviewFrame(ImageData imageData);
}
