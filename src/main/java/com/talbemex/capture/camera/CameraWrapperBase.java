/*
 * Holds the state and default behaviour shared by camera wrappers: the static singleton, preview
 * format and preview size, the helper used for configuration and error dispatch, the listener list
 * and the UI handler. Most methods are no-op or fixed-value defaults for a subclass to override;
 * CameraWrapper replaces the preview, torch, focus and metadata methods. Errors reach the app only
 * through notifyError, which forwards to the CameraHelper when one has been set.
 */
package com.talbemex.capture.camera;

import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides access to the camera device.
 */
public class CameraWrapperBase {

    /**
     * Camera singleton.
     */
    static CameraWrapperBase instance;

    /** Pixel format to use for the camera capture. */
    static int previewFormat;

    /**
     * Set through setCameraHelper; while it is null, errors passed to notifyError are dropped.
     */
    CameraHelper cameraHelper;

    /** Texture for the camera preview. */
    SurfaceTexture surfaceTexture;

    /** Holds a reference to the current registered subscribers. */
    final List<CameraNotifyListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set by setUIHandler for posting messages back to the UI; CameraWrapper sets it to the
     * handler given at each open.
     */
    Handler uiHandler = null;

    /**
     * Static, so it is shared by every wrapper; the base getPreviewSizeAsPoint returns it.
     */
    static Point previewSize;

    FocusState focusState;

    enum FocusState {
        Inactive,
        Focusing,
        Focused,
        Unfocused,
    }


    public static CameraWrapperBase get() {
        return instance;
    }

    /**
     * @return the camera orientation as a heading value (0 when up is 0 degrees, etc)
     */
    public static int getCameraOrientation() {
        // 90 is returned when no wrapper exists yet; otherwise the wrapper's own value, which
        // CameraWrapper reports as -1 before an orientation is applied.
        int ret = 90;
        CameraWrapperBase cam = get();

        if (cam != null) {
            ret = cam.getOrientation();
        }
        return ret;
    }

    public static boolean isUsingCamera2(){
        // True only when the current singleton is a Camera2Wrapper and Camera2 is reported as
        // supported.
        return (get() instanceof Camera2Wrapper) && Camera2Wrapper.isCamera2Supported();
    }

    void setCameraHelper(CameraHelper cameraHelper) {
        this.cameraHelper = cameraHelper;
    }

    /**
     * Add a listener that is informed when the camera is available.
     *
     * @param listener the listener
     */
    public void addCameraListener(CameraNotifyListener listener) {
        // The explicit block takes the same monitor that CameraWrapper holds while notifying
        // listeners, so an addition waits until a notification pass has finished.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }


    /**
     * @return adjusted rotation, always 0 in the base implementation
     */
    public int getAdjustedRotation() {
        return 0;
    }

    /**
     * @return pixel format as specified by android ImageFormat (see the constant list for options)
     */
    public int getPreviewFormat() {
        // -1 means the base class knows no format.
        return -1;
    }

    void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;

    }

    /**
     * Allow access to camera helper
     *
     * @return CameraHelper instance
     */
    public CameraHelper getCameraObject() {
        return cameraHelper;
    }

    /**
     * Call to query whether the current camera object supports region AE
     *
     * @return true if region AE is supported
     */
    public boolean isRegionAESupported() {
        return false;
    }

    public boolean isRegionAFSupported() {
        return false;
    }

    public boolean isRegionAWBSupported() {
        return false;
    }

    /**
     * @return Point that contains the preview size, if known, null if not.
     */
    public Point getPreviewSizeAsPoint() {
        return previewSize;
    }

    public boolean isTorchOn() {
        return false;
    }

    /**
     * @return true if the torch is supported, false otherwise
     */
    public boolean isTorchSupported() {
        return false;
    }

    /**
     * @return true if the camera is currently focusing; false otherwise
     */
    public boolean isFocusing() {
        // CameraWrapper sets focusState to Focused at construction.
        return focusState == FocusState.Focusing;
    }

    protected void onCameraClosed() {
    }

    /**
     * Remove and release a listener.
     *
     * @param listener the listener to remove
     */
    public void removeCameraListener(CameraNotifyListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    void setPreviewSize(Point point) {
        previewSize = point;
    }

    public void setTorch(boolean on) {
    }

    public void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Start the camera preview.
     *
     * @return true if the command succeeded false otherwise
     */
    boolean startPreview() {
        return false;
    }

    /**
     * Stop the camera preview.
     */
    void stopPreview() {
    }

    /**
     * Indicates that an autofocus has been requested.
     */
    public void triggerAutoFocus() {
    }

    public void triggerCenterFocus() {
    }

    public void triggerRegionFocus(RectF region, int flags) {
    }

    /**
     * Metadata obtained by the camera driver.
     *
     * @return Metadata object, if no metadata is available this returns null
     */
    public Metadata getMetadata() {
        return null;
    }

    /**
     * Transform a sensor-based rotation to match the natural orientation of the Android device.
     * @param sensorRotation rotation to adjust
     * @return adjusted rotation
     */
    public int getSensorToDeviceRotation(int sensorRotation) {
        return 0;
    }

    /**
     * @return the camera orientation as a heading value (0 when up is 0 degrees, etc)
     */
    public int getOrientation() {
        return 0;
    }

    /**
     * Is the surface current for this activity
     * @param texture surface texture to match
     * @return true if the surface texture matches the current one, false if not
     */
    boolean isCurrentSurface(SurfaceTexture texture) {
        // Compares references, not contents, so only the exact texture object passed to
        // setSurfaceTexture matches; null matches while no texture has been set.
        return surfaceTexture == texture;
    }

    protected void onError(Throwable t, CameraHelper.CameraError error) {

    }

    /**
     * Error notify.
     * @param error Error type to notify
     */
    void notifyError(CameraHelper.CameraError error) {
        // Copies the field to a local so the null check and the call use the same helper.
        CameraHelper helper = cameraHelper;
        if (helper != null) {
            helper.dispatchError(error);
        }
    }

}
