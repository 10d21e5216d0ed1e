/*
 * Names the pixel layouts that an ImageData buffer can carry.
 */
package com.talbemex.capture.camera;

/**
 * Formats used for image capture
 */
public enum HelperCaptureFormat {
    YUV420,
    ARGB8888,
    YUV420P,
    @Deprecated
    SENSOR_RAW
}
