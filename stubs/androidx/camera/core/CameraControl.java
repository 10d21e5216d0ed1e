/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

/** Camera settings the app changes: torch, zoom and the focus point. */
public interface CameraControl {
    void enableTorch(boolean torch);

    void setZoomRatio(float ratio);

    void startFocusAndMetering(FocusMeteringAction action);
}
