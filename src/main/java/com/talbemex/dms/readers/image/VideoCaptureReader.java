package com.talbemex.dms.readers.image;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.DetectorSession;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import app.imaging.CameraUtils;
import app.imaging.FrameBufferPool;
import app.imaging.ImageDetector;
import reader.MutableReaderResult;

import session.ReadinessManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class VideoCaptureReader extends BaseCaptureReader {

    final List<ImageDetector> detectors = new ArrayList<>();
    private final BaseReader.ImageDetectionType detectionType;


    public static class Builder {
        private int symbologies;
        private BaseReader.ImageDetectionType detectionType = BaseReader.ImageDetectionType.Default;
        private boolean performanceScheduling = true;
        private SdkSession sdkSession;
        private ResultListener resultListener;
        private ReaderOptions readerOptions;
        private CameraHelper cameraHelper;

        protected Builder() {
        }

        public Builder setSymbologies (int symbologies) {
            this.symbologies = symbologies;
            return this;
        }

        /**
         * Specify the detection type for the reader. Defaults to BaseReader.ImageDetectionType.Default if not specified
         *
         * @param detectionType DetectionStrategy to use for detection.
         * @param allowPerformanceScheduling Set to true to allow performance scheduling
         * @return this builder object for use in chaining calls
         */
        public Builder setDetectionStrategy(BaseReader.ImageDetectionType detectionType, boolean allowPerformanceScheduling) {
            this.detectionType = detectionType;
            this.performanceScheduling = allowPerformanceScheduling;
            return this;
        }

        public Builder setSdkSession(SdkSession sdkSession) {
            this.sdkSession = sdkSession;
            return this;
        }

        public Builder setResultListener (ResultListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        public Builder setReaderOptions(ReaderOptions readerOptions) {
            this.readerOptions = readerOptions;
            return this;
        }

        /**
         * Specify an optional CameraHelper to feed data to the reader automatically.
         * @param cameraHelper CameraHelper instance to use for providing image frames.
         * @return this builder object for use in chaining calls
         */
        public Builder setCameraHelper(CameraHelper cameraHelper) {
            this.cameraHelper = cameraHelper;
            return this;
        }

        public VideoCaptureReader build() throws ReaderException {

            if (sdkSession == null) {
                sdkSession = SdkSession.Builder().build();
            }

            SdkSessionView provider = new SdkSessionView(sdkSession);

            if (!provider.isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            if (resultListener == null) {
                throw new ReaderException(R.string.error_dms_reader_missing_listener);
            }

            readerOptions = provider.getResolver().resolve(readerOptions);
            return new VideoCaptureReader(symbologies, detectionType, performanceScheduling, readerOptions, resultListener, cameraHelper);
        }

    }

    /**
     * Static factory method for building a VideoCaptureReader.
     * <p/>
     * Example:
     * <p/>
     * <pre class="prettyprint">
     * VideoCaptureReader reader = VideoCaptureReader.Builder()
     *      .setSdkSession(sdkSession)
     *      .setResultListener(resultListener)
     *      .setCameraHelper(mDlCameraHelper)
     *      .build();
     * </pre>
     *
     * @return a reader builder
     */
    public static Builder Builder() {
        return new Builder();
    }

    private CameraHelper cameraHelper = null;
    private DetectorSession detectorSession;
    private FrameBufferPool bufferPool = new FrameBufferPool();
    private Semaphore frameSemaphore;
    private int frameCount;
    private boolean frameStorage;

    private void teardown(boolean releaseResources) {
        mActionLock.lock();
        try {
            if (releaseResources) {
                releaseCamera();
            }
            releaseDetectors();
            if (detectorSession != null) {
                detectorSession.stop();
            }
            bufferPool.clear();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Attach a CameraHelper instance to the reader to automatically feed frames to an underlying detector. This method is meant to be used
     * in situations where the authorized CameraHelper is not know at the time of reader construction. In
     * general {@link Builder#setCameraHelper(CameraHelper)} should be
     * used over this method
     * @param cameraHelper A CameraHelper instance that is configured to generate frames to be fed to a detector
     */
    public void attachCamera(CameraHelper cameraHelper) {
        if (this.cameraHelper != null) {
            releaseCamera();
        }
        this.cameraHelper = cameraHelper;
        cameraHelper.setDataListener(new CameraDataListener() {
            @Override
            public void onPreviewFrame(ImageData imageData) {
                try {
                    processImageFrame(imageData);
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void clearCache() {
        super.clearCache();
        for (ImageDetector detector : detectors) {
            detector.close();
        }
    }

    @Override
    protected void createDetectors() throws ReaderException {
        super.createDetectors();

        if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        } else if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        } else if (!BaseReader.ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
            // The Talbemex symbology is required unless OptionEntry4 is set
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        if (ReaderTalbemex.supportsMask(mSymbologyMask)) {
            try {
                ReaderTalbemex talbemexDetector = new ReaderTalbemex(this.mSymbologyMask,  this.mOptions,  true);
                detectors.add(talbemexDetector);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                String msg = e.getMessage();
                if (msg == null) {
                    Context context = SdkInitProvider.getAppContext();
                    msg = context.getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }
                Log.e("VideoCaptureReader", msg, e);
                throw new ReaderException(msg);
            }
        }

        if (ReaderBarcode.supportsMask(mSymbologyMask)) {
            try {
                ReaderBarcode barcodeDetector = new ReaderBarcode(this.mSymbologyMask, this.mOptions, true);
                detectors.add(barcodeDetector);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException e) {
                String msg = e.getMessage();
                if (msg == null) {
                    Context context = SdkInitProvider.getAppContext();
                    msg = context.getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }
                Log.e("VideoCaptureReader", msg, e);
                throw new ReaderException(msg);
            }
        }

        DetectorSession.getInstance().start(0);

        frameSemaphore = new Semaphore(0);

        for (ImageDetector detector : detectors) {

            detector.setDoneSemaphore(frameSemaphore);
            detector.setAutoFocus(mAllowScheduling);
            detector.setDetectionType(detectionType);
        }
    }

    @Override
    protected void initialize() throws ReaderException {
        super.initialize();
        mActionLock.lock();
        try {
            teardown(false);

            detectorSession = DetectorSession.getInstance();

            frameCount = 0;
            frameStorage = ReaderOptions.isOptionSet(mOptions, "EnableImageFrameStorage", "0");

            boolean readinessAvailable = ReadinessManager.getInstance().hasReadinessListener();
            mOptions.setValue("InternalOption1", (readinessAvailable ? 1 : 0));

            createDetectors();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * In general clients should not invoke this method directly, as it is called automatically if a {@link CameraHelper} instance is
     * passed to {@link Builder#setCameraHelper(CameraHelper)} or
     * {@link VideoCaptureReader#attachCamera(CameraHelper)}
     * <p>
     * Clients may elect to handle image frame generation and feeding manually in certain contexts (for example a video stream) and
     * not use the camera implementation. In this case this method can be invoked directly instead of having a CameraHelper
     * drive the reader.
     *
     * @param frame            ImageData object to use as input to the underlying detectors
     * @throws ReaderException An exception will be thrown if a buffer for the image frame could not be allocated
     */
    public void processImageFrame(ImageData frame) throws ReaderException {

        mActionLock.lock();
        try {
            MutableReaderResult result = new MutableReaderResult();
            detectorSession.beginFrame(frameCount);

            FrameBufferPool.PooledBuffer targetBuffer = null;
            if (frame.isRepackageRequired()) {
                int srcFrameSize = frame.getImageBufferSize();
                targetBuffer = bufferPool.acquire(srcFrameSize);
                if (targetBuffer == null) {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }
                frame = targetBuffer.wrapFrame(frame);
            }

            if (frame == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }

            result.setFrameNumber(++frameCount);

            for (ImageDetector detector : detectors) {
                detector.deactivate();
                detector.processFrame(result, frame, frameCount);
            }

            try {
                frameSemaphore.acquire(detectors.size());
            } catch (InterruptedException e) {
                Log.e("VideoCaptureReader", "NRR: Await interrupted", e);
            }

            // Add the frame to the result if anything was found in it
            if (result.getPayloads() != null && !frameStorage && frame.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
                result.createImageFrame(frameCount, frame);
            }

            if (targetBuffer != null) {
                bufferPool.release(targetBuffer);
            }

            Point size = new Point(frame.mWidth, frame.mHeight);
            result.setImageSize(size);

            notifyOfReadResults(result, BaseReader.ResultType.Image);

        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        mActionLock.lock();

        try {
            teardown(true);

            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * In general clients should not invoke this method directly, as it is called automatically when a {@link CameraHelper} instance
     * passed to {@link Builder#setCameraHelper(CameraHelper)} or
     * {@link VideoCaptureReader#attachCamera(CameraHelper)} is no longer
     * in active use.
     * <p>
     * It may be useful to invoke this method during the onPause() method of an Activity that is using {@link VideoCaptureReader}
     * to free up camera resources for other consumption. Note this will only release CameraHelper resources. To release underlying
     * detector resources use {@link VideoCaptureReader#release()} instead.
     */
    public void releaseCamera() {
        if (cameraHelper != null) {
            cameraHelper.setDataListener(null);
        }
        cameraHelper = null;
    }

    @Override
    protected void releaseDetectors() {
        for (ImageDetector detector : detectors) {
            detector.stop();
        }
        detectors.clear();
    }

    /**
     * In general clients should not invoke this method directly, instead use {@link Builder#setDetectionStrategy(BaseReader.ImageDetectionType, boolean)}
     * to set performance scheduling on the detector. This method is provided for advanced use cases, such as where the {@link VideoCaptureReader}
     * is used to handle image frame processing directly, instead of using an associated {@link CameraHelper}
     *
     * Set if the reader should use performance scheduling. The setting is passed on to all detectors.
     *
     * @param doSchedule  True to enable performance scheduling.
     * @see ReadinessManager
     */ 
    @Override
    public void setAllowPerformanceScheduling(boolean doSchedule) {
        super.setAllowPerformanceScheduling(doSchedule);
        for (ImageDetector detector : detectors) {
            detector.setAutoFocus(doSchedule);
        }
    }

    @Deprecated
    public BaseReader.ReaderError setImageDetectionRegion(RectF region) {
        try {
            DetectionRegion detectionRegion = new DetectionRegion(region, CameraUtils.getOrientation()); // throws IllegalArgumentException
            setImageDetectionRegion(detectionRegion);
            return BaseReader.ReaderError.None;
        } catch (IllegalArgumentException e) {
            return BaseReader.ReaderError.Error_Invalid_Image_Region;
        }
    }

    public void setImageDetectionRegion(DetectionRegion region) {
        for (ImageDetector detector : detectors) {
            detector.setRegion(region);
        }
    }

    private VideoCaptureReader(int symbologies, BaseReader.ImageDetectionType detectionType,
                               boolean performanceScheduling, ReaderOptions options, ResultListener listener, CameraHelper cameraHelper) throws ReaderException {
        super(symbologies, listener, options);
        this.detectionType = detectionType;
        setAllowPerformanceScheduling(performanceScheduling);
        if (cameraHelper != null) {
            attachCamera(cameraHelper);
        }
        initialize();
    }
}
