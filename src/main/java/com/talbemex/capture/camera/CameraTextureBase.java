/*
 * A preview view that, on the Camera2 path, opens the preview through Camera2Wrapper and feeds
 * frames along two routes; otherwise, or when the preview cannot open, it falls back to the
 * superclass. Every frame is posted to a background handler thread and dispatched straight to the
 * CameraHelper. Every third SENSOR_RAW frame is copied into pooled planes and placed in the shared
 * ExposureController. FrameConsumerThread takes and dispatches it there and returns it through the
 * pending queue for reuse. startCamera and stopCamera stop the consumer and reset the queue before
 * opening or releasing the preview.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;

class CameraTextureBase extends CameraPreviewView {
    private static final String THREAD_NAME = "com.talbemex.capture.camera.e";

    /**
     * Takes frames from the shared queue; a new thread replaces it after each successful Camera2
     * start.
     */
    private FrameConsumerThread consumer = null;
    private HandlerThread thread;
    private ExposureController frameQueue = null;
    /**
     * Pool of raw plane buffers, created on the first SENSOR_RAW frame.
     */
    private ImagePlanePool planePool = null;

    /**
     * Runs both sinks' work on the background thread; it is null when no preview is open, which
     * makes PreviewFrameThrottle drop frames.
     */
    Handler frameHandler;
    Camera2Wrapper wrapper;

    public CameraTextureBase(Context context) {
        super(context);
        setupIfSupported();
    }

    public CameraTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupIfSupported();
    }


    /**
     * requestStop also wakes a consumer blocked in take. The wait lasts at most 500 ms, and the
     * thread is forgotten even if it has not finished.
     */
    private void stopConsumer() {
        if(this.consumer != null) {
            this.consumer.requestStop();

            try {
                this.consumer.join(500);
            } catch (InterruptedException e) {
                /* Ignore */
            } finally {
                this.consumer = null;
            }
        }
    }

    private void setupIfSupported() {
        //Skip setup in the layout editor
        if(!(this.isInEditMode())) {
            // Only the Camera2 path on supported hardware takes over here; otherwise the
            // superclass flags stay untouched.
            boolean useCamera2 = CameraWrapperBase.isUsingCamera2();
            if(useCamera2 && isCameraSupported()) {
                //Set the listener on the CameraPreviewView
                this.setSurfaceTextureListener(this);

                //Shared frame queue
                this.frameQueue = ExposureController.getInstance();

                //Start the consumer thread
                this.startConsumer();

                //Flag the surface as ready
                this.surfaceReady = true;

                // Routes startCamera and stopCamera to the Camera2 branches below instead of the
                // superclass.
                this.useCamera2 = true;
            }
        }
    }

    private void startConsumer() {
        this.consumer = new FrameConsumerThread();
        this.consumer.start();
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();

        // Setup is retried here because it may have been skipped at construction.
        if(!this.surfaceReady) {
            this.setupIfSupported();
        }
    }

    @Override
    public boolean isCameraRunning() {
        return this.cameraRunning;
    }

    /**
     * cameraStarted makes repeated calls start the camera once; stopCameraOnce
     * clears it.
     */
    void startCameraOnce() {
        if(this.cameraStarted) {
            return;
        }

        this.startCamera();
        this.cameraStarted = true;
    }

    void stopCameraOnce() {
        if(!this.cameraStarted) {
            return;
        }

        this.stopCamera();
        this.cameraStarted = false;
    }

    void releaseTexture() {
        if(this.surfaceTexture != null) {
            this.surfaceTexture.release();
        }
    }

    boolean openPreview() {
        this.wrapper = Camera2Wrapper.get();

        if(this.wrapper != null) {
            this.wrapper.addCameraListener(this.cameraListener);

            // The handler thread is created once and kept across restarts until releasePreview
            // quits it.
            if(this.thread == null) {
                this.thread = new HandlerThread(THREAD_NAME);
                this.thread.start();
                this.frameHandler = new Handler(this.thread.getLooper());
            }

            this.wrapper.setSurfaceTexture(this.surfaceTexture);
            final CameraHelper helper = this.wrapper.getCameraObject();

            // Both sinks use the wrapper's image buffer count as their in-flight limit.
            ImageSink previewSink = new PreviewFrameThrottle(this, this.wrapper.getImageBufferCount(), helper);
            ImageSink captureSink = new ImageSink(this.wrapper.getImageBufferCount()) {
                int count = 0;

                void onFrame(final Image image, final HelperCaptureFormat format, final CaptureResult result) {
                    final Handler handler = frameHandler;
                    if(image != null && handler == null) {
                        // With no preview open the frame is closed, as in PreviewFrameThrottle.
                        image.close();
                    } else if(image != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    acquire();

                                    // Frames the consumer has finished with go back to the pool
                                    // before new planes are taken.
                                    ImageData data = frameQueue.pending.poll();
                                    while (data != null) {
                                        recycleBuffer(data);
                                        data = frameQueue.pending.poll();
                                    }

                                    Image.Plane[] inputPlanes = image.getPlanes();
                                    int rowStride = inputPlanes[0].getRowStride();
                                    int width = image.getWidth();
                                    int height = image.getHeight();
                                    // Plane 0's capacity sizes the pool's buffers the first time
                                    // getPlanes runs.
                                    int planeCapacity = inputPlanes[0].getBuffer().capacity();

                                    ImagePlane[] outputPlanes = getPlanes(format, planeCapacity);

                                    // Only SENSOR_RAW frames are copied, and an empty pool slot
                                    // gets a fresh ImagePlane built from the input plane.
                                    if(format == HelperCaptureFormat.SENSOR_RAW && outputPlanes != null) {
                                        for(int i = 0; i < inputPlanes.length; i++) {
                                            ImagePlane target = outputPlanes[i];

                                            if(target != null) {
                                                target.copy(inputPlanes[i]);
                                            } else {
                                                outputPlanes[i] = new ImagePlane(inputPlanes[i]);
                                            }
                                        }
                                    }

                                    // The Image is closed once its data is copied. For other
                                    // formats outputPlanes is null, so the frame ends here.
                                    image.close();
                                    release();

                                    if(outputPlanes != null) {
                                        ImageData rawData = new ImageData(outputPlanes, width, height, rowStride,
                                                HelperCaptureFormat.SENSOR_RAW, false);
                                        rawData.mCaptureMeta = result;
                                        onImageData(rawData);
                                    }
                                } catch(IllegalStateException e) {
                                    return;
                                }
                            }
                        });
                    }
                }

                public boolean shouldSample() {
                    // True on calls 0, 3, 6 and so on, so one frame in three is copied.
                    return (this.count++) % 3 == 0;
                }
            };

            wrapper.setImageSinks(previewSink, captureSink);
            // A false result makes startCamera fall back to the superclass.
            return (this.cameraRunning = wrapper.startPreview());
        }

        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        this.previewStarted = false;

        // A fresh surface is cleared when no camera is drawing on it.
        if(!this.cameraRunning) {
            this.clearSurface();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean ret = super.onSurfaceTextureDestroyed(surface);
        this.cameraRunning = false;

        return ret;
    }

    void releasePreview() {
        if(this.wrapper != null) {
            this.wrapper.stopPreview();
            this.wrapper.removeCameraListener(this.cameraListener);
        }

        final Handler handler = this.frameHandler;
        if(handler != null) {
            // Frame tasks still queued would put stale frames into the queue stopCamera resets.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(this);
                    } catch(Exception e) {
                        return;
                    }
                }
            });

            // Once frameHandler is cleared, later frames are closed by PreviewFrameThrottle instead of
            // being posted.
            this.frameHandler = null;
        }

        if(this.thread != null) {
            // quitSafely lets messages already due run before the looper stops.
            this.thread.quitSafely();
            this.thread = null;
        }

        this.cameraRunning = false;
    }

    /**
     * Stops any running consumer and resets the queue so no stale frame survives, then opens the
     * preview. A new consumer starts only when the preview opened; otherwise the superclass path
     * is tried.
     */
    public synchronized boolean startCamera() {
        if(this.useCamera2) {
            if(this.consumer != null) {
                this.stopConsumer();
            }

            this.frameQueue.reset();

            if(!this.openPreview()) {
                return super.startCamera();
            } else {
                this.startConsumer();
                return true;
            }
        } else {
            return super.startCamera();
        }
    }

    public synchronized void stopCamera() {
        if(useCamera2) {
                this.stopConsumer();
                this.frameQueue.reset();
                this.releasePreview();
        } else {
            super.stopCamera();
        }
    }

    private void recycleBuffer(ImageData data) {
        if(this.planePool != null) {
            this.planePool.release((ImagePlane[]) data.mImageData);
        }
    }

    private synchronized void dispatchFrame(CameraHelper helper, ImageData data) {
        if(helper != null) {
            helper.dispatchPreviewFrame(data);
        }
    }

    /**
     * Makes the new frame the one the consumer takes next. A previous frame that was never taken,
     * and any frames the consumer has finished, go back to the pool.
     */
    private synchronized void onImageData(ImageData data) {
        ImageData bufferToRelease = this.frameQueue.replaceNext(data);
        if(bufferToRelease != null) {
            this.recycleBuffer(bufferToRelease);
        }

        bufferToRelease = this.frameQueue.pending.poll();
        while(bufferToRelease != null) {
            this.recycleBuffer(bufferToRelease);
            bufferToRelease = this.frameQueue.pending.poll();
        }
    }

    /**
     * Returns pooled planes only for SENSOR_RAW, otherwise null; the pool keeps the capacity of
     * the first frame it saw.
     */
    private ImagePlane[] getPlanes(HelperCaptureFormat format, int planeCapacity) {
        ImagePlane[] ret = null;

        if(format == HelperCaptureFormat.SENSOR_RAW) {
            if (this.planePool == null) {
                this.planePool = new ImagePlanePool(planeCapacity);
            }

            ret = this.planePool.acquire();
        }

        return ret;
    }

    /**
     * Sink that samples every frame, posting each one to the handler thread and dispatching it to
     * the CameraHelper without going through ExposureController.
     */
    private class PreviewFrameThrottle extends ImageSink {
        final CameraTextureBase owner;
        final CameraHelper helper;

        PreviewFrameThrottle(CameraTextureBase owner, int maxInFlight, CameraHelper helper) {
            super(maxInFlight);
            this.owner = owner;
            this.helper = helper;
        }

        void onFrame(final Image image, final HelperCaptureFormat format, final CaptureResult result) {
            if(image != null) {
                // A frame that cannot be handled is closed at once rather than held.
                final Handler handler = this.owner.frameHandler;
                if(handler == null || !this.owner.wrapper.isCameraReady()) {
                    image.close();
                } else {
                    handler.post(new FrameDispatchTask(this, image));
                }
            }
        }

        public boolean shouldSample() {
            return true;
        }

        private class FrameDispatchTask implements Runnable {
            final PreviewFrameThrottle throttle;
            final Image image;

            FrameDispatchTask(PreviewFrameThrottle throttle, Image image) {
                this.throttle = throttle;
                this.image = image;
            }

            @Override
            public void run() {
                // The Image is closed only after dispatchPreviewFrame returns, so it stays open
                // for the whole dispatch.
                try {
                    throttle.acquire();
                    ImageData data = ImageData.attachToImage(image);
                    owner.dispatchFrame(throttle.helper, data);
                    image.close();
                    throttle.release();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
