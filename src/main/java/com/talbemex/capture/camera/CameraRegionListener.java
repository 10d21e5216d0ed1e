package com.talbemex.capture.camera;

/**
 * Told when the visible region of the preview has changed; CameraHelper.getRectForVisibleSurface
 * gives the new one.
 */
public interface CameraRegionListener {
    void onVisibleRegionChanged();
}
