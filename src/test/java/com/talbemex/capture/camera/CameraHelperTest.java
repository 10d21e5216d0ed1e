package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.co.cytevik.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import session.KbManager;

/**
 * The SDK's camera as its detector view drives it: a CameraSurfaceView in a screen, a CameraHelper
 * built on it with the default (Camera2) level, data and error listeners, then the preview surface,
 * torch and focus; Robolectric plays the camera (HostCamera).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    private final List<ImageData> frames = new CopyOnWriteArrayList<>();
    private final List<CameraHelper.CameraError> errors = new CopyOnWriteArrayList<>();
    private AppHost host;
    private CameraSurfaceView view;
    private CameraHelper helper;
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void freshProcess() {
        host = HostCamera.freshProcess();
        // The SDK is up before its detector view: the knowledge base and the stored Camera1 flag are loaded.
        HostCamera.run(() -> KbManager.getInstance().isReady() && CameraApiOverride.getInstance().isInitialized(), false);
    }

    @After
    public void closeScreen() {
        if (view != null) {
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            helper.release();
            run(() -> true);
        }
    }

    /** The detector view's steps: its camera view in a screen, the helper, the listeners, the surface. */
    private void openCamera(boolean withErrorListener) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraSurfaceView(screen);
        screen.setContentView(view);
        helper = CameraHelper.Builder().setCameraSurfaceView(view).build();
        helper.setDataListener(frames::add);
        helper.setErrorListener(withErrorListener ? errors::add : null);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
    }

    /** Runs the main looper, with its clock, and the camera threads until the condition holds. */
    private static void run(BooleanSupplier condition) {
        HostCamera.run(condition, true);
    }

    @Test
    public void camera2FramesTorchAndFocusReachTheCamera() {
        HostCamera.addBackCamera();
        openCamera(true);
        run(() -> HostCamera.request != null);
        assertTrue(CameraWrapperBase.get() instanceof Camera2Wrapper);

        run(() -> {
            HostCamera.streamFrame();
            return !frames.isEmpty();
        });
        ImageData frame = frames.get(0);
        assertEquals(HelperCaptureFormat.YUV420P, frame.mImageFormat);
        assertEquals(1280, frame.mWidth);
        assertEquals(720, frame.mHeight);
        assertEquals(3, ((ImagePlane[]) frame.mImageData).length);

        helper.setTorch(true);
        helper.setFocusPoint(view.getWidth() / 2f, view.getHeight() / 2f, 0, CameraHelper.MeteringRegion.AUTO_ALL);
        run(() -> {
            HostCamera.streamFrame();
            return HostCamera.request.get(CaptureRequest.CONTROL_AF_REGIONS) != null;
        });
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) HostCamera.request.get(CaptureRequest.FLASH_MODE));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void forcedCamera1FramesTorchAndFocusReachTheCamera() {
        HostCamera.addBackCamera();
        CameraApiOverride.getInstance().setForceCamera1(true);
        openCamera(true);
        run(() -> HostCamera.opened != null && helper.getResolution() != null);
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);

        run(() -> {
            HostCamera.previewFrame();
            return !frames.isEmpty();
        });
        ImageData frame = frames.get(0);
        assertEquals(HelperCaptureFormat.YUV420, frame.mImageFormat);
        assertEquals(HostCamera.opened.getParameters().getPreviewSize().width, frame.mWidth);
        assertEquals(HostCamera.opened.getParameters().getPreviewSize().height, frame.mHeight);

        helper.setTorch(true);
        helper.triggerCenterFocus();
        run(() -> "torch".equals(HostCamera.opened.getParameters().getFlashMode())
                && shadowOf(HostCamera.opened).hasRequestedAutoFocus());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void unavailableCameraReportsItsError() {
        // A device without a camera: the Camera1 path finds none to open.
        openCamera(true);
        run(() -> !errors.isEmpty());
        assertEquals(CameraHelper.CameraError.Error_No_Cameras_Available, errors.get(0));
    }

    @Test
    public void camera2ErrorWithoutListenerIsShownToTheUser() {
        HostCamera.addBackCamera();
        openCamera(false);
        run(() -> HostCamera.request != null);
        shadowOf(host.app.getSystemService(CameraManager.class)).triggerDisconnect();
        Intent[] alert = new Intent[1];
        run(() -> (alert[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(AlertDialogActivity.class.getName(), alert[0].getComponent().getClassName());
        assertEquals(CameraHelper.CameraError.Error_Camera_Disconnected.ordinal(), alert[0].getIntExtra("ErrorCode", -1));

        Robolectric.buildActivity(AlertDialogActivity.class, alert[0]).setup();
        assertEquals(host.app.getString(com.talbemex.dms.R.string.error_camera_text_disconnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
