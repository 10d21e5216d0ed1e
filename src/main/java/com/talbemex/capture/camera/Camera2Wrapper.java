/*
 * Drives an Android camera2 preview through one shared wrapper instance. startPreview prepares the
 * preview surface, size, parsed settings and image readers, then connects a media scanner; its
 * connection callback runs configureSession, which posts session startup to a dedicated handler
 * thread. Frames from the YUV preview reader, and from the optional RAW reader, reach the
 * installed image sinks only when the last reported sensor sensitivity passes the settings' ISO
 * check. Torch, focus and metering changes are queued, and each completed capture applies one
 * queued change to the shared request builder and reissues the repeating request. close tears down
 * the session and device, and releaseBuffers frees the readers and surfaces later.
 */
package com.talbemex.capture.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.talbemex.capture.camera.blacklist.Camera2Blacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Camera2Wrapper extends CameraWrapperBase {
  static final String TAG = Camera2Wrapper.class.getName();
  /**
   * AF mode restored after every focus trigger and set on each repeating request built by
   * startRepeatingRequest.
   */
  private static final Integer afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
  /**
   * Static, so a value parsed by parseSettings applies to every instance; at zero or below,
   * completed captures stop updating sensorSensitivity and the max ISO.
   */
  static int sensitivityThreshold = 70;
  /**
   * Static camera selection and characteristics built for YUV_420_888; the static support checks
   * read it before any instance exists.
   */
  private static final CameraSettings settings = new CameraSettings(ImageFormat.YUV_420_888);
  private ImageSink previewSink;
  private ImageSink captureSink;
  private ImageReader previewReader;
  private boolean noiseReduction;
  private MediaScannerConnection mediaScanner;
  /**
   * Shared by startRepeatingRequest and the pending-request drain, so any value set on it carries
   * into every later repeating request.
   */
  CaptureRequest.Builder requestBuilder;
  private Surface previewSurface;
  private CaptureResult lastResult;
  private boolean torchOn = false;
  /**
   * Starts at -1, which matches no AF state, so the first reported state always counts as a
   * change.
   */
  private int lastAfState = -1;
  /**
   * Only stored and returned through its getter and setter; the readers below use maxImages of 4
   * and 2.
   */
  private int imageBufferCount = 3;
  /**
   * Readers and surfaces detached by close wait here until releaseBuffers closes and releases
   * them.
   */
  private final List<ImageReader> readersToClose = new ArrayList<>();
  private final List<Surface> surfacesToRelease = new ArrayList<>();
  private ImageReader captureReader = null;
  /**
   * Latest SENSOR_SENSITIVITY from a completed capture, or the parsed threshold until one arrives;
   * the reader listeners pass it to settings.isIsoAllowed to decide whether a frame is delivered.
   */
  private int sensorSensitivity = 0;
  private boolean rawFormat = false;
  /**
   * Thread-safe FIFO of request changes from setTorch and the focus triggers; the capture callback
   * drains one entry per completed capture.
   */
  private final ConcurrentLinkedQueue<PendingRequest<?>> pendingRequests = new ConcurrentLinkedQueue<>();
  private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request, CaptureResult partialResult) {}

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request, TotalCaptureResult result) {
      Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
      // Sensitivity is recorded only when the result reports it and the threshold is positive;
      // otherwise the previous value stays in force.
      if (sensitivity != null && sensitivityThreshold > 0) {
        sensorSensitivity = sensitivity;
        settings.updateMaxIso(sensorSensitivity);
      }
      // Kept for getMetadata and passed to the sinks alongside each frame.
      lastResult = result;
      handleFocusResult(result);
    }

    // Maps the camera2 AF state onto the base class focusState, then applies at most one pending
    // request.
    private void handleFocusResult(CaptureResult result) {
      if (result == null) {
        return;
      }
      Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
      Integer mode = result.get(CaptureResult.CONTROL_AF_MODE);
      Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
      // Results without an AF state return here, so they also leave the pending queue untouched.
      if (afState == null) {
        return;
      }
      boolean logState = true;

      // INACTIVE maps to Inactive, PASSIVE_SCAN and ACTIVE_SCAN to Focusing, PASSIVE_FOCUSED and
      // FOCUSED_LOCKED to Focused, PASSIVE_UNFOCUSED and NOT_FOCUSED_LOCKED to Unfocused; any
      // other value leaves focusState unchanged. logState stays true only on a change into
      // PASSIVE_SCAN, PASSIVE_FOCUSED, PASSIVE_UNFOCUSED or NOT_FOCUSED_LOCKED.
      switch (afState) {
        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_INACTIVE, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          }
          focusState = FocusState.Inactive;
          logState = false;
          break;
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_PASSIVE_SCAN, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          } else {
            logState = false;
          }
          focusState = FocusState.Focusing;
          break;
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_PASSIVE_FOCUSED, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          } else {
            logState = false;
          }
          focusState = FocusState.Focused;
          break;
        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_PASSIVE_UNFOCUSED, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          } else {
            logState = false;
          }
          focusState = FocusState.Unfocused;
          break;
        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_ACTIVE_SCAN, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          }
          focusState = FocusState.Focusing;
          logState = false;
          break;
        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_FOCUSED_LOCKED, mode: ").append(mode);
            if (focusDistance != null) {
              focusDistanceToCm(focusDistance);
            }
          }
          focusState = FocusState.Focused;
          logState = false;
          break;
        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
          if (lastAfState != afState) {
            new StringBuilder("Focus: CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, mode: ").append(mode);
          } else {
            logState = false;
          }
          focusState = FocusState.Unfocused;
          break;
        default:
          logState = false;
          break;
      }

      // Recorded after the switch so each case compares against the previous capture's state.
      lastAfState = afState;
      if (logState) {
        MeteringRectangle[] regions = result.get(CaptureResult.CONTROL_AF_REGIONS);
        if (regions != null) {
          for (int i = 0; i < regions.length; i++) {
            Rect rect = regions[i].getRect();
            String.format("Focus: CONTROL_AF_REGION %d - l: %d, t: %d, r: %d, b: %d, weight: %d", i, rect.left, rect.top, rect.right, rect.bottom, regions[i].getMeteringWeight());
          }
        }
      }
      // One queued change per completed capture: it is written into the shared requestBuilder,
      // where it stays for later requests, and the repeating request is replaced. Failures are
      // ignored and the entry is not put back.
      if (!pendingRequests.isEmpty()) {
        pendingRequests.remove().applyTo(requestBuilder);
        try {
          captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
        }
      }
    }

    // Converts a lens focus distance in diopters (1/m) to centimetres: 4.0 gives 100 / 4 = 25 cm,
    // while 0, meaning infinity focus, yields Float.POSITIVE_INFINITY.
    private float focusDistanceToCm(float focusDistance) {
      return 100.0F / focusDistance;
    }
  };
  /**
   * Created lazily by startSession and quit and cleared by close; handler posts to its looper and
   * is the callback handler for capture results.
   */
  private HandlerThread handlerThread = null;
  Handler handler = null;
  CameraDevice cameraDevice = null;
  CameraCaptureSession captureSession = null;

  private Camera2Wrapper() {}

  /**
   * True only when Camera1 is not forced, the model and SDK level pass Camera2Blacklist, and
   * settings.selectCamera succeeds; the checks run in that order, and the later ones are skipped
   * once one fails.
   */
  static boolean isCamera2Supported() {
    if (!isBlacklisted()) {
      if (Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT)) {
        if (isHardwareSupported()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates the shared instance held in the base class field on first call; get returns that field
   * without creating anything.
   */
  public static Camera2Wrapper create() {
    if (instance == null) {
      instance = new Camera2Wrapper();
    }
    return (Camera2Wrapper) instance;
  }

  public static Camera2Wrapper get() {
    return (Camera2Wrapper) instance;
  }

  private static boolean isBlacklisted() {
    return settings != null && settings.isForcedCamera1();
  }

  /**
   * Listeners are notified under the listeners lock, and an exception from one is swallowed so the
   * rest still run; the repeating request then starts only if a valid preview surface is set.
   */
  final void notifyCameraAvailable() {
    synchronized (listeners) {
      for (CameraNotifyListener listener : listeners) {
        try {
          listener.onCameraAvailable();
        } catch (Exception e) {
        }
      }
    }

    final Surface output = previewSurface;
    if (output != null && output.isValid()) {
      startRepeatingRequest(getCameraDevice(), getCaptureSession());
    }
  }

  @Override
  protected void onCameraClosed() {}

  /**
   * Lower bound applied first, then upper: clamp(5, 0, 3) is 3 and clamp(-2, 0, 3) is 0; with min
   * above max the result is max.
   */
  public int clamp(int x, int min, int max) {
    return Math.min(Math.max(x, min), max);
  }

  public void close() {
    final Handler postHandler = handler;
    if (postHandler != null) {
      postHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            postHandler.removeCallbacks(this);
          } catch (Exception e) {
          }
        }
      });
    }
    // Teardown order: abort and close the session, close the device, move readers and surfaces
    // into the release lists, clear the sinks and pending requests, then stop the handler thread.
    // Any exception in this block is swallowed and skips the remaining steps.
    try {
      if (captureSession != null) {
        try {
          captureSession.abortCaptures();
        } catch (CameraAccessException | IllegalStateException e) {
          // disconnected camera or closed session: nothing left to abort, the rest is still closed
        }
        captureSession.close();
        captureSession = null;
      }

      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
      if (previewReader != null) {
        readersToClose.add(previewReader);
        previewReader = null;
      }
      if (captureReader != null) {
        readersToClose.add(captureReader);
        captureReader = null;
      }
      if (previewSurface != null) {
        surfacesToRelease.add(previewSurface);
        previewSurface = null;
      }
      previewSink = null;
      captureSink = null;
      pendingRequests.clear();
      handler.removeCallbacksAndMessages(null);
      if (handlerThread != null) {
        handlerThread.quit();
      }
      handler = null;
      handlerThread = null;
    } catch (Exception e) {
    }
  }

  @Override
  public int getAdjustedRotation() {
    return settings.getDisplayRotation();
  }

  public String getCameraId() {
    return settings.getCameraId();
  }

  /**
   * Null until a capture has completed and a camera is selected.
   */
  @Override
  public Metadata getMetadata() {
    if (lastResult != null && settings != null && settings.getCameraId() != null) {
      return new Metadata(lastResult, settings);
    }
    return null;
  }

  public boolean getNoiseReduction() {
    return noiseReduction;
  }

  @Override
  public int getOrientation() {
    return settings.getSensorOrientation();
  }

  @Override
  public int getSensorToDeviceRotation(int deviceRotationDegrees) {
    return settings.getImageRotation(deviceRotationDegrees);
  }

  /**
   * Checks the session only; isPreviewing also requires an open cameraDevice.
   */
  public boolean isCameraReady() {
    return captureSession != null;
  }

  public boolean isPreviewing() {
    return getCameraDevice() != null && getCaptureSession() != null;
  }

  @Override
  public boolean isRegionAESupported() {
    return settings.hasAeRegions();
  }

  @Override
  public boolean isRegionAFSupported() {
    return settings.hasAfRegions();
  }

  @Override
  public boolean isRegionAWBSupported() {
    return settings.hasAwbRegions();
  }

  @Override
  public boolean isTorchOn() {
    return torchOn;
  }

  @Override
  public boolean isTorchSupported() {
    return settings.hasFlash();
  }

  @Override
  protected void onError(Throwable issue, CameraHelper.CameraError errorType) {
    if (issue != null) {
      Log.e(TAG, "Camera Error", issue);
    }
    notifyError(errorType);
  }

  /**
   * Rebuilds the repeating request only on an actual change; with no device or session the flag is
   * just stored. createPreviewReader resets it to false.
   */
  public void setNoiseReduction(boolean value) {
    if (value != noiseReduction) {
      noiseReduction = value;
      startRepeatingRequest(getCameraDevice(), getCaptureSession());
    }
  }

  @Override
  public void setPreviewSize(Point size) {
    super.setPreviewSize(size);
  }

  public void setSurface(Surface surface) {
    this.previewSurface = surface;
  }

  /**
   * torchOn flips at once, but the flash mode reaches the camera only when a later completed
   * capture drains the queue.
   */
  @Override
  public void setTorch(boolean on) {
    pendingRequests.add(new PendingRequest<>(
      CaptureRequest.FLASH_MODE,
      on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
    torchOn = on;
  }

  /**
   * Returns false when there is no camera helper, the surface cannot be configured, or no camera
   * is selected. A true result only means setup has begun: the session opens later, from the media
   * scanner connection callback.
   */
  @Override
  public boolean startPreview() {
    CameraHelper helper = get() == null ? null : get().getCameraObject();
    if (helper == null) {
      return false;
    }
    if (previewSurface == null) {
      // Without a surface from setSurface, one is wrapped around the base class surfaceTexture.
      previewSurface = new Surface(surfaceTexture);
    }
    if (!settings.configureSurface(previewSurface)) {
      return false;
    }

    String cameraId = settings.getCameraId();
    if (cameraId == null) {
      return false;
    }

    Point resolution = null;
    // The camera id must parse with Integer.decode, or NumberFormatException propagates.
    // chooseSize receives the configured resolution, and when it returns null that resolution
    // itself becomes previewSize.
    Size captureSize = settings.chooseSize(resolution = helper.getConfiguredResolution(Integer.decode(cameraId)));
    previewSize = captureSize != null ? new Point(captureSize.getWidth(), captureSize.getHeight()) : resolution;
    previewFormat = ImageFormat.YUV_420_888;
    // Settings are parsed before the readers are made because parseSettings decides rawFormat,
    // which controls whether the RAW reader is created.
    loadSettings(helper);
    createPreviewReader();

    if (rawFormat) {
      createRawReader();
    }

    connectScanner();
    return true;
  }

  /**
   * Closes the camera, resets the shared settings and disconnects the media scanner; readers and
   * surfaces stay queued until releaseBuffers.
   */
  @Override
  public void stopPreview() {
    close();
    settings.reset();
    if (mediaScanner != null) {
      mediaScanner.disconnect();
      mediaScanner = null;
    }
  }

  @Override
  public void triggerAutoFocus() {
    try {
      triggerCenterFocus();
    } catch (SecurityException e) {
    }
  }

  @Override
  public void triggerCenterFocus() {
    // AF mode goes to AUTO on one completed capture and back to continuous picture on the next.
    pendingRequests.add(new PendingRequest<>(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
    pendingRequests.add(new PendingRequest<>(CaptureRequest.CONTROL_AF_MODE, afMode));
  }

  /**
   * Maps a focus rectangle given as preview fractions (0..1 on each axis) to sensor active-array
   * coordinates, allowing for the part of the sensor cropped away when the preview aspect ratio
   * differs.
   */
  @Override
  public void triggerRegionFocus(RectF focusRect, int flags) {
    if (focusRect.width() == 0 || focusRect.height() == 0) {
      return;
    }

    Rect sensorRegion = settings.getActiveArray();
    if (sensorRegion == null || previewSize == null) {
      return;
    }
    int sensorWidth = sensorRegion.width();
    int sensorHeight = sensorRegion.height();

    Rational outRatio = new Rational(previewSize.x, previewSize.y);
    Rational sensorRatio = new Rational(sensorWidth, sensorHeight);
    float scaleFactor;
    int xOffset = 0;
    int yOffset = 0;
    // A 1920x1080 preview is wider than a 4000x3000 sensor, so scale = 4000/1920 ≈ 2.083, visible
    // height = 4000 / (16/9) = 2250 and yOffset = (3000 - 2250) / 2 = 375. A 1080x1080 preview
    // takes the else branch: scale = 3000/1080 ≈ 2.78, visible width 3000 and xOffset = 500.
    // Matching ratios need no offset.
    if (!outRatio.equals(sensorRatio)) {
      int compare = outRatio.compareTo(sensorRatio);
      if (compare > 0) {
        scaleFactor = sensorWidth / (float) previewSize.x;
        float croppedHeight = (float) (sensorWidth / outRatio.doubleValue());
        yOffset = (int) ((sensorHeight - croppedHeight) / 2);
      } else {
        scaleFactor = sensorHeight / (float) previewSize.y;
        float croppedWidth = (float) (sensorHeight * outRatio.doubleValue());
        xOffset = (int) ((sensorWidth - croppedWidth) / 2);
      }
    } else {
      scaleFactor = sensorHeight / (float) previewSize.y;
    }

    // Fractions become preview pixels, then sensor pixels: in the wide example a centre point 0.5,
    // 0.5 becomes 960, 540 and then 2000, 1125 + 375 = 1500, the sensor centre.
    Rect outCropRegion = new Rect(
      (int) (focusRect.left * previewSize.x),
      (int) (focusRect.top * previewSize.y),
      (int) (focusRect.right * previewSize.x),
      (int) (focusRect.bottom * previewSize.y));
    Rect cropRegion = new Rect(
      (int) (outCropRegion.left * scaleFactor + xOffset),
      (int) (outCropRegion.top * scaleFactor + yOffset),
      (int) (outCropRegion.right * scaleFactor + xOffset),
      (int) (outCropRegion.bottom * scaleFactor + yOffset));
    // Each edge is kept within the active array, so a rectangle partly outside is cut back; one
    // lying wholly outside collapses to zero width or height and is rejected below.
    cropRegion.left = clamp(cropRegion.left, sensorRegion.left, sensorRegion.right);
    cropRegion.top = clamp(cropRegion.top, sensorRegion.top, sensorRegion.bottom);
    cropRegion.right = clamp(cropRegion.right, sensorRegion.left, sensorRegion.right);
    cropRegion.bottom = clamp(cropRegion.bottom, sensorRegion.top, sensorRegion.bottom);
    MeteringRectangle meteringRegion = new MeteringRectangle(cropRegion, MeteringRectangle.METERING_WEIGHT_MAX);
    if (meteringRegion.getWidth() <= 0 || meteringRegion.getHeight() <= 0) {
      return;
    }
    // Each region array is set only when its flag is given and the camera supports that region
    // type; otherwise it is null, which MeteringRequest skips, so the builder keeps its previous
    // region.
    MeteringRectangle[] focusRegion = (flags & CameraHelper.MeteringRegion.AUTO_FOCUS) != 0 && settings.hasAfRegions() ? new MeteringRectangle[]{meteringRegion} : null;
    MeteringRectangle[] exposureRegion = (flags & CameraHelper.MeteringRegion.AUTO_EXPOSURE) != 0 && settings.hasAeRegions() ? new MeteringRectangle[]{meteringRegion} : null;
    MeteringRectangle[] whiteBalanceRegion = (flags & CameraHelper.MeteringRegion.AUTO_WHITE_BALANCE) != 0 && settings.hasAwbRegions() ? new MeteringRectangle[]{meteringRegion} : null;

    // These three entries take effect over three consecutive completed captures: AF AUTO, back to
    // continuous picture, then the regions.
    pendingRequests.add(new PendingRequest<>(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
    pendingRequests.add(new PendingRequest<>(CaptureRequest.CONTROL_AF_MODE, afMode));
    pendingRequests.add(new MeteringRequest<>(CaptureRequest.CONTROL_AF_MODE, afMode, focusRegion, exposureRegion, whiteBalanceRegion));
  }

  /**
   * Creates a reader only when settings give a RAW size; it holds at most 2 images.
   */
  private void createRawReader() {
    Size rawSize = settings.getRawSize();
    if (rawSize != null) {
      captureReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 2);
      captureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
          // Frames are taken only when a capture sink exists and canAcquire allows it;
          // acquireLatestImage drops older queued images. A frame goes to the sink only when
          // shouldSample and the ISO check both pass. Frames rejected by either check are closed
          // here, and delivered ones are left open.
          if (captureSink != null) {
            if (captureSink.canAcquire()) {
              try {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                  if (captureSink.shouldSample()) {
                    if (image.getHeight() > 0 && image.getWidth() > 0) {
                      if (settings.isIsoAllowed(sensorSensitivity)) {
                        captureSink.onFrame(image, HelperCaptureFormat.SENSOR_RAW, lastResult);
                      } else {
                        image.close();
                      }
                    }
                  } else {
                    image.close();
                  }
                }
              } catch (IllegalStateException e) {
              }
            }
          }
        }
      }, getHandler());
    }
  }

  /**
   * Needs previewSize, which startPreview sets first. Holds up to 4 images and turns noise
   * reduction off for each new preview.
   */
  private void createPreviewReader() {
    previewReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, 4);
    noiseReduction = false;
    // getHandler is null here unless a session thread is already running; ImageReader then calls
    // the listener on the calling thread's looper.
    previewReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        if (previewSink != null) {
          if (previewSink.canAcquire()) {
            try {
              Image image = reader.acquireLatestImage();
              if (image != null) {
                // Frames with empty dimensions or a rejected ISO are closed; delivered frames are
                // left open for the sink.
                if (image.getHeight() > 0 && image.getWidth() > 0) {
                  if (settings.isIsoAllowed(sensorSensitivity)) {
                    previewSink.onFrame(image, HelperCaptureFormat.YUV420P, lastResult);
                  } else {
                    image.close();
                  }
                } else {
                  image.close();
                }
              }
            } catch (IllegalStateException e) {
            }
          }
        }
      }
    }, getHandler());
  }

  private CameraDevice getCameraDevice() {
    return cameraDevice;
  }

  private Handler getHandler() {
    return handler;
  }

  private CameraCaptureSession getCaptureSession() {
    return captureSession;
  }

  private static boolean isHardwareSupported() {
    return settings.selectCamera();
  }

  /**
   * Session configuration runs from the scanner's connection callback, not from this call; if
   * configureSession fails, the camera is closed. Completed scans are ignored.
   */
  private void connectScanner() {
    MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
      @Override
      public void onMediaScannerConnected() {
        if (!configureSession()) {
          close();
        }
      }

      @Override
      public void onScanCompleted(String path, Uri outputUri) {}
    };
    mediaScanner = new MediaScannerConnection(SdkInitProvider.getAppContext(), mediaScannerConnectionClient);
    mediaScanner.connect();
  }

  /**
   * Returns true once session startup is posted. Requires previewReader, and in RAW mode
   * captureReader too; a missing reader reports Error_Configuration_Failed and a missing camera id
   * reports Error_Camera_Not_Available, both returning false.
   */
  boolean configureSession() {
    if (previewReader != null) {
      if (!rawFormat || captureReader != null) {
        // RAW mode configures the RAW reader's surface, otherwise the preview reader's.
        Surface targetSurface = rawFormat ? captureReader.getSurface() : previewReader.getSurface();
        settings.configureSurface(targetSurface);
        String cameraId = settings.getCameraId();
        if (cameraId != null) {
          // Session outputs are the preview surface and the preview reader, plus the RAW reader
          // when it exists.
          startSession(cameraId, captureReader == null ? Arrays.asList(previewSurface, previewReader.getSurface()) : Arrays.asList(previewSurface, previewReader.getSurface(), captureReader.getSurface()));
          return true;
        } else {
          onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
        }
      } else {
        onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
        return false;
      }
    } else {
      onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
    }
    return false;
  }

  int getImageBufferCount() {
    return imageBufferCount;
  }

  private void loadSettings(CameraHelper cameraObject) {
    String cameraId = settings.getCameraId();
    if (cameraId != null) {
      parseSettings((String) cameraObject.getConfiguredParameters(Integer.decode(cameraId), ""));
    }
  }

  void setImageBufferCount(int imageBufferCount) {
    this.imageBufferCount = imageBufferCount;
  }

  /**
   * The handler thread is created on first use and reused; SessionStarter is posted to it with
   * this wrapper, the surfaces and the camera id.
   */
  private void startSession(String cameraId, List<Surface> surfaces) {
    if (handlerThread == null) {
      handlerThread = new HandlerThread(TAG);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }
    handler.post(new SessionStarter(this, surfaces, cameraId));
  }

  /**
   * A null sink makes its reader's listener skip acquiring frames.
   */
  void setImageSinks(ImageSink previewSink, ImageSink captureSink) {
    this.previewSink = previewSink;
    this.captureSink = captureSink;
  }

  /**
   * Parses key=value pairs separated by ';'; for example,
   * "sensitivityThreshold=100;imageFormat=raw" sets the threshold and sensorSensitivity to 100 and
   * asks for RAW capture. Entries without '=' and unknown keys are skipped, text after a second
   * '=' is dropped, and a number that fails to parse is logged and the old value kept.
   */
  private void parseSettings(String configuredParameters) {
    if (configuredParameters != null) {
      String[] entries = configuredParameters.split(";");
      for (String entry : entries) {
        String[] keyValue = entry.split("=");
        String key = keyValue[0];
        if (key != null && keyValue.length > 1 && keyValue[1] != null) {
          if (key.contentEquals("sensitivityThreshold")) {
            try {
              sensorSensitivity = sensitivityThreshold = Integer.parseInt(keyValue[1]);
            } catch (Exception exception) {
              Log.e(TAG, "Failed to parse camera2 settings");
            }
          } else if (keyValue[0].contentEquals("imageFormat")) {
            try {
              // RAW is kept only at camera level Camera2_Raw; any other imageFormat value clears
              // rawFormat.
              rawFormat = keyValue[1].contentEquals("raw");
              rawFormat = rawFormat & cameraHelper.getCameraLevel() == CameraHelper.CameraLevel.Camera2_Raw;
            } catch (Exception exception) {
              Log.e(TAG, "Failed to parse camera2 settings");
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing unless both device and session exist. Adds every live output as a target and
   * resets noise reduction, edge, AE, AWB and AF modes, overriding any AF mode a pending request
   * left; flash mode and regions set through the queue remain in the builder.
   */
  private void startRepeatingRequest(CameraDevice cameraDevice, CameraCaptureSession captureSession) {
    if (cameraDevice != null && captureSession != null) {
      try {
        requestBuilder.addTarget(previewSurface);
        if (previewReader != null) {
          requestBuilder.addTarget(previewReader.getSurface());
        }
        if (captureReader != null) {
          requestBuilder.addTarget(captureReader.getSurface());
        }
        if (noiseReduction) {
          requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        } else {
          requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        }

        if (settings.hasEdgeModes()) {
          requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
        }

        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, getHandler());
      } catch (CameraAccessException | IllegalStateException e) {
        onError(e, CameraHelper.CameraError.Error_Access_Exception);
        close();
      } catch (IllegalArgumentException e) {
        onError(e, CameraHelper.CameraError.Error_Configuration_Failed);
        close();
      }
    }
  }

  /**
   * Closes the readers and releases the surfaces queued by close, then empties both lists so a
   * second call does nothing.
   */
  void releaseBuffers() {
    for (ImageReader reader : readersToClose) {
      reader.close();
    }
    readersToClose.clear();
    for (Surface surface : surfacesToRelease) {
      surface.release();
    }
    surfacesToRelease.clear();
  }

  /**
   * Typed key and value, so the value always matches the key's type; applyTo writes it into the
   * builder, where it persists for later requests.
   */
  private static class PendingRequest<T> {
    final CaptureRequest.Key<T> key;
    final T value;

    PendingRequest(CaptureRequest.Key<T> key, T value) {
      this.key = key;
      this.value = value;
    }

    void applyTo(CaptureRequest.Builder requestBuilder) {
      requestBuilder.set(key, value);
    }
  }

  /**
   * Overrides applyTo to write only the non-null AF, AE and AWB region arrays; the key and value
   * given to the constructor are stored but not written.
   */
  private static class MeteringRequest<T> extends PendingRequest<T> {
    MeteringRectangle[] afRegions;
    MeteringRectangle[] aeRegions;
    MeteringRectangle[] awbRegions;

    MeteringRequest(CaptureRequest.Key<T> key, T value, MeteringRectangle[] afRegions, MeteringRectangle[] aeRegions, MeteringRectangle[] awbRegions) {
      super(key, value);
      this.afRegions = afRegions;
      this.aeRegions = aeRegions;
      this.awbRegions = awbRegions;
    }

    @Override
    void applyTo(CaptureRequest.Builder requestBuilder) {
      if (afRegions != null) {
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
      }
      if (aeRegions != null) {
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
      }
      if (awbRegions != null) {
        requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, awbRegions);
      }
    }
  }
}
