/*
 * Opens a camera by id on the wrapper's handler thread and configures a preview capture session
 * over the given surfaces. The device callbacks, and then the session callbacks, arrive on that
 * same handler, and they write the device, the request builder and the session into the wrapper in
 * that order. Every failure, whether a thrown exception or a failure callback, goes through fail,
 * which reports a CameraError and then closes the wrapper.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.List;

/**
 * Opens the Camera2 device and its capture session for Camera2Wrapper, on the wrapper's handler
 * thread. Once the session is configured the wrapper holds the device, a preview request builder
 * and the session, and notifyCameraAvailable starts the repeating request. A failure goes to the
 * wrapper's onError, and the wrapper is closed.
 */
class SessionStarter implements Runnable {
    private final Camera2Wrapper wrapper;
    /**
     * Outputs the capture session is configured with.
     */
    private final List<Surface> surfaces;
    private final String cameraId;

    SessionStarter(Camera2Wrapper wrapper, List<Surface> surfaces, String cameraId) {
        this.wrapper = wrapper;
        this.surfaces = surfaces;
        this.cameraId = cameraId;
    }

    @Override
    public void run() {
        CameraManager manager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Passing wrapper.handler makes every callback below run on the wrapper's thread.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    wrapper.cameraDevice = device;
                    try {
                        // The builder exists before the session is configured, so it is already
                        // set when onConfigured hands control to the wrapper.
                        wrapper.requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                wrapper.captureSession = session;
                                wrapper.notifyCameraAvailable();
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                fail(null, CameraHelper.CameraError.Error_Configuration_Failed);
                            }
                        }, wrapper.handler);
                    } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                        fail(e, CameraHelper.CameraError.Error_Configuration_Failed);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // The device is stored even here, so the wrapper holds it when fail closes the
                    // wrapper.
                    wrapper.cameraDevice = device;
                    fail(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    wrapper.cameraDevice = device;
                    // The in-use and max-cameras codes map to Error_Camera_Already_Open; any other
                    // device error code maps to Error_Camera_Not_Available.
                    fail(null, error == ERROR_CAMERA_IN_USE || error == ERROR_MAX_CAMERAS_IN_USE
                            ? CameraHelper.CameraError.Error_Camera_Already_Open
                            : CameraHelper.CameraError.Error_Camera_Not_Available);
                }
            }, wrapper.handler);
        } catch (CameraAccessException | SecurityException e) {
            // openCamera throws synchronously when camera access is denied or not permitted, and
            // throws IllegalArgumentException for an unknown id.
            fail(e, CameraHelper.CameraError.Error_Access_Exception);
        } catch (IllegalArgumentException e) {
            fail(e, CameraHelper.CameraError.Error_Camera_Not_Available);
        }
    }

    /**
     * Reports the error before closing, so the listener sees it first; t is null for failures that
     * come from callbacks.
     */
    private void fail(Throwable t, CameraHelper.CameraError error) {
        wrapper.onError(t, error);
        wrapper.close();
    }
}
