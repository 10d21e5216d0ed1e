/*
 * Reads watermarks and barcodes from still bitmaps and camera frames by passing each image to a
 * list of native detectors. Construction calls initialize, which releases any old detectors,
 * applies option-derived settings, resets the frame counter and builds a watermark detector, a
 * barcode detector or both from the symbology mask. processBitmap and processImageFrame each hold
 * mActionLock, copy or repackage pixels into a pooled buffer when needed, number the frame and let
 * every detector add its findings to one shared MutableReaderResult. Scheduling and
 * detection-region settings are pushed to the detectors that exist at the time of the call.
 */
package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import reader.MutableReaderResult;

import app.imaging.CameraUtils;
import app.imaging.FrameBufferPool;
import app.imaging.ImageDetector;

import session.ReadinessManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ImageReader} reads watermarks and barcodes in image captures.
 * The detectors used depend on the symbology mask set.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageReader extends BaseReader {
  private static final String TAG = "ImageReader";

  public static Builder Builder() {
    return new Builder();
  }

  public static class Builder {
    protected Builder() {
    }

    private int symbologies;
    private ReaderOptions readerOptions;
    /**
     * Left null until setDetectionStrategy is called, which build requires; allowScheduling
     * defaults to false.
     */
    private ImageDetectionType detectionType = null;
    private boolean allowScheduling;
    private SdkSession session;

    /**
     * Order of checks: default session, license, detection type, then option resolution through
     * the session's resolver.
     */
    public ImageReader build() throws ReaderException {
      if (session == null) {
        session = SdkSession.Builder().build();
      }

      SdkSessionView internalSession = new SdkSessionView(session);
      if (!internalSession.isLicenseValid()) {
        throw new ReaderException(R.string.error_dms_invalid_key);
      }

      if (detectionType == null) {
        throw new ReaderException(R.string.error_dms_reader_missing_detection_type);
      }

      readerOptions = internalSession.getResolver().resolve(readerOptions);

      return new ImageReader(symbologies, detectionType, allowScheduling, readerOptions);

    }

    public Builder setSymbologies(int symbologies) {
      this.symbologies = symbologies;
      return this;
    }

    public Builder setReaderOptions(ReaderOptions options) {
      this.readerOptions = options;
      return this;
    }

    /**
     * Sets the type of image detection required by the reader
     *
     * @param detectionType - the detection type used by the detectors
     * @param allowScheduling - whether performance scheduling of reader resources is allowed
     */
    public Builder setDetectionStrategy(ImageDetectionType detectionType, boolean allowScheduling) {
      this.detectionType = detectionType;
      this.allowScheduling = allowScheduling;
      return this;
    }

    public Builder setSdkSession(SdkSession session) {
      this.session = session;
      return this;
    }
  }


  // Filled by createDetectors with the watermark detector before the barcode detector, so per
  // frame the watermark detector writes into the result first.
  final List<ImageDetector> detectors = new ArrayList<ImageDetector>();
  // Supplies scratch buffers for bitmap copies and repackaged frames; release clears it.
  private FrameBufferPool bufferPool = new FrameBufferPool();
  private boolean extendedReadTypes;
  private final ImageDetectionType detectionType;

  // Reset to 0 in initialize and pre-incremented per processed image, so the first frame after
  // initialize is numbered 1.
  private int frameId;

  @Override
  public void clearCache() {
    super.clearCache();
    // Detectors are closed but stay in the list, so later frames still go to the same detector
    // objects.
    for (ImageDetector detector : detectors) {
      detector.close();
    }
  }

  @Override
  protected void createDetectors() throws ReaderException {
    super.createDetectors();

    if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader)) {
      throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
    }

    if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader)) {
      throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
    }

    // The watermark symbology is mandatory unless the OptionEntry4 option is set to "1".
    if (!ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
      throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
    }

    if (ReaderTalbemex.supportsMask(mSymbologyMask)) {
      try {
        ReaderTalbemex talbemexDetector = new ReaderTalbemex(mSymbologyMask, mOptions, false);
        detectors.add(talbemexDetector);
      } catch (UnsatisfiedLinkError | SecurityException e) {
        Log.e(TAG, "Unable to load watermark lib", e);
        throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
      } catch (ReaderException e) {
        // A native ReaderException without a message is rethrown with the invalid-parameter text
        // from the app resources, so callers always receive a message.
        String message = e.getMessage();
        if (message == null) {
          message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
        }
        Log.e(TAG, message, e);
        throw new ReaderException(message);
      }
    }

    if (ReaderBarcode.supportsMask(mSymbologyMask)) {
      try {
        ReaderBarcode barcodeDetector = new ReaderBarcode(mSymbologyMask, mOptions, false);
        detectors.add(barcodeDetector);
      } catch (UnsatisfiedLinkError | SecurityException e) {
        Log.e(TAG, "Unable to load barcode lib", e);
        throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
      } catch (ReaderException e) {
        String message = e.getMessage();
        if (message == null) {
          message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
        }
        Log.e(TAG, message, e);
        throw new ReaderException(message);
      }
    }

    // Both detectors receive the scheduling flag and the detection type set by the constructor
    // before initialize ran.
    for (ImageDetector detector : detectors) {
      detector.setAutoFocus(mAllowScheduling);
      detector.setDetectionType(detectionType);
    }
  }

  @Override
  protected void initialize() throws ReaderException {
    super.initialize();
    // release below takes mActionLock again on the same thread while it is held here.
    mActionLock.lock();
    try {
      //release old detectors, if any
      release();

      //configure additionally supported read types
      extendedReadTypes = ReaderOptions.isOptionSet(mOptions, "OptionEntry3", "1");
      // Written into mOptions before createDetectors so the new detectors are built with it: 1
      // when a readiness listener is registered, otherwise 0.
      mOptions.setValue("InternalOption1", ReadinessManager.getInstance().hasReadinessListener() ? 1 : 0);
      frameId = 0;
      createDetectors();
    } finally {
      mActionLock.unlock();
    }
  }


  public ReaderResult processBitmap(Bitmap bitmap) throws ReaderException {
    final MutableReaderResult result = new MutableReaderResult();

    mActionLock.lock();
    try {
      // Only ARGB_8888 bitmaps are accepted because the pixels are copied raw and described as
      // ARGB8888.
      if (Bitmap.Config.ARGB_8888 != bitmap.getConfig()) {
        throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
      }

      // these symbologies can only be read from bitmaps when extended read types are enabled
      if ((mSymbologyMask & All_Barcode_1D_Readers) != 0 && !extendedReadTypes) {
        throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
      }

      // getByteCount gives the exact size needed for copyPixelsToBuffer; for example a 640x480
      // ARGB_8888 bitmap needs 640*480*4 = 1228800 bytes.
      final int bufferSize = bitmap.getByteCount();
      final FrameBufferPool.PooledBuffer buffer = bufferPool.acquire(bufferSize);
      if (buffer == null) {
        throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
      }
      bitmap.copyPixelsToBuffer(buffer.getBuffer());
      final ImageData data = new ImageData(buffer.getPlanes(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), HelperCaptureFormat.ARGB8888, true);
      result.setFrameNumber(++frameId);
      // Each detector is deactivated before processing a bitmap, unlike the camera path, and all
      // detectors share the same frame number and result.
      for (ImageDetector detector : detectors) {
        detector.deactivate();
        detector.processFrame(result, data, frameId);
      }

      result.setImageSize(new Point(bitmap.getWidth(), bitmap.getHeight()));

      // The buffer goes back to the pool only after every detector has processed it.
      bufferPool.release(buffer);
    } finally {
      mActionLock.unlock();
    }
    return result;
  }

  public ReaderResult processImageFrame(ImageData imageData) throws ReaderException {
    MutableReaderResult result = new MutableReaderResult();

    mActionLock.lock();
    try {
      FrameBufferPool.PooledBuffer buffer = null;
      // Frames that need repackaging are copied into a pooled buffer of the frame's reported size;
      // other frames are passed to the detectors as they are.
      if (imageData.isRepackageRequired()) {
        buffer = bufferPool.acquire(imageData.getImageBufferSize());
        if (buffer == null) {
          throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
        }
        imageData = buffer.wrapFrame(imageData);
      }

      // wrapFrame can yield null, which is reported the same way as a failed buffer allocation.
      if (imageData == null) {
        throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
      }

      result.setFrameNumber(++frameId);
      for (ImageDetector detector : detectors) {
        detector.processFrame(result, imageData, frameId);
      }

      if (buffer != null) {
        bufferPool.release(buffer);
      }
      // The size comes from the frame actually processed, which after repackaging is the wrapped
      // frame.
      result.setImageSize(new Point(imageData.mWidth, imageData.mHeight));
    } finally {
      mActionLock.unlock();
    }

    return result;
  }

  @Override
  public void release() {
    mActionLock.lock();
    try {
      // Each detector is stopped before the list is emptied, so a later createDetectors starts
      // with no leftovers.
      for (ImageDetector detector : detectors) {
        detector.stop();
      }
      detectors.clear();
      bufferPool.clear();

      super.release();
    } finally {
      mActionLock.unlock();
    }
  }

  @Override
  public void setAllowPerformanceScheduling(boolean allowScheduling) {
    super.setAllowPerformanceScheduling(allowScheduling);
    // Keeps the existing detectors in line with the new flag; detectors created later read
    // mAllowScheduling in createDetectors.
    for (ImageDetector detector : detectors) {
      detector.setAutoFocus(allowScheduling);
    }
  }

  /**
   * Set the region of interest of the image to search for a watermark or barcode.
   *
   * @param value the regionOfInterest to search for watermarks or barcodes
   * @return the status of the reader
   * @deprecated use {@link ImageReader#setImageDetectionRegion(DetectionRegion)} instead
   */
  @Deprecated
  public ReaderError setImageDetectionRegion(RectF value) {
    try {
      // The region is rotated by the current camera orientation; a region that fails validation
      // becomes an error code here instead of an exception.
      setImageDetectionRegion(new DetectionRegion(value, CameraUtils.getOrientation()));
      return ReaderError.None;
    } catch (IllegalArgumentException e) {
      return ReaderError.Error_Invalid_Image_Region;
    }
  }

  private ImageReader(int symbologies, ImageDetectionType detectionType, boolean allowScheduling, ReaderOptions options) throws ReaderException {
    super(symbologies, options);
    this.detectionType = detectionType;
    // Must be set before initialize, because createDetectors passes mAllowScheduling to each
    // detector.
    this.mAllowScheduling = allowScheduling;
    initialize();
  }

  /**
   * Use this detection region for all the underlying detectors
   *
   * @param value - a valid DetectionRegion
   */
  public void setImageDetectionRegion(DetectionRegion value) {
    // Only detectors existing now receive the region; detectors rebuilt by a later initialize do
    // not get it again.
    for (ImageDetector detector : detectors) {
      detector.setRegion(value);
    }
  }

}
