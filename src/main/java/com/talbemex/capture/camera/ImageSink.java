/*
 * Base for Camera2 frame consumers, counting the frames in flight against a limit.
 */
package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

abstract class ImageSink {
    private final int maxInFlight;
    private int inFlight;

    ImageSink(int maxInFlight) {
        this.maxInFlight = maxInFlight;
        this.inFlight = 0;
    }

    abstract boolean shouldSample();
    abstract void onFrame(Image image, HelperCaptureFormat format, CaptureResult result);

    void acquire() {
        this.inFlight++;
    }
    /**
     * Leaves one slot spare: with maxInFlight 3 it allows acquiring only at counts 0 and 1.
     */
    boolean canAcquire() {
        return this.inFlight < this.maxInFlight - 1;
    }
    void release() {
        this.inFlight--;
    }
}
