package com.talbemex.capture.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.image.DetectionRegion;

import reader.BackgroundExecutor;
import session.KbManager;

/**
 * CameraHelper centralizes the logic to both run and configure the camera within the SDK.
 */
public class CameraHelper {

    private CameraDataListener dataListener;
    private CameraErrorListener errorListener;
    private CameraRegionListener regionListener;
    private CameraConfigurationListener configurationListener;
    private CameraNotifyListener notifyListener;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private final CameraLevel cameraLevel;
    private CameraSurfaceView surfaceView;

    private int initAttempts = 0;

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private CameraLevel cameraLevel = CameraLevel.Camera2;
        private CameraDataListener dataListener;
        private CameraErrorListener errorListener;
        private CameraRegionListener regionListener;
        private CameraConfigurationListener configurationListener;
        private CameraNotifyListener notifyListener;
        private TextureView.SurfaceTextureListener surfaceTextureListener;
        private CameraSurfaceView surfaceView;

        private Builder() {}

        public CameraHelper build() {
            return new CameraHelper(cameraLevel, dataListener, configurationListener, errorListener,
                    notifyListener, surfaceTextureListener, regionListener, surfaceView);
        }

        public Builder setCameraLevel(CameraLevel cameraLevel) {
            this.cameraLevel = cameraLevel;
            return this;
        }

        public Builder setDataListener(CameraDataListener dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        public Builder setErrorListener(CameraErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setRegionListener(CameraRegionListener regionListener) {
            this.regionListener = regionListener;
            return this;
        }

        public Builder setCameraSurfaceView(CameraSurfaceView cameraSurfaceView) {
            this.surfaceView = cameraSurfaceView;
            return this;
        }

        public Builder setConfigurationListener(CameraConfigurationListener configurationListener) {
            this.configurationListener = configurationListener;
            return this;
        }

        public Builder setNotifyListener(CameraNotifyListener notifyListener) {
            this.notifyListener = notifyListener;
            return this;
        }

        public Builder setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
            this.surfaceTextureListener = surfaceTextureListener;
            return this;
        }
    }

    private CameraHelper(CameraLevel cameraLevel,
                         CameraDataListener dataListener,
                         CameraConfigurationListener configurationListener,
                         CameraErrorListener errorListener,
                         CameraNotifyListener notifyListener,
                         TextureView.SurfaceTextureListener surfaceTextureListener,
                         CameraRegionListener regionListener,
                         CameraSurfaceView surfaceView) {
        this.cameraLevel = cameraLevel;
        KbManager.getInstance();
        // if dataListener is not set up here, we will attach listeners using setDataListener
        this.dataListener = dataListener;
        this.configurationListener = configurationListener;
        this.errorListener = errorListener;
        this.notifyListener = notifyListener;
        this.surfaceTextureListener = surfaceTextureListener;
        this.regionListener = regionListener;
        this.surfaceView = surfaceView;

        CameraSurfaceRepository.getInstance().registerHelper(this, surfaceView);

        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            initializeCameraObjects();
        }

        scheduleCameraInit();
    }

    private void scheduleCameraInit() {
        BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                initAttempts++;
                if (!CameraApiOverride.getInstance().isInitialized()) {
                    if (initAttempts < 2) {
                        scheduleCameraInit();
                    } else {
                        Log.e("CameraHelper", "Camera: CameraApiOverride not initialized");
                    }
                } else {
                    if (CameraWrapperBase.get() == null) {
                        if (cameraLevel == CameraLevel.Camera1 || !Camera2Wrapper.isCamera2Supported()) {
                            CameraWrapper.create();
                        } else {
                            Camera2Wrapper.create();
                        }
                        initializeCameraObjects();
                    }
                }
            }
        });
    }

    private void initializeCameraObjects() {
        Log.i("CameraHelper", "Camera: initializeCameraObjects");
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            if (notifyListener != null) {
                wrapper.addCameraListener(notifyListener);
            }
        }
    }

    /**
     * Return the configured camera level.
     */
    CameraLevel getCameraLevel() {
        return cameraLevel;
    }

    /**
     * Return the configured region listener.
     */
    CameraRegionListener getRegionListener() {
        return regionListener;
    }

    /**
     * Check whether the camera permission has been granted.
     */
    public static boolean haveCameraPermission() {
        return SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get a camera parameter value from the configuration listener or the recommended defaults.
     */
    Object getConfiguredParameters(int cameraId, Object value) {
        if (configurationListener != null) {
            return configurationListener.onConfigureCamera(cameraId, value);
        } else {
            return Manager.getInstance().getRecommendedCameraParameters(cameraId, value);
        }
    }

    /**
     * Return the preview resolution from the configuration listener or the recommended defaults.
     */
    Point getConfiguredResolution(int cameraId) {
        if (configurationListener != null) {
            return configurationListener.onConfigureResolution(cameraId);
        } else {
            return Manager.getInstance().getRecommendedResolution(cameraId);
        }
    }

    /**
     * Attach the surface view and register this helper with the running camera.
     */
    void attachSurfaceView(CameraSurfaceView view) {
        if (surfaceView == null || !surfaceView.equals(view)) {
            surfaceView = view;
        }
        if (surfaceTextureListener != null) {
            surfaceView.addSurfaceTextureListener(surfaceTextureListener);
        }
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setCameraHelper(this);
        }
    }

    /**
     * Dispatch the errors to the handling application.
     *
     * @param error CameraError that should be dispatched to the hosting application.
     */
    void dispatchError(CameraError error) {
        if (errorListener != null) {
            errorListener.onError(error);
        } else {
            Intent alertIntent = new Intent(SdkInitProvider.getAppContext(), AlertDialogActivity.class);
            alertIntent.putExtra("ErrorCode", error.ordinal());
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SdkInitProvider.getAppContext().startActivity(alertIntent);
        }
    }

    /**
     * Pass a preview frame to the data listener.
     */
    void dispatchPreviewFrame(ImageData data) {
        if (dataListener != null) {
            dataListener.onPreviewFrame(data);
        }
    }

    /**
     * Return the current camera rotation for the open camera.
     *
     * @return An integer value with the rotation, or 90 when no camera is open.
     */
    public int getCameraRotation() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.getOrientation();
        }
        return 90;
    }

    /**
     * Return a metadata object containing information about the currently running camera.
     *
     * @return A metadata instance, or null when no camera is open.
     */
    public Metadata getMetadata() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.getMetadata();
        }
        return null;
    }

    /**
     * Returns the normalized region which the preview fills at the display resolution.
     *
     * @return A normalized rectangle which specifies how the camera preview is seen at the display
     * resolution.  This is not the resolution of the preview stream.
     */
    public RectF getRectForVisibleSurface() {
        RectF region = new RectF(0, 0, 1, 1);
        if (surfaceView != null) {
            region = surfaceView.getVisibleRegion();
        }
        return(region);
    }

    /**
     * Return the resolution of the camera preview.
     *
     * @return Point instance containing the resolution of the camera preview.
     */
    public Point getResolution() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.getPreviewSizeAsPoint();
        }
        return null;
    }

    /**
     * Returns whether the camera is currently focusing
     *
     * @return true if camera is focusing, false if otherwise
     */
    public boolean isCameraFocusing() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            return wrapper.isFocusing();
        }
        return false;
    }

    /**
     * Returns whether Region AE is supported
     *
     * @return true if supported else false
     */
    public boolean isRegionAESupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null && wrapper.isRegionAESupported();
    }

    /**
     * Returns whether Region AF is supported
     *
     * @return true if supported else false
     */
    public boolean isRegionAFSupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null && wrapper.isRegionAFSupported();
    }

    /**
     * Returns whether Region AWB is supported
     *
     * @return true if supported else false
     */
    public boolean isRegionAWBSupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null && wrapper.isRegionAWBSupported();
    }

    /**
     * Return a boolean value which is true if torch is currently on
     *
     * @return true if the torch flashlight is currently on
     */
    public boolean isTorchOn() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null && wrapper.isTorchOn();
    }

    /**
     * Return a boolean value which is true if torch is supported by the running camera
     *
     * @return Returns true if the torch is supported by the running camera instance
     */
    public boolean isTorchSupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null && wrapper.isTorchSupported();
    }

    /**
     * Release the camera.
     */
    public void release() {
         CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper instanceof Camera2Wrapper) {
            ((Camera2Wrapper)wrapper).releaseBuffers();
        }

        CameraSurfaceRepository.getInstance().unregisterHelper(this);

        dataListener = null;
        errorListener = null;
        regionListener = null;
        configurationListener = null;
        setNotifyListener(null);
        setUIHandler(null);
        notifyListener = null;
    }

    /**
     * Set the image buffer count used by a Camera2 camera.
     *
     * @param count Integer value describing the number of buffers to be maintained by the camera.
     */
    public void setCamera2ImageBufferCount(int count) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper instanceof Camera2Wrapper) {
            ((Camera2Wrapper)wrapper).setImageBufferCount(count);
        }
    }

    /**
     * Configure the listener that will be utilized during configuration of the camera.
     *
     * @param listener CameraConfigurationListener instance which provides notification from the
     *                 SDK to allow for configuration of the camera.
     */
    public void setConfigurationListener(CameraConfigurationListener listener) {
        configurationListener = listener;
    }

    /**
     * Attach a preview data listener.
     *
     * @param dataListener Data listener which will receive preview frames.
     */
    public void setDataListener(CameraDataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Attach a camera error listener
     *
     * @param listener Listener which will receive a notification when the camera has encountered
     *                 an error.
     */
    public void setErrorListener(CameraErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Set the camera's focus to a region around the tap point, using the modes defined by
     * incomingArea.  The focus region extends 0.05 around the normalized tap point.
     *
     * @param x tap x-coord
     * @param y tap y-coord
     * @param displayRotation display rotation in degrees, subtracted from the camera orientation
     * @param incomingArea region modes defined by MeteringRegion values
     */
    public void setFocusPoint(float x, float y, int displayRotation, int incomingArea) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            View view = surfaceView;

            if (wrapper.getPreviewSizeAsPoint() != null && view != null) {
                RectF visibleRegion = getRectForVisibleSurface();

                int visibleWidth = view.getWidth();
                int visibleHeight = view.getHeight();

                int completeWidth = (int)(visibleWidth / visibleRegion.width() + 0.5f);
                int completeHeight = (int)(visibleHeight / visibleRegion.height() + 0.5f);

                x += (completeWidth - visibleWidth) / 2.0f;
                y += (completeHeight - visibleHeight) / 2.0f;

                //  camera rotation in deg
                int rotation = (wrapper.getOrientation() - displayRotation + 360) % 360;

                float focusX, focusY;
                switch (rotation){
                    case 90:
                        focusX = y;
                        focusY = completeWidth - x;
                        break;
                    case 180:
                        focusX = completeWidth - x;
                        focusY = completeHeight - y;
                        break;
                    case 270:
                        focusX = completeHeight - y;
                        focusY = x;
                        break;
                    default:
                        focusX = x;
                        focusY = y;
                        break;
                }

                int cameraWidth, cameraHeight;
                if (rotation == 90 || rotation == 270) {
                    cameraWidth = completeWidth;
                    cameraHeight = completeHeight;
                } else {
                    cameraWidth = completeHeight;
                    cameraHeight = completeWidth;
                }

                float relativeFocusX = focusX / cameraHeight;
                float relativeFocusY = focusY / cameraWidth;

                RectF focusRectF = new RectF(
                        Math.max(relativeFocusX - 0.05f, 0),
                        Math.max(relativeFocusY - 0.05f, 0),
                        Math.min(relativeFocusX + 0.05f, 1),
                        Math.min(relativeFocusY + 0.05f, 1)
                );

                // focus is configured here.
                wrapper.triggerRegionFocus(focusRectF, incomingArea);
            }
        }
    }

    @Deprecated
    public void setFocusRegion(DetectionRegion region, int incomingRegion) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            RectF focusRegion = region.getRect();
            wrapper.triggerRegionFocus(focusRegion, incomingRegion);
        }
    }

    /**
     * Set the notification listener.
     *
     * @param listener CameraNotifyListener instance which will receive notices about the state
     *                 of the camera.
     */
    public void setNotifyListener(CameraNotifyListener listener) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (notifyListener != null && wrapper != null) {
            wrapper.removeCameraListener(notifyListener);
        }
        if (listener == null) {
            return;
        }
        notifyListener = listener;
        if (wrapper != null) {
            wrapper.addCameraListener(notifyListener);
        }
    }

    /**
     * Set the region listener.
     *
     * @param regionListener CameraRegionListener instance to be used by the camera.
     */
    public void setRegionListener(CameraRegionListener regionListener) {
        this.regionListener = regionListener;
    }

    /**
     * Set the surface texture listener on the attached CameraSurfaceView.
     *
     * @param listener SurfaceTextureListener instance which will receive the notifications about
     *                 the SurfaceTexture interface.
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        if (surfaceView != null) {
            surfaceView.setSurfaceTextureListener(listener);
        }
    }

    /**
     * Turn the torch on or off.
     *
     * @param toggleTorch A boolean to turn the torch on and off of the camera
     */
    public void setTorch(boolean toggleTorch) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setTorch(toggleTorch);
        }
    }

    /**
     * Set the handler for the camera on which events and UI components will be run.
     *
     * @param handler Handler to utilize for running the UI components registered with the camera.
     */
    public void setUIHandler(Handler handler) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.setUIHandler(handler);
        }
    }

    @Deprecated
    public void startPreview() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.startPreview();
        }
    }

    @Deprecated
    public void stopPreview() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.stopPreview();
        }
    }

    /**
     * Camera error codes
     */
    public enum CameraError {
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Configuration_Failed
    }

    /**
     *
     * Enum specifying camera configuration level
     */
    public enum CameraLevel {
        Camera1,
        Camera2,
        @Deprecated
        Camera2_Raw
    }

    /**
     *
     * Enum specifying metering regions and auto modes
     */
    public enum MeteringRegion {
        af(1),
        ae(2),
        awb(4);

        private final int mask;

        MeteringRegion(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }

        public static int AUTO_FOCUS = af.getMask();
        public static int AUTO_EXPOSURE = ae.getMask();
        public static int AUTO_WHITE_BALANCE = awb.getMask();
        public static int AUTO_ALL = AUTO_FOCUS | AUTO_EXPOSURE | AUTO_WHITE_BALANCE;
    }

    public static String getDescriptionForErrorCode(CameraError error) {
        switch (error) {
            case None:
                return SdkInitProvider.getAppContext().getString(R.string.error_success);
            case Error_Access_Exception: // camera permissions denied
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
            case Error_Camera_Not_Available:
            case Error_No_Cameras_Available:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
            case Error_Camera_Already_Open:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
            case Error_Camera_Disconnected:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
            case Error_Configuration_Failed:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
            case Error_IO_Exception:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_io_error);
            default:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
        }
    }

    /**
     * Trigger a center region focus.
     */
    public void triggerCenterFocus() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            wrapper.triggerCenterFocus();
        }
    }

    public static boolean deviceHasCamera() {
        try {
            return CameraWrapper.hasCamera(SdkInitProvider.getAppContext());
        } catch (SecurityException ex) {
            return false;
        }
    }
}
