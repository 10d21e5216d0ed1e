/*
 * Reads 1D and 2D barcodes from camera frames through a native decoder, acting as one image
 * detector. The constructor validates the reader options, loads the native library and calls
 * start. start creates the native state and pushes the options to it, and stop releases that
 * state. For each frame, decodeFrame computes the crop region, picks the planar or semi-planar
 * native read call, and passes the returned JSON to publishResults. publishResults turns each
 * barcode into a payload with metadata, shifts its outline back to full-image coordinates and
 * filters duplicates within the frame.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

import barcode.Barcode;
import barcode.BarcodeDecoder;
import barcode.BarcodeRegion;
import app.imaging.ImageDetector;
import app.imaging.ReadRegionFilter;
import loader.Logging;
import reader.MutableReaderResult;
import reader.StringUtils;
import scan.scheduler.ReadTiming;
import scan.scheduler.ScanScheduler;

public class ReaderBarcode extends ImageDetector {
    /**
     * The ordinal is passed to native code, so the order Near, Far, Both fixes the values 0, 1 and
     * 2 that it receives.
     */
    private enum DistanceMode {
        Near, Far, Both
    }
    private static final BaseReader.ImageSymbology[] SUPPORTED_SYMBOLOGIES
            = new BaseReader.ImageSymbology[] {
            BaseReader.ImageSymbology.Image_1D_UPCA,
            BaseReader.ImageSymbology.Image_1D_UPCE,
            BaseReader.ImageSymbology.Image_1D_EAN13,
            BaseReader.ImageSymbology.Image_1D_EAN8,
            BaseReader.ImageSymbology.Image_1D_Code39,
            BaseReader.ImageSymbology.Image_1D_Code128,
            BaseReader.ImageSymbology.Image_1D_DataBar,
            BaseReader.ImageSymbology.Image_1D_DataBar_Expanded,
            BaseReader.ImageSymbology.Image_QRCode,
            BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14,
            BaseReader.ImageSymbology.Image_1D_ITF_Variable,
            BaseReader.ImageSymbology.Image_PDF417,
    };

    private boolean fastMode;
    private int invertedReadInterval;
    private int searchLevel;
    private final int itfMinLength;
    private DistanceMode distanceMode;
    private final ReadRegionFilter dedupFilter;
    /**
     * Advances only while inverted reads are enabled, once per read frame.
     */
    private int invertedCounter;
    private int offsetX;
    private int offsetY;
    private int imageWidth;
    private int imageHeight;

    /**
     * True when at least one supported symbology lies within the mask, so a mask with no supported
     * bits returns false.
     */
    public static boolean supportsMask(int symbologyMask) {
        boolean result = false;
        for (BaseReader.ImageSymbology symbology : SUPPORTED_SYMBOLOGIES) {
            if (symbology.withinMask(symbologyMask)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private long nativeInitialize(int symbologyMask) { return natives.ImageBarcode.nativeInitialize(symbologyMask); }
    private void nativeUninitialize(long barcodeState) { natives.ImageBarcode.nativeUninitialize(barcodeState); }
    private void nativeSetOptions(long barcodeState, boolean fastMode, int distanceMode, int itfMinLength, int searchLevel) { natives.ImageBarcode.nativeSetOptions(barcodeState, fastMode, distanceMode, itfMinLength, searchLevel); }
    private String nativeReadImageSP(long barcodeState, Object image, int width, int height, int rowStride, int offsetX, int offsetY, int readWidth, int readHeight, int format,boolean invertScan, int frameNumber) { return natives.ImageBarcode.nativeReadImageSP(barcodeState, image, width, height, rowStride, offsetX, offsetY, readWidth, readHeight, format, invertScan, frameNumber); }
    private String nativeReadImageP(long barcodeState, Object yPlane, Object uPlane, Object vPlane, int width, int height, int rowStrideY, int pixelStrideY, int rowStrideU, int pixelStrideU, int offsetX, int offsetY, int readWidth, int readHeight, int format, boolean invertScan, int frameNumber) { return natives.ImageBarcode.nativeReadImageP(barcodeState, yPlane, uPlane, vPlane, width, height, rowStrideY, pixelStrideY, rowStrideU, pixelStrideU, offsetX, offsetY, readWidth, readHeight, format, invertScan, frameNumber); }

    /**
     * Creates a new instance of the barcode reader.
     *
     * @param symbologyMask flags for symbologies to be read
     * @param options runtime options strings passed from the application
     * @throws UnsatisfiedLinkError the required native code was not found
     */
    public ReaderBarcode(int symbologyMask, ReaderOptions options, boolean asyncResults) throws UnsatisfiedLinkError, SecurityException, ReaderException {
        super(
                "Barcode",
                ScanScheduler.ReaderType.Barcode,
                symbologyMask,
                options,
                ScanScheduler.Priority.FixedRate_10fps,
                SUPPORTED_SYMBOLOGIES,
                asyncResults
            );

        applySymbologies();

        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getAppContext(), "ImageBarcode");
        fastMode = true;
        invertedReadInterval = 0;
        distanceMode = DistanceMode.Near;
        dedupFilter = new ReadRegionFilter();

        invertedCounter = 0;
        // A non-numeric interval fails construction. Zero or a negative value disables inverted
        // reads.
        String invertedReadOptionValue = options.getValue("InvertedReadInterval");
        if (invertedReadOptionValue != null) {
            try {
                this.invertedReadInterval = Integer.parseInt(invertedReadOptionValue);
            } catch (NumberFormatException ignored) {
                throw new ReaderException(StringUtils.getInvalidOptionMessage("InvertedReadInterval"));
            }
        }

        fastMode = !ReaderOptions.isOptionSet(options, "OptionEntry1", "0");

        // Defaults to 0 and is passed unchanged to nativeSetOptions.
        searchLevel = ReaderOptions.getIntegerValue(options, "OptionEntry20", 0);

        String distanceMode = ReaderOptions.getStringValue(options, "TraditionalBarcodeReadDistance", "");
        // Unknown or missing values fall back to Near.
        switch (distanceMode) {
            case "Distance_Near":
                this.distanceMode = DistanceMode.Near;
                break;
            case "Distance_Far":
                this.distanceMode = DistanceMode.Far;
                break;
            case "Distance_FullRange":
                this.distanceMode = DistanceMode.Both;
                break;
            default:
                this.distanceMode = DistanceMode.Near;
                break;
        }

        if (this.distanceMode != DistanceMode.Near)
            priority = ScanScheduler.Priority.FixedRate_10fps;

        itfMinLength = ReaderOptions.getIntegerValue(options, "ITF_BarcodeMinLength", 10);
        // The ITF minimum must be even and between 8 and 24, with 10 as the default. For example,
        // 12 is accepted, while 9 or 26 throw.
        if (itfMinLength < 8 || itfMinLength > 24 || itfMinLength % 2 != 0)
            throw new ReaderException(StringUtils.getInvalidOptionMessage("ITF_BarcodeMinLength"));

        offsetX = 0;
        offsetY = 0;

        // Starting here means a newly constructed reader already holds native state, which stop
        // releases.
        start(16);
    }

    /**
     * With an interval of 3, the third, sixth and ninth frames (and so on) are read inverted. The
     * counter only advances when this is called, which decodeFrame does once per frame it reads.
     */
    private boolean shouldReadInverted() {
        boolean result = false;
        if (invertedReadInterval > 0) {
            invertedCounter++;
            if (invertedCounter % invertedReadInterval == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts the reader and initializes the native barcode reader with the current options.
     *
     * @param readTimestamp value passed on to the base reader
     * @throws ReaderException the base reader could not be started
     */
    @Override
    public void start(long readTimestamp) throws ReaderException {
        super.start(readTimestamp);
        // startTime holds the native state returned by nativeInitialize. Every read call, and
        // nativeUninitialize, uses it.
        startTime = nativeInitialize(symbologyMask);
        nativeSetOptions(startTime, fastMode, distanceMode.ordinal(), itfMinLength, searchLevel);
    }

    /**
     * Stops the reader and releases the native barcode reader.
     */
    @Override
    public void stop() {
        super.stop();
        // Zeroing after release keeps the freed native state from being passed on again.
        nativeUninitialize(startTime);
        startTime = 0;
    }

    @Override
    protected void decodeFrame(MutableReaderResult result, ImageData imageData, int frameNumber, boolean forceRead) {
        // The dictionary is cleared for every frame, including frames skipped as raw sensor data
        // or because the reader was not ready.
        dictionary.clear();
        if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW)
            return;
        if (isReadyToRead() || forceRead) {
            result.addSymbologies(symbologyMask);
            ReadTiming readTiming = session.createEvent(ReadTiming.ReadState.Reading, readTimestamp);
            active = true;
            imageWidth = imageData.mWidth;
            imageHeight = imageData.mHeight;
            // The crop offsets are kept in fields so publishResults can shift outline points back
            // to full-image coordinates.
            offsetX = scaleLeft(imageData.mWidth);
            offsetY = scaleTop(imageData.mHeight);
            // An odd top offset is rounded up to the next even row, so 37 becomes 38, while even
            // values stay unchanged.
            offsetY += offsetY % 2;
            String json = null;
            if (imageData.mImageData instanceof ImagePlane[]) {
                ImagePlane[] planes = (ImagePlane[])imageData.mImageData;
                // Planar YUV passes all three planes with the strides of the Y and U planes. Every
                // other plane-based format is read from the first plane using the frame's row
                // bytes.
                if (imageData.mImageFormat == HelperCaptureFormat.YUV420P) {
                    json = nativeReadImageP(startTime,
                            planes[0].mPlane, planes[1].mPlane, planes[2].mPlane,
                            imageData.mWidth, imageData.mHeight,
                            planes[0].mRowStride, planes[0].mPixelStride,
                            planes[1].mRowStride, planes[1].mPixelStride,
                            offsetX, offsetY, scaleWidth(imageData.mWidth), scaleHeight(imageData.mHeight),
                            formatCode(imageData.mImageFormat), shouldReadInverted(), frameNumber);
                } else {
                    json = nativeReadImageSP(startTime, planes[0].mPlane,
                            imageData.mWidth, imageData.mHeight, imageData.mRowBytes,
                            offsetX, offsetY, scaleWidth(imageData.mWidth), scaleHeight(imageData.mHeight),
                            formatCode(imageData.mImageFormat), shouldReadInverted(), frameNumber);
                }
            }
            else
                Log.e("ReaderBarcode", "Invalid image format in barcode reader");
            long elapsed = session.finishEvent(readTiming);
            // Decode time is only published in the dictionary when auto crop is on.
            if (autoCropEnabled) {
                dictionary.setValue("Elapsed_Barcode", elapsed);
            }

            readTiming = session.createEvent(ReadTiming.ReadState.Buffering, 0);
            publishResults(json, result);
            session.finishEvent(readTiming);
        }
    }

    /**
     * Each barcode reuses the shared dictionary, so values from an earlier barcode in the same
     * frame are overwritten before the copy is taken.
     */
    private void publishResults(String json, MutableReaderResult aggregateReaderResult) {
        if (json != null) {
            BarcodeJsonParser parser = new BarcodeJsonParser();
            if (parser.parse(json) && parser.hasBarcodes()) {
                for (Barcode barcode : parser.getBarcodes()) {
                    BarcodeRegion region = barcode.getRegion();
                    BarcodeDecoder decoder = new BarcodeDecoder(barcode);
                    Payload payload = new Payload(decoder.getCpmPath());
                    dictionary.setValue("Decode_Barcode", payload.getPayloadString());
                    dictionary.setValue("DistanceFromCenterSquared", barcode.getDistanceFromCenterSquared());
                    if (region != null) {
                        List<Point> pointList = region.getPoints();
                        // Points come back relative to the crop region. For example, a point at
                        // (10, 20) with offsets (100, 50) becomes (110, 70).
                        if (offsetX != 0 || offsetY != 0) {
                            for (Point point : pointList)
                                point.offset(offsetX, offsetY);
                        }
                        // An outline lying wholly outside the image is dropped, and any ReadRegion
                        // left by an earlier barcode is removed.
                        if (anyPointInBounds(imageWidth, imageHeight, pointList))
                            dictionary.setValue("ReadRegion", pointList);
                        else
                            dictionary.getMap().remove("ReadRegion");
                    }

                    // Copying gives each result its own metadata, unaffected by later changes to
                    // the shared dictionary.
                    DataDictionary resultData = dictionary.copy();
                    if (!dedupFilter.isDuplicate(payload, resultData))
                        aggregateReaderResult.addMetadata(payload, resultData, payloadCache.lookup(payload));
                }
                // Clearing after each frame limits duplicate filtering to barcodes within the same
                // frame.
                dedupFilter.clear();
            }
        }
    }
}
