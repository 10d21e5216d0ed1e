/*
 * Wraps a native watermark detector as an image reader. The constructor turns reader options into
 * fields, loads the native library, calls nativeInit with the plastic setting, and then calls
 * start. start builds a settings string of CRLF-separated key="value" lines and stores the
 * returned native handle in startTime; stop releases it, and setRegion passes the detection region
 * to that handle. decodeFrame filters frames through checkFormatChange, then calls one of three
 * native reads chosen by pixel format: raw sensor data with color correction, packed, or
 * three-plane. reportResults turns each native result into a payload with a metadata dictionary
 * that includes a rotated square read region.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;
import android.util.Rational;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;
import com.talbemex.dms.readers.image.DetectionRegion;

import loader.Logging;
import reader.MutableReaderResult;
import scan.scheduler.ReadTiming;
import scan.scheduler.ScanScheduler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A ImageReader subclass adapted for use as the reader for watermarks.
 *
 * @see com.talbemex.dms.readers.BaseReader
 * @see com.talbemex.dms.readers.Manager
 */
public class ReaderTalbemex extends app.imaging.ImageDetector {

    /**
     * The only symbology this reader handles; it is passed to the superclass constructor and
     * scanned by supportsMask.
     */
    static final private BaseReader.ImageSymbology[] SYMBOLOGIES = new BaseReader.ImageSymbology[]{
            BaseReader.ImageSymbology.Image_Talbemex
    };

    // Unit offsets of the block corners, added in clockwise order
    final static private List<Point> CORNER_OFFSETS = Arrays.asList(
            new Point(-1, -1),
            new Point(+1, -1),
            new Point(+1, +1),
            new Point(-1, +1)
    );

    /**
     * The ordinal is sent to nativeInitialize as the level, so Off=0, Medium=1, High=2; reordering
     * the constants changes the values the native side receives.
     */
    private enum SensitivityLevel {Off, Medium, High}

    /**
     * Stays Medium when OptionEntry8 is absent, and the constructor forces it to Off when
     * distanceReadDisabled is set.
     */
    private SensitivityLevel level = SensitivityLevel.Medium;
    /**
     * These three are filled only when the options are a ReaderOptionsExtended; otherwise they
     * stay null, and String.format writes the user and password into the settings string as the
     * text "null".
     */
    private byte[] keyBytes;
    private String keyUser;
    private String keyPass;

    /**
     * Defaults to true, is replaced only when OptionEntry12 is present, and is forced to false by
     * distanceReadDisabled.
     */
    private boolean distanceReadEnabled = true;
    /**
     * Read from OptionEntry11. It is also sent as the "sparkles" setting, and when it is true it
     * turns the level Off and distance read off.
     */
    private final boolean distanceReadDisabled;
    private final int sparklesScale;
    private final int sparklesOverlap;
    private boolean sparklesDualScale;
    private final boolean randomBlocks;
    private final boolean plasticsEnabled;
    private final boolean enable862;
    /**
     * Lazily computed on the first decoded frame; updateImageRegion sets it back to null so the
     * next frame recomputes it for the new region.
     */
    Point scanCenter = null;

    /**
     * Size of the most recent frame, which reportResults uses to decide whether a read region is
     * attached.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Buffers allocated on first use and refilled for every later raw frame that carries capture
     * metadata.
     */
    private float[] colorTransform = null;
    private Rational[] transformRationals = null;
    private float[] colorGains = null;
    /**
     * Set to true at the first SENSOR_RAW frame and never cleared in this class, so no later
     * non-raw frame reaches a native read.
     */
    private boolean rawCapture = false;
    /**
     * Format of the previous frame, updated on every checkFormatChange call.
     */
    private HelperCaptureFormat lastFormat = HelperCaptureFormat.YUV420;
    /**
     * From InternalOption1; when false, results whose path starts with "ed2." are dropped.
     */
    private boolean allowEd2;

    /**
     * Constructor.
     *
     * @throws ReaderException Thrown when a reader implementation encounters an error.
     */
    public ReaderTalbemex(int instanceID, final ReaderOptions options, boolean notifyForScanner) throws UnsatisfiedLinkError, SecurityException, ReaderException {

        super("ImageTalbemex", ScanScheduler.ReaderType.Talbemex, instanceID, options, ScanScheduler.Priority.Medium, SYMBOLOGIES, notifyForScanner);
        applySymbologies();

        // A null value keeps the default Medium level.
        final String sensitivity = options.getValue("OptionEntry8");
        if (null != sensitivity) {
            switch (sensitivity) {
                case "OptionValue1":
                    level = SensitivityLevel.Off;
                    break;
                case "OptionValue2":
                    level = SensitivityLevel.Medium;
                    break;
                case "OptionValue3":
                    level = SensitivityLevel.High;
                    break;
                default:
                    // Any value other than the three listed makes construction fail.
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
            }
        }

        this.allowEd2 = ReaderOptions.isOptionSet(options, "InternalOption1", "1");

        if (options instanceof ReaderOptionsExtended) {
            keyBytes = ((ReaderOptionsExtended) options).getValueBytes("OptionEntryKB");
            keyUser = options.getValue("OptionEntryUN");
            keyPass = options.getValue("OptionEntryPS");
        }

        // Only an explicit OptionEntry12 overrides the default, so an absent entry leaves distance
        // read enabled.
        if (ReaderOptions.isOptionPresent(options, "OptionEntry12")) {
            distanceReadEnabled = ReaderOptions.isOptionSet(options, "OptionEntry12", "1");
        }

        distanceReadDisabled = ReaderOptions.isOptionSet(options, "OptionEntry11", "1");

        sparklesScale = ReaderOptions.getIntegerValue(options, "OptionEntry16", 2);
        sparklesOverlap = ReaderOptions.getIntegerValue(options, "OptionEntry17", 2);
        sparklesDualScale = ReaderOptions.isOptionSet(options, "OptionEntry18", "1");
        // Inverted test: enabled unless isOptionSet reports OptionEntry19 as "0".
        randomBlocks = !ReaderOptions.isOptionSet(options, "OptionEntry19", "0");
        // Kept only as a local, because its sole use is the nativeInit call below.
        int plasticSetting = ReaderOptions.getIntegerValue(options, "OptionEntry21", 0);
        plasticsEnabled = ReaderOptions.isOptionSet(options, "EnablePlasticsReading", "1");

        // Force configuration -- can override distance-read and sparkles configuration
        if (distanceReadDisabled) {
            // Sparkles mode overrides both the sensitivity option and OptionEntry12.
            level = SensitivityLevel.Off;
            distanceReadEnabled = false;
        } else {
            // Dual scale can therefore be true only when OptionEntry11 and OptionEntry18 are both
            // "1".
            sparklesDualScale = false;
        }

        enable862 = ReaderOptions.isOptionSet(options, "OptionEntry24", "1");


        // Initialize the native support
        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getAppContext(), "ImageWatermark");
        // Set the plastic mode
        nativeInit(plasticSetting);

        // Must run last, because start reads every field set above; a successful construction
        // leaves the reader holding a native handle.
        start(16L);
    }

    /**
     * Gets the watermark reader capabilities for the specified symbology.
     * The Talbemex reader supports symbologyMask = ImageSymbology.Image_Talbemex
     *
     * @param symbologyMask Symbology flag for capabilities supported by the Talbemex watermark reader in a mask:
     *                      ImageSymbology.Image_Talbemex
     * @return Returns true if the mask contains a supported symbology.
     */
    public static boolean supportsMask(int symbologyMask) {
        // Returns true as soon as any entry of SYMBOLOGIES lies within the mask. With the single
        // entry this amounts to testing Image_Talbemex.
        boolean result = false;

        // iterate over the symbologies for this reader
        for (BaseReader.ImageSymbology sym : SYMBOLOGIES) {
            if (sym.withinMask(symbologyMask)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Prepare the reader for a reading loop.
     */
    @Override
    public void start(long keepalive) throws ReaderException {
        try {
            super.start(keepalive);

            // Both flags are checked again here, so sparkles mode always sends
            // enableDistanceRead="false".
            boolean actuallyEnableDistanceRead = distanceReadEnabled;

            if (distanceReadDisabled) {
                actuallyEnableDistanceRead = false;
            }

            // Set up custom options.
            String customOptions = String.format(Locale.US,
                    "enableDistanceRead=\"%s\"\r\n" +
                            "sparkles=\"%s\"\r\n" +
                            "keyUser=\"%s\"\r\n" +
                            "keyPass=\"%s\"\r\n" +
                            "randomBlockCount=\"%d\"\r\n" +
                            "sparklesScale=\"%d\"\r\n" +
                            "sparklesOverlap=\"%d\"\r\n" +
                            "sparklesDualScale=\"%s\"\r\n" +
                            "enablePlasticsRead=\"%s\"\r\n"
                    , actuallyEnableDistanceRead, distanceReadDisabled, keyUser, keyPass, randomBlocks ? 1 : 0, sparklesScale, sparklesOverlap, sparklesDualScale, plasticsEnabled
            );

            // The line is appended only when the option is set. For example, with defaults and no
            // keys the string begins enableDistanceRead="true", sparkles="false", keyUser="null".
            if (enable862) {
                customOptions += "enable862Read=\"true\"\r\n";
            }

            // The native call returns a handle, and zero means failure. Exceptions in this block
            // are only logged, so the check below is what reports a failed initialization to the
            // caller.
            startTime = nativeInitialize(symbologyMask,
                    level.ordinal(),
                    customOptions,
                    keyBytes);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            Log.e("ReaderTalbemex", msg);
        }
        // A zero handle is turned into a ReaderException, so start either leaves a usable handle
        // or throws.
        if (startTime == 0) {
            throw new ReaderException(R.string.error_dms_reader_internal);
        }    // else initialized OK
    }

    /**
     * Uninitialize the reader at the end of a read loop.
     */
    @Override
    public void stop() {
        super.stop();

        // The handle is zeroed after release, so start's zero check and later code see that no
        // detector is held.
        nativeUninitialize(startTime);
        startTime = 0;
    }

    /*package*/ void updateImageRegion() {

        // Clearing the center makes the next decodeFrame recompute it from the new region before
        // the bounds go to the native handle.
        scanCenter = null;

        nativeSetImageRegion(startTime, region.getLeft(), region.getTop(), region.getRight(), region.getBottom());
    }

    @Override
    public void setRegion(DetectionRegion regionArg) {
        super.setRegion(regionArg);
        // The superclass runs first so that region holds the new value before updateImageRegion
        // reads it.
        updateImageRegion();
    }

    // Sparkles and raw capture can require averaging of multiple frames
    private boolean checkFormatChange(ImageData data) {
        // Raw mode: a non-raw frame gives false without checking readiness, and a raw frame asks
        // isReadyToRead. Otherwise, a format change gives true at once and the same format asks
        // isReadyToRead; for example, YUV420 followed by YUV420P is read whatever the readiness.
        boolean readyToGo = true;
        boolean checkReady = false;

        if (rawCapture) {
            if (data.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
                readyToGo = false;
            } else {
                checkReady = true;
            }
        } else if (data.mImageFormat == lastFormat) {
            checkReady = true;
        }

        if (checkReady) {
            readyToGo = isReadyToRead();
        }

        // Updated on every call, including calls that return false.
        lastFormat = data.mImageFormat;
        return readyToGo;
    }

    /**
     * Interface method to decode and handle results of a frame
     *
     * @param imageData Image data for this frame
     */
    @Override
    protected void decodeFrame(MutableReaderResult readerResult, ImageData imageData, int orientation, boolean force) {

        try {
            readerResult.addSymbologies(symbologyMask);
            dictionary.clear();

            ReadTiming timing = null;

            // force bypasses the gate; a gated frame returns before any timing event, so nothing
            // is reported for it.
            if (checkFormatChange(imageData) || force) {
                timing = session.createEvent(ReadTiming.ReadState.Reading, readTimestamp);
                active = true;
            } else {
                // No per-frame reporting required
                return;
            }

            imageWidth = imageData.mWidth;
            imageHeight = imageData.mHeight;
            if (scanCenter == null) {
                // The center of the scaled region; for example, left 100 and width 400 give x =
                // 300.
                scanCenter = new Point(scaleLeft(imageWidth) + (scaleWidth(imageWidth) / 2), scaleTop(imageHeight) + (scaleHeight(imageHeight) / 2));
            }

            NativeTalbemexResult[] results = null;

            // Raw frames switch the reader into raw mode permanently.
            if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
                float[] transformArray = null;
                float[] colorGainsArray = null;
                rawCapture = true;

                // The 3x3 correction transform is copied as nine rationals and converted to
                // floats, and the gains are copied as four floats in RGGB order. Either one may be
                // missing independently.
                if (null != imageData.mCaptureMeta) {
                    ColorSpaceTransform transform = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                    if (transform != null) {
                        if (transformRationals == null) {
                            transformRationals = new Rational[9];
                        }
                        if (colorTransform == null) {
                            colorTransform = new float[9];
                        }
                        transform.copyElements(transformRationals, 0);
                        for (int i = 0; i < transformRationals.length; ++i) {
                            colorTransform[i] = transformRationals[i].floatValue();
                        }
                        transformArray = colorTransform;
                    }

                    RggbChannelVector gains = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_GAINS);
                    if (gains != null) {
                        if (colorGains == null) {
                            colorGains = new float[4];
                        }
                        gains.copyTo(colorGains, 0);
                        colorGainsArray = colorGains;
                    }
                } else {
                    // Without capture metadata, the arrays carried in ImageData are used, but only
                    // as a pair: if either is null, both are sent as null.
                    transformArray = imageData.mTransform;
                    colorGainsArray = imageData.mGains;

                    if (colorGainsArray == null || transformArray == null) {
                        colorGainsArray = null;
                        transformArray = null;
                    }
                }

                // Only the first plane is sent for raw data. If it throws IllegalStateException,
                // results stays null and nothing is reported for the frame.
                try {
                    ImagePlane[] planes = (ImagePlane[]) imageData.mImageData;
                    results = nativeReadImageRaw(startTime, planes[0].mPlane, imageData.mWidth, imageData.mHeight, orientation, transformArray, colorGainsArray);
                } catch (IllegalStateException e) {
                    // Image plane may have been released, no action necessary
                }
            } else if (!rawCapture && (imageData.mImageData instanceof ImagePlane[])) {
                // This branch runs only when the reader is not in raw mode and the data is an
                // ImagePlane array; any other data leaves results null.
                ImagePlane[] planes = (ImagePlane[]) imageData.mImageData;
                // Formats other than YUV420P are read from the first plane using mRowBytes as the
                // row length.
                if (imageData.mImageFormat != HelperCaptureFormat.YUV420P) {
                    // Native processing for non-raw images takes place here
                    results = nativeReadImage(startTime,
                            formatCode(imageData.mImageFormat),
                            planes[0].mPlane,
                            imageData.mWidth,
                            imageData.mHeight,
                            imageData.mRowBytes,
                            orientation);
                } else {
                    // The three-plane read passes Y strides and the second plane's strides; the
                    // third plane gets no strides of its own.
                    results = nativeReadImagePlanar(
                            startTime,
                            formatCode(imageData.mImageFormat),
                            planes[0].mPlane,
                            planes[1].mPlane,
                            planes[2].mPlane,
                            imageData.mWidth,
                            imageData.mHeight,
                            planes[0].mRowStride,
                            planes[0].mPixelStride,
                            planes[1].mRowStride,
                            planes[1].mPixelStride,
                            orientation
                    );
                }
            }

            // The reading event is closed even when results is null; the elapsed time goes into
            // the dictionary only when autoCropEnabled is set.
            long elapsedTime = session.finishEvent(timing);
            if (autoCropEnabled) {
                dictionary.setValue("Elapsed_ImageTalbemex", elapsedTime);
            }

            // The buffering event measures the time spent in reportResults.
            ReadTiming bufferingTiming = session.createEvent(ReadTiming.ReadState.Buffering, 0L);
            reportResults(results, readerResult);

            // End buffering timing
            session.finishEvent(bufferingTiming);

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failing frame returns normally to the
            // caller.
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            Log.e("ReaderTalbemex", msg);
        }
    }

    /*
     * Method to create and post data keys for a watermark decode
     */

    private void reportResults(final NativeTalbemexResult[] results, MutableReaderResult readerResult) {
        // A null array, from a gated-off or failed native read, reports nothing.
        if (null != results) {
            for (final NativeTalbemexResult result : results) {
                String rawValue = result.mPayloadPath;
                // Results with the "ed2." prefix are skipped unless allowEd2 is set; otherwise the
                // fixed prefix is put in front before the payload is built.
                if (rawValue.startsWith("ed2.")) {
                    if (!allowEd2) {
                        continue;
                    }
                    rawValue = "GC41.KE.WOM1.v11." + rawValue;
                }
                // Only the value 1 marks the payload as private; every other value gives false.
                final Payload p = new RawPayload(rawValue, result.mIsPrivate == 1);

                double fineScale = result.mFineScale;
                double fineRotation = result.mRotation;
                int coarseScale = result.mCoarseScale;
                int centerX = result.mCenterX;
                int centerY = result.mCenterY;
                int fineLocationX = result.mFineLocationX;
                int fineLocationY = result.mFineLocationY;

                // Distance of the read location from the scan center
                int distanceX = scanCenter.x - fineLocationX;
                // The squared distance is stored without a square root; for example, a center of
                // (300,200) and a location of (340,170) give 1600 + 900 = 2500.
                int distanceY = scanCenter.y - fineLocationY;
                int distanceFromCenter = distanceX * distanceX + distanceY * distanceY;

                // The dictionary is cleared once per frame in decodeFrame, and copy() below takes
                // a snapshot of it for each payload.
                dictionary.setValue("Decode_ImageTalbemex", p.getPayloadString());
                dictionary.setValue("ImageTalbemex_Scale", fineScale);
                dictionary.setValue("ImageTalbemex_Rotation", fineRotation);
                dictionary.setValue("DistanceFromCenterSquared", distanceFromCenter);

                // The square is centered on the fine location, not on mCenterX/mCenterY.
                List<Point> region = computeRegion(coarseScale, fineScale, fineLocationX, fineLocationY, fineRotation);

                // The region is attached only when anyPointInBounds accepts at least one corner
                // for the current frame size.
                if (anyPointInBounds(imageWidth, imageHeight, region)) {
                    dictionary.setValue("ReadRegion", region);
                }


                if (autoCropEnabled) {
                    dictionary.setValue("Reader", result.mDecoderName);
                    dictionary.setValue("ImageTalbemex_CenterX", centerX);
                    dictionary.setValue("ImageTalbemex_CenterY", centerY);

                    dictionary.setValue("ImageTalbemex_FineScale", fineScale);
                    dictionary.setValue("ImageTalbemex_CoarseScale", coarseScale);
                    dictionary.setValue("ImageTalbemex_FineLocationX", fineLocationX);
                    dictionary.setValue("ImageTalbemex_FineLocationY", fineLocationY);
                }
                // Each payload is added with its own copy of the dictionary and whatever
                // payloadCache holds for it.
                readerResult.addMetadata(p, dictionary.copy(), payloadCache.lookup(p));
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    private Point rotateOffset(int fineLocationX, int fineLocationY, int offsetX, int offsetY, double theta) {
        theta = Math.toRadians(theta);
        float newRotatedX = (float) (offsetX * Math.cos(theta) - offsetY * Math.sin(theta));
        float newRotatedY = (float) (offsetX * Math.sin(theta) + offsetY * Math.cos(theta));

        return new Point((int) (fineLocationX + newRotatedX), (int) (fineLocationY + newRotatedY));
    }

    /**
     * Builds the four corners of a square centered at (centerX, centerY), turned by theta degrees.
     */
    private List<Point> computeRegion(int coarseScale, double fineScale, int centerX, int centerY, double theta) {
        List<Point> region = new ArrayList<>();

        // Half the side length, truncated to an int; for example, coarseScale 2 and fineScale 1.5
        // give 2*128/2*1.5 = 192.
        int offset = (int) (((((float) coarseScale) * 128.0f) / 2) * (float) fineScale);

        // Each unit corner is scaled by the half side and then rotated. In image coordinates, with
        // y pointing down, the order is top-left, top-right, bottom-right, bottom-left before
        // rotation.
        for (Point offsetPt : CORNER_OFFSETS) {
            region.add(rotateOffset(centerX, centerY, offsetPt.x * offset, offsetPt.y * offset, theta));
        }

        return region;
    }

    /**
     * Initializes the watermarking library.
     */
    private static void nativeInit(int plastics) { natives.ImageWatermark.nativeInit(plastics); }

    /**
     * Initializes the watermarking detector and returns a handle to it.
     */
    private
    long nativeInitialize(int mask, int level, String customSettings, byte[] key) { return natives.ImageWatermark.nativeInitialize(mask, level, customSettings, key); }

    /**
     * Passes the region bounds to the native detector as floats; updateImageRegion does not use
     * the returned boolean.
     */
    private boolean nativeSetImageRegion(long handle, float left, float top, float right, float bottom) { return natives.ImageWatermark.nativeSetImageRegion(handle, left, top, right, bottom); }

    /**
     * Releases the watermarking detector.
     */
    private void nativeUninitialize(long handle) { natives.ImageWatermark.nativeUninitialize(handle); }

    /**
     * Scans the input data for a talbemex watermark.
     *
     * @param handle Watermark detector handle
     * @param format Pixel format in yuv or rgb
     * @param y      Buffer containing image data
     * @param width  Image width
     * @param height Image height
     * @param rowLen Length in bytes of each row in the image data
     * @return Array of watermark results with scale and rotation information
     */
    private NativeTalbemexResult[] nativeReadImage(long handle, int format, ByteBuffer y, int width, int height, int rowLen, int orientation) { return natives.ImageWatermark.nativeReadImage(handle, format, y, width, height, rowLen, orientation); }

    /**
     * Planar variant of nativeReadImage; the Y plane gets its own row and pixel strides, and the u
     * strides are the only chroma strides given.
     */
    private NativeTalbemexResult[] nativeReadImagePlanar(long handle, int type, ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height,
                                                                int yStride, int yPixStride, int uStride, int uPixStride, int orientation) { return natives.ImageWatermark.nativeReadImagePlanar(handle, type, yPlane, uPlane, vPlane, width, height, yStride, yPixStride, uStride, uPixStride, orientation); }

    /**
     * Raw-sensor read; matrix and gains may be null, and decodeFrame may pass one without the
     * other when capture metadata has only one of them.
     */
    private NativeTalbemexResult[] nativeReadImageRaw(long handle, ByteBuffer y, int width, int height, int orientation, float[] matrix, float[] gains) { return natives.ImageWatermark.nativeReadImageRaw(handle, y, width, height, orientation, matrix, gains); }
}
