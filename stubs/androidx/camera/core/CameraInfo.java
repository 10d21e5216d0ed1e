/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** Camera state the app reads; the torch state is 1 when on and 0 when off. */
public interface CameraInfo {
    boolean hasFlashUnit();

    LiveData<Integer> getTorchState();

    LiveData<ZoomState> getZoomState();
}
