/*
 * Background loop that takes frames from the shared ExposureController, dispatches them to the
 * camera helper and returns them through pending for reuse.
 */
package com.talbemex.capture.camera;

class FrameConsumerThread extends Thread {
    private final ExposureController frameQueue;
    private boolean stopRequested = false;

    FrameConsumerThread() {
        this.frameQueue = ExposureController.getInstance();
    }

    void requestStop() {
        this.stopRequested = true;
        this.frameQueue.stop();
    }

    public void run() {
        CameraWrapperBase wrapper = null;
        CameraHelper helper = null;

        while(!this.stopRequested) {
            ImageData image = this.frameQueue.take();

            // The helper is looked up until a wrapper provides one; frames taken before then are
            // not returned to pending.
            if(helper == null) {
                wrapper = CameraWrapperBase.get();

                if(wrapper != null) {
                    helper = wrapper.getCameraObject();
                }
            }

            if(helper != null && image != null && !this.frameQueue.isStopped()) {
                try {
                    helper.dispatchPreviewFrame(image);
                } catch (Exception e) {
                    /* Ignore */
                }

                // Enqueued even when dispatch throws, so the buffer still comes back.
                this.frameQueue.enqueue(image);
            }
        }
    }
}
