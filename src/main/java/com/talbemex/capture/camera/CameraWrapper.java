/*
 * Drives the android.hardware.Camera device for capture through one background HandlerThread.
 * Public calls such as open, startPreview, setTorch and the focus triggers only post messages. The
 * worker maps each message to a command and runs it through a three-state machine (starting,
 * preview stopped, preview running), dropping commands that don't fit the current state. Getters
 * such as isTorchOn and getMetadata read the cached Camera.Parameters on the calling thread while
 * the worker refreshes that cache. Calls are expected in the order open, startPreview,
 * configureCameraBuffers, then focus or torch requests, and stopPreview before close, which blocks
 * until the worker answers.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Provides access to the camera device.
 */
@SuppressWarnings("deprecation")
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback {

    private static final String TAG = "CameraWrapper";
    /**
     * These strings are the focus mode values Camera.Parameters uses; continuous-picture is chosen
     * at open when supported, and auto is used only for support checks and the two-pass focus
     * cycle.
     */
    private static final String FOCUS_MODE_CONTINUOUS = "continuous-picture";
    private static final String FOCUS_MODE_AUTO = "auto";
    private static final String TORCH_FLASH_MODE = "torch";
    private static final String OFF_FLASH_MODE = "off";
    private static final int MSG_TORCH_CHANGED = 100;

    /**
     * torchOn holds the requested torch state and torchPending stays true until that state has
     * been written to the device, which can only happen once the camera is open.
     */
    private boolean torchPending = false;
    private boolean torchOn = false;
    /**
     * Set while beginAutoFocusCycle has switched the device to auto mode, so onAutoFocus knows to
     * restore savedFocusMode and scan again.
     */
    private boolean focusModeChanging = false;

    /**
     * Display orientation currently applied to the camera, -1 if not set.
     */
    private static int displayOrientation = -1;
    private ViewGroup container = null;
    /**
     * Cached once per successful open; startAutoFocus and beginAutoFocusCycle do nothing while it
     * is false.
     */
    private boolean autoFocusSupported = false;
    private String savedFocusMode;
    /**
     * Cache of the last parameters read from or written to the device; refreshParameters,
     * applyFocusMode, applyTorchMode and openCamera overwrite it, releaseCamera sets it to null,
     * and the getters read it without touching the device.
     */
    private Camera.Parameters parameters;
    private Camera.Size previewSize;
    /**
     * Becomes true at the end of a successful open; until then isTorchSupported derives support
     * from the cached parameters instead of torchSupported.
     */
    private boolean parametersReady = false;
    /**
     * Filled from the preview format during open; attachPreviewCallbacks uses its bitsPerPixel to
     * size the frame buffers.
     */
    private PixelFormat pixelFormat = null;
    private boolean torchSupported;

    /**
     * Every camera operation runs on this thread; the public methods only post requests to it.
     */
    private CameraWorkerThread workerThread;

    /**
     * Camera instance.
     */
    private Camera camera = null;
    /**
     * Guards start and stop against repeated calls and gates attachPreviewCallbacks.
     */
    private boolean previewRunning = false;
    /**
     * One callback object is reused across preview sessions and is told the frame format and size
     * before each attach.
     */
    private final PreviewFrameCallback previewCallback = new PreviewFrameCallback();

    /**
     * Camera singleton.
     */
    private CameraWrapper() {

        focusState = FocusState.Focused;

        // Starting the worker here means requests posted right after construction are held until
        // the worker's handler exists, not lost.
        workerThread = new CameraWorkerThread(this);
        workerThread.start();
    }

    /**
     * Factory method.
     *
     * @return singleton instance of camera wrapper
     */
    public static CameraWrapper create() {
        // Uses the static instance field of the base class, so every call after the first returns
        // the same wrapper, and get returns null until create has run.
        if (instance == null) {
            instance = new CameraWrapper();
        }
        return (CameraWrapper) instance;
    }

    /**
     * Start auto focus using currently set focus mode.
     */
    private void startAutoFocus() {
        // Runs one autofocus scan in whatever focus mode is set; cancelling first drops a scan
        // still in progress so the callback registered here is the one that fires. Called only
        // from the worker in the preview-running state.
        try {
            // Cancel currently pending autofocus, and register a new listener
            if ((autoFocusSupported) && (camera != null)) {
                camera.cancelAutoFocus();
                camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * @return singleton instance of camera wrapper.
     */
    public static CameraWrapper get() {
        return (CameraWrapper) instance;
    }

    /**
     * Initiate auto focus process with auto mode.
     */
    private void beginAutoFocusCycle() {
        // Two-pass focus: the current mode is saved, the device is switched to auto and scanned,
        // and onAutoFocus then restores the saved mode and scans again. For example, from
        // continuous-picture the sequence is auto scan, restore continuous-picture, second scan.
        try {
            // Cancel currently pending autofocus, set flag to indicate we're restoring mode
            if ((autoFocusSupported) && (camera != null)) {
                camera.cancelAutoFocus();
                focusModeChanging = true;
                // get current focus mode set in parameters
                parameters = camera.getParameters();
                savedFocusMode = parameters.getFocusMode();
                applyFocusMode(FOCUS_MODE_AUTO);
                camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * Queries the device, so the answer is only meaningful after the camera is open, and the call
     * also refreshes the cached parameters.
     */
    private boolean isAutoFocusSupported() {
        return isFocusModeSupported(FOCUS_MODE_AUTO);
    }

    /**
     * Close the camera device, blocking until the operation has completed.
     */
    public void close() {
        // The worker releases this permit after releasing the camera or, when a close request
        // doesn't fit its state, without closing anything. Waiting here from the worker thread
        // itself would never return, and an interrupt makes close return before the worker has
        // answered.
        Semaphore waitForClose = new Semaphore(0);
        workerThread.requestClose(waitForClose);
        try {
            waitForClose.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void configureCameraBuffers() {
        // Buffers are attached only in the preview-running state, so this must follow startPreview
        // or the request is dropped.
        workerThread.requestConfigureBuffers();
    }

    /**
     * @return cached camera parameters
     */
    public Camera.Parameters getCachedParameters() {
        // Returns the wrapper's own cached object, which is null before a successful open and
        // after close.
        return parameters;
    }

    /**
     * @return camera metadata
     */
    @Override
    public Metadata getMetadata() {
        // Copies the field to a local so the null check and the Metadata construction see the same
        // object if the worker replaces the cache in between.
        Metadata metadata = null;
        Camera.Parameters params = parameters;
        if (params != null) {
            metadata = new Metadata(params);
        }
        return metadata;
    }

    /**
     * @return orientation of the camera
     */
    @Override
    public int getOrientation() {
        // Returns -1 until an orientation has been applied after open, and again after close.
        return displayOrientation;
    }

    /**
     * @return the pixel format that is set in the camera device
     */
    @Override
    public int getPreviewFormat() {
        // Reads the live device instead of the cache, so it needs an open camera.
        return camera.getParameters().getPreviewFormat();
    }

    /**
     * @return Point that contains the preview size, if known, null if not.
     */
    @Override
    public Point getPreviewSizeAsPoint() {
        // null before open and after close; the size is the one read back from the device after
        // configuration.
        Point ret = null;
        if (parameters != null) {
            ret = new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
        }
        return ret;
    }

    /**
     * Reads current torch state.
     *
     * @return true if flash mode is torch (on), false if not
     */
    @Override
    public boolean isTorchOn() {
        boolean ret = false;
        try {
            // Reflects the cached parameters, which applyTorchMode updates only after the device
            // accepted the change, so a request still pending reads as off. Any flash mode other
            // than torch, compared ignoring case, counts as off.
            Camera.Parameters params = parameters;
            if (params != null) {
                String flash = params.getFlashMode();
                if ((flash != null) && !(flash.isEmpty())) {
                    ret = flash.compareToIgnoreCase(TORCH_FLASH_MODE) == 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
        }
        return ret;
    }

    /**
     * @return true if the torch is supported, false otherwise
     */
    @Override
    public boolean isTorchSupported() {

        // After open completes, the support cached at open is returned; before that, support is
        // derived from whatever parameters are cached, and with no cache the stored torchSupported
        // is returned.
        boolean ret = torchSupported;

        if ((!parametersReady) && (parameters != null)) {
            ret = hasTorchMode(parameters);
        }
        return ret;
    }

    /**
     * Callback for auto focus
     *
     * @param success true if the autofocus was successful, false otherwise
     * @param camera  the camera
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Cancelling after each scan releases the focus lock the scan leaves. When the callback
        // ends the auto pass started by beginAutoFocusCycle, the saved mode is restored and a
        // second scan starts; that second callback finds the flag cleared and only cancels.
        try {
            // Checks the wrapper's field rather than the callback's camera argument, so a callback
            // arriving after close does nothing.
            if (CameraWrapper.this.camera != null) {
                CameraWrapper.this.camera.cancelAutoFocus();
                if (focusModeChanging) {
                    // restore focus mode that was previous saved
                    focusModeChanging = false;
                    applyFocusMode(savedFocusMode);
                    // start another autofocus cycle with the restored mode
                    CameraWrapper.this.camera.autoFocus(this);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }

    /**
     * Open the camera and assign the provided preview texture
     *
     * @param texture   the surface texture to be used for the preview
     * @param container view group container
     * @param handler   handler on which to return information back to the ui thread
     */
    public void open(SurfaceTexture texture, ViewGroup container, Handler handler) {

        // The arguments are bundled because a worker message carries a single object; the open
        // runs later on the worker, and its outcome reaches callers through the listeners or
        // notifyError, not a return value.
        OpenParams openParams = new OpenParams();
        openParams.texture = texture;
        openParams.container = container;
        openParams.handler = handler;

        workerThread.requestOpen(openParams);
    }

    /**
     * Set the torch state to on or off. The request is handled asynchronously on the camera
     * worker thread.
     * @param torchState true = turn it on; false = turn it off.
     */
    @Override
    public void setTorch(boolean torchState) {
        // Accepted in every state: before open the request is recorded and written when the
        // preview starts.
        workerThread.requestTorch(torchState);
    }

    /**
     * Start the camera preview.
     *
     * @return true if the command succeeded false otherwise
     */
    @Override
    public boolean startPreview() {
        // Always returns true because the request is only posted; the worker acts on it only in
        // the preview-stopped state.
        workerThread.requestStartPreview();
        return true;
    }

    /**
     * Stop the camera preview. The request is handled asynchronously on the camera worker thread.
     */
    @Override
    public void stopPreview() {
        // The worker acts on this only while the preview is running.
        workerThread.requestStopPreview();
    }

    /**
     * Indicates that an autofocus has been requested.
     */
    @Override
    public void triggerAutoFocus() {
        // Dropped by the worker unless the preview is running, as is triggerCenterFocus.
        workerThread.requestAutoFocus();
    }

    /**
     * Indicates that a centered focus is requested
     */
    @Override
    public void triggerCenterFocus() {
        workerThread.requestCenterFocus();
    }

    @Override
    public void triggerRegionFocus(RectF focusRect, int flags) {
        // No focus change is made here; the request is only logged.
        Log.i(TAG, "Region focus is not supported on Camera1 devices");
    }

    /**
     * Attach the camera preview callbacks to the active camera instance.
     */
    private void attachPreviewCallbacks() {
        // Needs an open camera, a running preview and a known preview size; otherwise nothing is
        // attached.
        if ((camera != null) && (previewRunning) && (previewSize != null)) {

            previewCallback.setPreviewSize(previewFormat, previewSize);

            // Frame size in bytes: for example a 1280 by 720 preview at 12 bits per pixel needs
            // 1280 * 720 * 12 / 8 = 1,382,400 bytes.
            int frameSize = previewSize.width * previewSize.height *
                    pixelFormat.bitsPerPixel / 8;

            // Each failed allocation triggers a collection and skips that slot, so between zero
            // and three buffers end up queued.
            int bufferCount = 0;

            // Allocate up to three preview buffers, skipping any that can't be allocated
            for (int i = 0; i < 3; i++) {
                byte[] buffer = null;
                try {
                    buffer = new byte[frameSize];
                } catch (OutOfMemoryError ex) {
                    System.gc();
                }

                if (buffer != null) {
                    camera.addCallbackBuffer(buffer);
                    bufferCount++;
                }
            }

            // add the callback, without buffers if none could be allocated
            if (bufferCount != 0) {
                // With buffers the device fills and returns the queued arrays; the plain callback
                // used otherwise has the device allocate a new array for every frame.
                camera.setPreviewCallbackWithBuffer(previewCallback);
            } else {
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * Query the current camera parameters, used internally to keep cached parameters up-to-date.
     *
     * @return current cached camera parameters, on error will return NULL
     */
    private Camera.Parameters refreshParameters() {
        // Returns null and leaves the cache unchanged when the camera is closed or getParameters
        // throws.
        try {
            if (camera != null) {
                parameters = camera.getParameters();
                return parameters;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Applies the mounting orientation of camera 0 as the display orientation; adding 360 and
     * taking the remainder folds a negative value into 0 to 359, so -90 becomes 270 and 90 stays
     * 90. The device call is skipped when the value equals the one already applied, and the -1
     * reset at close forces it after each open.
     */
    private void applyDisplayOrientation() {

        if (camera == null) {
            return;
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, camInfo);

        int rotation = camInfo.orientation;
        int adjRotation = (rotation + 360) % 360;

        // Check if this is the same prior setting, if so don't make the call
        if ((displayOrientation == -1) || (adjRotation != displayOrientation)) {
            camera.setDisplayOrientation(adjRotation);
            displayOrientation = adjRotation;
        }

    }

    private void startCameraPreview() {

        // Repeated start requests while the preview runs do nothing.
        if ((camera != null) && (!previewRunning)) {
            try {
                camera.startPreview();
                previewRunning = true;
                // A torch request made before the preview started is written now.
                if (torchPending) {
                    applyTorchMode();
                }
            } catch (RuntimeException e) {
                // A failed start is reported as an I/O error and previewRunning stays false.
                notifyError(CameraHelper.CameraError.Error_IO_Exception);
                e.printStackTrace();
            }
        }
    }

    private void stopCameraPreview() {

        // Any running scan is cancelled first, ignoring failures, so none is left running while
        // the preview stops.
        if ((camera != null) && (previewRunning)) {
            try {
                camera.cancelAutoFocus();
            } catch (Exception ignored) {
            }
            camera.stopPreview();
            // Detaching the callback ends frame delivery; the torch flags are cleared, so a torch
            // request made earlier is not reapplied on the next start.
            camera.setPreviewCallback(null);
            previewRunning = false;
            torchOn = false;
            torchPending = false;
        }
    }

    /**
     * @param params camera params
     * @return true if torch mode is supported, false otherwise.
     */
    private boolean hasTorchMode(Camera.Parameters params) {

        // A null mode list, a list without torch, or any exception while reading it all give
        // false.
        boolean ret = false;

        try {
            List<String> modes = params.getSupportedFlashModes();

            if (modes == null) {
                return false;
            }

            ret = modes.contains(TORCH_FLASH_MODE);

            if (!ret) {
                return false;
            }

        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Apply the torch mode to the camera. Use this only with parameters that have been checked
     */
    private void applyTorchMode() {

        // Does nothing unless a request is pending; with the camera closed or parameters
        // unreadable the flag stays set, so startCameraPreview retries it later.
        if (torchPending) {
            try {
                // get parameters
                if (camera != null) {
                    Camera.Parameters params = refreshParameters();
                    if (params != null) {
                        if (torchOn) {
                            // If request is for torch mode on, set flash mode to torch
                            params.setFlashMode(TORCH_FLASH_MODE);
                        } else {
                            // otherwise turn the flash off
                            params.setFlashMode(OFF_FLASH_MODE);
                        }
                        // Pending autofocus is cancelled before the parameters are written.
                        camera.cancelAutoFocus();
                        camera.setParameters(params);

                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(MSG_TORCH_CHANGED);
                        }

                        // clear the pending flag
                        torchPending = false;

                        // finally set our cached parameters
                        parameters = params;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to set camera parameters");
                e.printStackTrace();
            }
        }
    }

    /**
     * @param mode focus mode to look for
     * @return true if the requested focus mode is supported, false otherwise
     */
    private boolean isFocusModeSupported(String mode) {

        // Reads the supported list through refreshParameters, so each call also replaces the
        // cached parameters; false when the camera is closed, the list is null or empty, or the
        // read fails.
        boolean ret = false;

        try {
            if (camera != null) {
                Camera.Parameters params = refreshParameters();
                if (params != null) {
                    List<String> modes = params.getSupportedFocusModes();
                    if ((modes != null) && (modes.size() > 0)) {
                        ret = modes.contains(mode);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }

        return ret;
    }

    /**
     * @return true if the camera device has a camera
     */
    static boolean hasCamera(Context context) {
        // Checks for any camera on the device, while openCamera always opens id 0.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Opens camera 0 and configures it. Runs on the camera worker thread.
     *
     * @param texture   the surface texture to be used for the preview
     * @param container view group container
     * @param handler   handler on which to return information back to the ui thread
     * @return true if the camera is open, false otherwise
     */
    private boolean openCamera(SurfaceTexture texture, ViewGroup container, Handler handler) {

        this.container = container;

        // check already open
        if (camera != null) {
            // already open
            Log.e(TAG, "Attempting to open camera that is already open.");
            return true;
        }

        uiHandler = handler;

        // Tries Camera.open(0) up to three times, sleeping one second after each failure, so a
        // busy camera can block the worker for about three seconds before
        // Error_No_Cameras_Available is reported.
        if (hasCamera(SdkInitProvider.getAppContext())) {

            for (int retryCount = 0; retryCount < 3; retryCount++) {

                try {
                    // most devices will have a rear camera at 0 id
                    camera = Camera.open(0);

                } catch (Exception e) {
                    // ignore
                }

                if (camera != null) {
                    // camera open
                    Camera.Parameters param;
                    try {
                        // The helper builds the configuration for camera 0 starting from the
                        // device defaults; a failure aborts the open with a configuration error.
                        param = (Camera.Parameters) cameraHelper.getConfiguredParameters(0,
                                camera.getParameters());
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting camera parameters");
                        notifyError(CameraHelper.CameraError.Error_Configuration_Failed);
                        return false;
                    }

                    // if continuous-picture is supported, then set it to param
                    if (isFocusModeSupported(FOCUS_MODE_CONTINUOUS)) {
                        // The support check above refreshes the cached parameters from the device,
                        // so the cache holds pre-configuration values until the end of the open.
                        param.setFocusMode(FOCUS_MODE_CONTINUOUS);
                    }

                    // look up the pixel format, needed by downstream processes
                    pixelFormat = new PixelFormat();
                    // The pixel format comes from the requested preview format, looked up before
                    // the parameters are written.
                    PixelFormat.getPixelFormatInfo(param.getPreviewFormat(), pixelFormat);

                    // set the camera parameters
                    try {
                        camera.setParameters(param);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while setting camera parameters, params: " + param.flatten(), e);
                        notifyError(CameraHelper.CameraError.Error_Configuration_Failed);
                        return false;
                    }

                    // try to turn off denoise. Different device may have different parameter key, just catch the exception
                    try {
                        // Denoise is written in a separate call, so a device that rejects the key
                        // keeps the configuration already applied.
                        param.set("denoise", "denoise-off");
                        camera.setParameters(param);
                    } catch (Throwable t) {
                        Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", t);
                    }

                    // configure orientation
                    applyDisplayOrientation();

                    // configure preview texture
                    try {
                        camera.stopPreview();

                        camera.setPreviewTexture(texture);
                    } catch (IOException ioe) {
                        // The error is reported only while this texture is still the current
                        // surface, so a failure on a texture that has since been replaced stays
                        // silent; either way the open fails.
                        if (isCurrentSurface(texture)) {
                            notifyError(CameraHelper.CameraError.Error_IO_Exception);
                            ioe.printStackTrace();
                        }
                        // I/O exception setting the preview, we can't use this camera
                        return false;
                    }

                    // use param to get image format and preview size
                    param = refreshParameters();
                    // Format and size are taken from parameters read back from the device, not
                    // from the ones written.
                    CameraWrapperBase.previewFormat = param.getPreviewFormat();
                    previewSize = param.getPreviewSize();

                    // cache focus and torch support for the opened camera
                    autoFocusSupported = isAutoFocusSupported();

                    // Torch support is cached from the same read-back parameters; isTorchSupported
                    // uses it from here on.
                    torchSupported = hasTorchMode(param);

                    parametersReady = true;
                    this.parameters = param;

                    // notify anyone listening
                    synchronized (listeners) {
                        // Iterating holds the list's monitor, which a synchronizedList needs
                        // during iteration, and each listener's exception is swallowed so the rest
                        // are still notified.
                        for (CameraNotifyListener l : listeners) {
                            try {
                                l.onCameraAvailable();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    return true;
                }

                // camera could not be opened, wait before retrying
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        Log.e(TAG, "Couldn't acquire camera");

        // After a failed open the worker stays in the starting state, so another open request can
        // be tried.
        torchSupported = false;
        notifyError(CameraHelper.CameraError.Error_No_Cameras_Available);
        return false;
    }

    /**
     * Releases the device and resets per-open state: the cached parameters and orientation are
     * cleared so the next open applies them again. The permit is released only inside the camera
     * check; the worker calls this in the preview-stopped state, which is reached only after a
     * successful open, and after a failed open.
     */
    private void releaseCamera(Semaphore waitForClose) {

        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
            container = null;
            displayOrientation = -1;
            parameters = null;

            waitForClose.release();
        }
    }

    /**
     * Records the requested torch state and applies it to the camera.
     * @param on turn it on
     */
    private void requestTorch(boolean on) {
        // Set the torch state, mark torch update as pending
        torchOn = on;
        torchPending = true;

        // apply to camera
        applyTorchMode();
    }

    /**
     * Does nothing when the mode is unsupported or the camera is closed; on success the written
     * parameters become the cache. Because isFocusModeSupported also refreshes, the device
     * parameters are read twice.
     */
    private void applyFocusMode(String mode) {
        try {
            if ((isFocusModeSupported(mode)) && (camera != null)) {
                Camera.Parameters p = refreshParameters();
                if (p != null) {
                    p.setFocusMode(mode);
                    camera.setParameters(p);
                    this.parameters = p;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }

    /**
     * Transform a sensor-based rotation to match the natural orientation of the Android device.
     * @param sensorRotation rotation to adjust
     * @return adjusted rotation
     */
    @Override
    public int getSensorToDeviceRotation(int sensorRotation) {
        return 0;
    }

    /**
     * Holds a request posted before the worker's handler exists, until onLooperPrepared forwards
     * it.
     */
    private static class WorkerMessage {
        final int what;
        final Object obj;

        WorkerMessage(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }
    }

    /**
     * Carries the open arguments as the single object of a worker message.
     */
    private static class OpenParams {
        SurfaceTexture texture;
        ViewGroup container;
        Handler handler;
    }

    /**
     * Owns the message loop that all camera work runs on; requests are posted as MSG_ codes, and
     * handleMessage maps each to an M_ command that dispatchCommand checks against the current
     * state.
     */
    private static class CameraWorkerThread extends HandlerThread {

        // worker states
        private static final int STARTING_STATE = 0;
        /**
         * A successful open moves from starting to preview stopped, start preview moves to preview
         * running, stop preview returns to stopped, and close returns to starting.
         */
        private static final int PREVIEW_STOPPED_STATE = 1;
        private static final int PREVIEW_RUNNING_STATE = 2;

        // commands handled by dispatchCommand
        private static final int M_OPEN_CAMERA = 0;
        private static final int M_START_PREVIEW = 1;
        private static final int M_SET_DISPLAY = 2;
        private static final int M_CALLBACK_BUFFER = 3;
        private static final int M_AUTO_FOCUS = 4;
        private static final int M_AUTO_FOCUS_MODE = 5;
        private static final int M_TORCH_ON_OFF = 6;
        private static final int M_CLOSE_PREVIEW = 7;
        private static final int M_CLOSE_CAMERA = 8;

        // messages posted to the worker handler
        private static final int MSG_START_PREVIEW = 1;
        private static final int MSG_STOP_PREVIEW = 2;
        private static final int MSG_SET_DISPLAY = 3;
        private static final int MSG_OPEN_CAMERA = 4;
        private static final int MSG_CLOSE_CAMERA = 7;
        private static final int MSG_CONFIGURE_BUFFERS = 8;
        private static final int MSG_AUTO_FOCUS = 9;
        private static final int MSG_CENTER_FOCUS = 10;
        private static final int MSG_TORCH = 11;


        private final CameraWrapper cameraWrapper;
        private int state;
        /**
         * One-permit semaphore used as a mutex between enqueue and the flush in onLooperPrepared,
         * so a request either lands in pendingMessages before the flush or goes straight to the
         * handler after it, keeping requests in posting order.
         */
        private final Semaphore lock;
        private final ConcurrentLinkedQueue<WorkerMessage> pendingMessages;
        /**
         * Created on the worker's own thread once its looper is ready; null until then.
         */
        private Handler handler;

        CameraWorkerThread(CameraWrapper wrapper) {
            super("CameraWorkerThread");
            cameraWrapper = wrapper;
            this.state = STARTING_STATE;
            lock = new Semaphore(1);
            pendingMessages = new ConcurrentLinkedQueue<>();
        }

        /**
         * Commands that don't fit the current state are dropped, not retried: for example a start
         * preview before open, or autofocus while the preview is stopped, has no effect. In the
         * starting state only open and torch are accepted, and a failed open keeps the state at
         * starting.
         */
        private void dispatchCommand(int what, Object obj) {
            // stays true when the command was not handled in the current state
            boolean pendingCommand = true;

            switch (state) {

                case STARTING_STATE:
                    switch (what) {
                        case M_OPEN_CAMERA:
                            if (obj != null) {
                                OpenParams openParams = (OpenParams) obj;
                                if (cameraWrapper.openCamera(openParams.texture,
                                        openParams.container, openParams.handler)) {
                                    state = PREVIEW_STOPPED_STATE;
                                    pendingCommand = false;
                                } else {
                                    // a camera opened but left unconfigured is released
                                    cameraWrapper.releaseCamera(new Semaphore(0));
                                }
                            }
                            break;
                        case M_TORCH_ON_OFF:
                            if (obj != null) {
                                cameraWrapper.requestTorch((Boolean)obj);
                                pendingCommand = false;
                            }
                            break;
                    }
                    break;
                case PREVIEW_STOPPED_STATE:
                    switch (what) {
                        case M_START_PREVIEW:
                            cameraWrapper.startCameraPreview();
                            state = PREVIEW_RUNNING_STATE;
                            pendingCommand = false;
                            break;
                        case M_SET_DISPLAY:
                            if (obj != null) {
                                cameraWrapper.applyDisplayOrientation();
                                pendingCommand = false;
                            }
                            break;
                        case M_TORCH_ON_OFF:
                            if (obj != null) {
                                cameraWrapper.requestTorch((Boolean)obj);
                                pendingCommand = false;
                            }
                            break;
                        case M_CLOSE_CAMERA:
                            if (obj != null) {
                                cameraWrapper.releaseCamera((Semaphore) obj);
                                state = STARTING_STATE;
                                pendingCommand = false;
                            }
                            break;
                    }
                    break;
                case PREVIEW_RUNNING_STATE:
                    switch (what) {
                        case M_CALLBACK_BUFFER:
                            cameraWrapper.attachPreviewCallbacks();
                            pendingCommand = false;
                            break;
                        case M_CLOSE_PREVIEW:
                            cameraWrapper.stopCameraPreview();
                            state = PREVIEW_STOPPED_STATE;
                            pendingCommand = false;
                            break;
                        case M_AUTO_FOCUS:
                            cameraWrapper.startAutoFocus();
                            pendingCommand = false;
                            break;
                        case M_AUTO_FOCUS_MODE:
                            cameraWrapper.beginAutoFocusCycle();
                            pendingCommand = false;
                            break;
                        case M_SET_DISPLAY:
                            if (obj != null) {
                                cameraWrapper.applyDisplayOrientation();
                                pendingCommand = false;
                            }
                            break;
                        case M_TORCH_ON_OFF:
                            if (obj != null) {
                                cameraWrapper.requestTorch((Boolean)obj);
                                pendingCommand = false;
                            }
                            break;
                    }
                    break;
            }

            // an unhandled close request must still release the waiting caller
            if (pendingCommand) {
                // This covers a close sent before open or while the preview is running, so close
                // returns without the device being released.
                if (what == M_CLOSE_CAMERA) {
                    Semaphore waitOnMe = (Semaphore) obj;
                    if (waitOnMe != null) {
                        waitOnMe.release();
                    }
                }
            }
        }

        void requestStopPreview() {
            enqueue(MSG_STOP_PREVIEW, null);
        }

        void requestAutoFocus() {
            enqueue(MSG_AUTO_FOCUS, null);
        }

        void requestCenterFocus() {
            enqueue(MSG_CENTER_FOCUS, null);
        }

        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();

            try {
                // The lock is held while the handler is created and the backlog flushed, so no
                // enqueue can slip a message in between.
                lock.acquire();
                // Bound to this thread's looper, so handleMessage and every camera call it makes
                // run on the worker.
                handler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case MSG_START_PREVIEW:
                                dispatchCommand(M_START_PREVIEW, null);
                                break;
                            case MSG_STOP_PREVIEW:
                                dispatchCommand(M_CLOSE_PREVIEW, null);
                                break;
                            case MSG_SET_DISPLAY:
                                dispatchCommand(M_SET_DISPLAY, null);
                                break;
                            case MSG_OPEN_CAMERA:
                                dispatchCommand(M_OPEN_CAMERA, msg.obj);
                                break;
                            case MSG_CLOSE_CAMERA:
                                dispatchCommand(M_CLOSE_CAMERA, msg.obj);
                                break;
                            case MSG_CONFIGURE_BUFFERS:
                                dispatchCommand(M_CALLBACK_BUFFER, null);
                                break;
                            case MSG_AUTO_FOCUS:
                                dispatchCommand(M_AUTO_FOCUS, null);
                                break;
                            case MSG_CENTER_FOCUS:
                                dispatchCommand(M_AUTO_FOCUS_MODE, null);
                                break;
                            case MSG_TORCH:
                                dispatchCommand(M_TORCH_ON_OFF, msg.obj);
                                break;

                            default:
                                super.dispatchMessage(msg);
                                break;
                        }
                    }
                };

                // forward messages queued before the handler existed
                WorkerMessage msg;
                while ((msg = pendingMessages.poll()) != null) {
                    handler.obtainMessage(msg.what, msg.obj).sendToTarget();
                }
            } catch(InterruptedException e){
                e.printStackTrace();
            }finally{
                lock.release();
            }
        }

        /**
         * Callable from any thread; before the handler exists the request is stored and forwarded
         * in order once the looper is ready.
         */
        private void enqueue(int what, Object object) {
            try {
                lock.acquire();
                if (handler != null) {
                    handler.obtainMessage(what, object).sendToTarget();
                } else {
                    pendingMessages.add(new WorkerMessage(what, object));
                }
            } catch(InterruptedException e){
                e.printStackTrace();
            } finally{
                lock.release();
            }
        }

        void requestConfigureBuffers() { enqueue(MSG_CONFIGURE_BUFFERS, null); }

        /**
         * Pending start-preview and open messages are removed first so they don't run ahead of the
         * close; before the handler exists the removal ends in the caught exception and requests
         * waiting in pendingMessages are kept.
         */
        void requestClose(Semaphore waitForClose) {
            try {
                handler.removeMessages(MSG_START_PREVIEW);
                handler.removeMessages(MSG_OPEN_CAMERA);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            enqueue(MSG_CLOSE_CAMERA, waitForClose);
        }

        void requestOpen(OpenParams openParams) {
            enqueue(MSG_OPEN_CAMERA, openParams);
        }

        void requestTorch(boolean on) {
            // The boolean is boxed to a Boolean, which dispatchCommand unboxes.
            enqueue(MSG_TORCH, on);
        }

        void requestStartPreview() {
            enqueue(MSG_START_PREVIEW, null);
        }

    }
}
