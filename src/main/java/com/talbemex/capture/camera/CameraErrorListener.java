package com.talbemex.capture.camera;

/**
 * Receives the camera errors that CameraHelper dispatches; without one, CameraHelper shows the
 * error in AlertDialogActivity.
 */
public interface CameraErrorListener {
    void onError(CameraHelper.CameraError error);
}
