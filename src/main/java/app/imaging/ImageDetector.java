/*
 * Routes camera frames to a subclass's decodeFrame and keeps the state that image readers share.
 * start opens a scheduler channel and, in async mode, starts a worker thread. processFrame then
 * either decodes on the calling thread or hands the frame to the worker, which holds at most one
 * waiting frame and drops the rest. frameSemaphore tells the worker that a frame is waiting, and
 * the caller's done semaphore is released after each decoded or dropped frame. While decoding,
 * subclasses use isReadyToRead, the scale helpers and formatCode; stop removes the channel and
 * ends the worker.
 */
package app.imaging;

import android.graphics.Point;
import android.os.Trace;
import android.util.Log;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.DetectionRegion;
import reader.MutableReaderResult;
import scan.scheduler.ScanChannel;
import scan.scheduler.ScanScheduler;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Base class for image readers that decode frames either on the calling thread or on a worker thread.
 */
public abstract class ImageDetector {

    /**
     * Configured symbologies; applySymbologies combines them into the mask that narrows
     * symbologyMask.
     */
    private final BaseReader.ImageSymbology[] symbologies;
    private final String readerName;
    protected final DataDictionary dictionary = new DataDictionary();
    /**
     * Fixed at construction; when true, start creates the worker thread and processFrame enqueues
     * frames instead of decoding them inline.
     */
    private final boolean asyncMode;
    protected final com.talbemex.dms.internal.payload.PayloadCache payloadCache;
    protected boolean autoCropEnabled;
    private boolean focusCheckEnabled;
    /**
     * Channel created by start and removed by stop; while it is null, isReadyToRead skips the
     * scheduler check and no drops are recorded.
     */
    protected ScanChannel session;
    protected long readTimestamp;
    /**
     * Passed to createChannel in start; setAutoFocus also updates throttling on a channel that
     * already exists.
     */
    private boolean autoFocus = true;
    protected long startTime;
    protected boolean active;
    private Thread readerThread = null;
    private ImageDetector.AsyncWorker asyncWorker = null;
    /**
     * Created with zero permits in start; each release by enqueue lets the worker take exactly one
     * frame.
     */
    private Semaphore frameSemaphore;
    private BaseReader.ImageDetectionType detectionType = BaseReader.ImageDetectionType.Default;
    protected ScanScheduler.Priority priority;
    private final ScanScheduler.ReaderType readerType;
    protected int symbologyMask;
    private BaseReader.ReaderError lastError;
    /**
     * Region that the scale helpers multiply pixel sizes by; it is read on every call, so
     * setRegion takes effect on the next frame.
     */
    protected DetectionRegion region;

    /**
     * @param id              Reader name, also used for trace sections.
     * @param symbologyMask   Entire set of symbologies supported.
     * @param options         Applicable options.
     * @param symbologies     Array of symbologies to be added to symbologyMask
     * @param asyncMode       Whether frames are decoded on a worker thread.
     */
    public ImageDetector(String id, ScanScheduler.ReaderType readerType, int symbologyMask, ReaderOptions options, ScanScheduler.Priority priority, BaseReader.ImageSymbology[] symbologies, boolean asyncMode) throws UnsatisfiedLinkError, SecurityException {

        this.readerName = id;
        this.readerType = readerType;
        this.symbologyMask = symbologyMask;
        payloadCache = new com.talbemex.dms.internal.payload.PayloadCache();
        this.priority = priority;
        this.asyncMode = asyncMode;
        this.symbologies = symbologies;

        lastError = BaseReader.ReaderError.None;
        region = new DetectionRegion(0.0F, 0.0F, 1.0F, 1.0F, 0);//default

        // Both flags are read only here, so options changed after construction do not affect this
        // reader.
        this.autoCropEnabled = ReaderOptions.isOptionSet(options, "OptionEntry7", "1");
        this.focusCheckEnabled = ReaderOptions.isOptionSet(options, "OptionEntry9", "1");
    }

    /**
     * Restricts the symbology mask to the configured symbologies.
     */
    protected void applySymbologies() {

        // Each configured symbology adds its bits to mask, and the AND keeps only the bits that
        // are both in the constructor's mask and configured; an empty symbologies array leaves
        // mask at 0 and clears symbologyMask entirely.
        int mask = 0;
        for (BaseReader.ImageSymbology symbology : symbologies) {
            mask = symbology.addSymbology(mask);
        }

        this.symbologyMask &= mask;
    }

    public void stop() {

        // session keeps its reference after removal, so isReadyToRead still consults it until
        // start replaces it.
        if (session != null)
            ScanScheduler.getInstance().removeChannel(session);

        // With asyncWorker cleared, processFrame falls back to decoding on the calling thread.
        if (asyncWorker != null) {
            asyncWorker.stop();
            asyncWorker = null;
            readerThread = null;
        }
    }

    /**
     * Runs on readerThread and decodes one frame per permit of frameSemaphore; pendingFrame is a
     * one-slot queue shared with enqueue.
     */
    private class AsyncWorker implements Runnable {
        private boolean stopRequested;
        private Semaphore doneSemaphore;
        private FrameJob pendingFrame;

        void setDoneSemaphore(Semaphore semaphore) {
            this.doneSemaphore = semaphore;
        }

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    // Blocks until enqueue releases a permit; the interrupt sent by stop wakes it
                    // instead.
                    frameSemaphore.acquire();
                    beginTrace(readerName + " async read");
                    // The worker always passes false for isBitmap, while the sync path passes the
                    // frame's own mIsBitmap.
                    decodeFrame(pendingFrame.event, pendingFrame.frame, pendingFrame.frameIndex, false);
                    endTrace();
                    // Clearing the slot only after decoding means frames that arrive while a
                    // decode runs are dropped, not queued.
                    pendingFrame = null;
                } catch (InterruptedException e) {
                    // stop() interrupts the wait; the loop then ends
                } finally {
                    // Released on every pass, whether a frame was decoded or the wait was
                    // interrupted.
                    doneSemaphore.release();
                }
            }
        }

        void enqueue(MutableReaderResult event, ImageData frame, int frameIndex) {
            // Only one frame waits at a time; a frame that arrives while another is pending or
            // being decoded is dropped.
            if (pendingFrame == null) {
                pendingFrame = new FrameJob(event, frame, frameIndex);
                frameSemaphore.release();
            } else {
                String.format("Dropping frame : %d, type = %s", frameIndex, frame.mImageFormat.toString());
                if (ImageDetector.this.session != null) {
                    // The drop is recorded on the channel, and the done semaphore is released at
                    // once because no decode will follow for this frame.
                    ImageDetector.this.session.recordDropAndTick(readTimestamp, true);
                }
                doneSemaphore.release();
            }
        }

        void stop() {
            // The flag is set before the interrupt so that the loop exits after the interrupted
            // acquire instead of waiting again.
            stopRequested = true;
            readerThread.interrupt();
            try {
                // Waits at most one second for the worker; if it takes longer, stop returns
                // anyway.
                readerThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private void endTrace() {
        Trace.endSection();
    }

    /**
     * Holds the three decodeFrame arguments for a frame waiting for the worker.
     */
    private static class FrameJob {
        final MutableReaderResult event;
        final ImageData frame;
        final int frameIndex;

        FrameJob(MutableReaderResult event, ImageData frame, int frameIndex) {
            this.event = event;
            this.frame = frame;
            this.frameIndex = frameIndex;
        }
    }

    public void deactivate() {
        active = false;
    }

    /**
     * For example, a width of 640 with a region width of 0.5 gives Math.round(320.0) = 320.
     */
    protected int scaleWidth(int width) {
        return Math.round(width * this.region.getWidth());
    }

    public void processFrame(MutableReaderResult event, ImageData imageData, int frameIndex) {
        // Async decoding needs the worker that start creates; before start or after stop, frames
        // are decoded inline even in async mode.
        if (asyncMode && asyncWorker != null) {
            asyncWorker.enqueue(event, imageData, frameIndex);
        } else {
            beginTrace(readerName + " sync read");
            decodeFrame(event, imageData, frameIndex, imageData.mIsBitmap);

            endTrace();
        }
    }

    /**
     * Implemented by subclasses; it runs on the caller's thread or on the worker thread, depending
     * on processFrame.
     */
    protected abstract void decodeFrame(MutableReaderResult event, ImageData frame, int frameIndex, boolean isBitmap);

    /**
     * For example, a width of 1280 with a region left of 0.25 gives 320.
     */
    protected int scaleLeft(int width) {
        return Math.round(width * this.region.getLeft());
    }

    protected int scaleTop(int height) {
        return Math.round(height * this.region.getTop());
    }

    protected int scaleHeight(int height) {
        return Math.round(height * this.region.getHeight());
    }

    /**
     * Returns true at the first point inside x in [0, width) and y in [0, height); an empty list
     * gives false, and (640, 10) with width 640 is outside.
     */
    protected boolean anyPointInBounds(int width, int height, List<Point> location) {
        boolean result = false;
        for (Point point : location) {
            if (point.x >= 0 && point.x < width) {
                if (point.y >= 0 && point.y < height) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The channel decides first, and the focus check runs only if the channel allowed the read and
     * focus checking is on. If no camera is found, focus is not checked. A refusal is recorded as
     * a drop, with notFocusing false only when the camera was focusing.
     */
    protected boolean isReadyToRead() {
        boolean notFocusing = true;
        boolean readyToRead = true;
        if (session != null) {
            readyToRead = session.shouldRun();
        }
        if (readyToRead && focusCheckEnabled) {
            final CameraWrapperBase camera = CameraWrapperBase.get();
            if (camera != null) {
                notFocusing = !camera.isFocusing();
                readyToRead = notFocusing;
            }
        }
        if (!readyToRead && session != null) {
            session.recordDrop(readTimestamp, notFocusing);
        }
        return readyToRead;
    }

    /**
     * @param frameType capture format of the frame
     * @return the image type for the reader API
     * @throws InvalidParameterException
     */
    protected int formatCode(HelperCaptureFormat frameType) throws InvalidParameterException {
        // Maps four capture formats to reader API codes; any other format is logged and rejected
        // with InvalidParameterException.
        int imageType;

        switch (frameType) {
            case YUV420:
                imageType = 1;
                break;
            case YUV420P:
                imageType = 5;
                break;
            case ARGB8888:
                imageType = 4;
                break;
            case SENSOR_RAW:
                imageType = 6;
                break;
            default:
                Log.e("BaseNativeReader", "Invalid parameter (imageType) passed to readMark");
                throw new InvalidParameterException("Invalid parameter (imageType) passed to readMark");
        }

        return imageType;
    }

    private void beginTrace(String readerName) {
        Trace.beginSection(readerName);
    }

    /**
     * Each call creates a new channel with the current autoFocus and priority and, in async mode,
     * a new semaphore and worker thread.
     */
    public void start(long readTimestamp) throws ReaderException {
        this.readTimestamp = readTimestamp;
        session = ScanScheduler.getInstance().createChannel(this.readerName, this.readerType, this.autoFocus, this.priority);

        if (asyncMode) {
            this.frameSemaphore = new Semaphore(0);
            asyncWorker = new AsyncWorker();
            readerThread = new Thread(asyncWorker);
            readerThread.start();
        }
    }

    /**
     * Clears only the payload cache; the channel and the worker are ended by stop.
     */
    public void close() {
        payloadCache.clear();
    }

    public void setAutoFocus(boolean autofocus) {
        this.autoFocus = autofocus;
        if (this.session != null) {
            this.session.setThrottled(autofocus);
        }
    }

    public void setDetectionType(BaseReader.ImageDetectionType detectionType) {
        this.detectionType = detectionType;
    }

    /**
     * Ignored while no worker exists, so in async mode call it after start.
     */
    public void setDoneSemaphore(Semaphore semaphore) {
        if (asyncWorker != null) {
            asyncWorker.setDoneSemaphore(semaphore);
        }
    }

    public void setRegion(DetectionRegion region) {
        this.region = region;
    }
}
