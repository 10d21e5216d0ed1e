package com.talbemex.capture.camera;

import android.graphics.Point;

/**
 * Lets the app configure the camera in place of the SDK's recommended parameters and resolution.
 */
public interface CameraConfigurationListener {
    /**
     * @param cameraId camera id the value is for
     * @param value the default: Camera.Parameters on Camera1, a settings string on Camera2
     * @return the value to use, of the same type
     */
    Object onConfigureCamera(int cameraId, Object value);

    Point onConfigureResolution(int cameraId);
}
