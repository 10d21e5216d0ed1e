/*
 * Camera1 preview callback that hands each frame to the shared ExposureController. Displaced or
 * consumed byte buffers go back to the camera for reuse.
 */
package com.talbemex.capture.camera;

import android.hardware.Camera;

class PreviewFrameCallback implements Camera.PreviewCallback {
    private final ExposureController frameQueue;
    /**
     * Static and replaced by every new instance. setPreviewSize must run before the first frame,
     * since onPreviewFrame reads its size.
     */
    private static PreviewSizeHolder sharedSize;

    PreviewFrameCallback() {
        sharedSize = new PreviewSizeHolder();
        this.frameQueue = ExposureController.getInstance();
    }

    void setPreviewSize(int format, Camera.Size size) {
        sharedSize.size = size;
        sharedSize.format = format;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // The row stride is taken to equal the width.
        ImageData bufferToRelease = this.frameQueue.replaceNext(
            new ImageData(data, sharedSize.size.width, sharedSize.size.height,
                    sharedSize.size.width, HelperCaptureFormat.YUV420, false));
        if(bufferToRelease != null) {
            camera.addCallbackBuffer((byte[]) bufferToRelease.mImageData);
        }

        bufferToRelease = this.frameQueue.pending.poll();
        while(bufferToRelease != null) {
            camera.addCallbackBuffer((byte[]) bufferToRelease.mImageData);
            bufferToRelease = this.frameQueue.pending.poll();
        }
    }

    private class PreviewSizeHolder {
        private int format;
        Camera.Size size;

        private PreviewSizeHolder() {
        }
    }
}
