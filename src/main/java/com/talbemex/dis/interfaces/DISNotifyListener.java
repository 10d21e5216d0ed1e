package com.talbemex.dis.interfaces;

/**
 * Told by DMSDetectorView when its camera has been opened and is available.
 */
public interface DISNotifyListener {
    void onCameraAvailable();
}
