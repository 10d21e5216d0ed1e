package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.util.Range;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;

import java.nio.ByteBuffer;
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
    /** The caller's camera configuration, if any (else the SDK's recommended one). */
    private CameraConfigurationListener configuration;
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
        helper.setConfigurationListener(configuration);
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

        // stopped and started again, as on a screen's pause and resume: the start reports the camera running
        view.stopCamera();
        HostCamera.reset();
        assertTrue(view.startCamera());
        run(() -> HostCamera.request != null);
        assertTrue(errors.isEmpty());
    }

    /** The back camera's Camera2 settings: no RAW_SENSOR output, and an ISO range of 100 to 3200 scaled to a ceiling of 1600 at threshold 50. */
    @Test
    public void camera2SettingsWithoutRawOutputAndWithAScaledIsoCeiling() throws Exception {
        HostCamera.addBackCamera();
        shadowOf(host.app.getSystemService(CameraManager.class).getCameraCharacteristics("0"))
                .set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        int threshold = Camera2Wrapper.sensitivityThreshold;
        Camera2Wrapper.sensitivityThreshold = 50;
        try {
            CameraSettings settings = new CameraSettings(35);
            assertTrue(settings.selectCamera());
            assertNull(settings.getRawSize());
            assertTrue(settings.isIsoAllowed(1599));
            assertFalse(settings.isIsoAllowed(2000));
            settings.updateMaxIso(2400);
            assertTrue(settings.isIsoAllowed(2000));
        } finally {
            Camera2Wrapper.sensitivityThreshold = threshold;
        }
    }

    /** A plane larger than the one kept, as after a change of resolution, is copied whole. */
    @Test
    public void aLargerPlaneIsCopiedIntoAKeptPlane() {
        ByteBuffer larger = ByteBuffer.allocateDirect(32).put(31, (byte) 7);
        ImagePlane kept = ImagePlane.allocate(16);
        kept.copy(new Image.Plane() {
            public int getRowStride() { return 8; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return larger; }
        });
        assertEquals(7, kept.mPlane.get(31));
        assertEquals(8, kept.mRowStride);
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
        // the torch change is reported to the handler the view opened the camera with
        HostCamera.run(() -> view.handler.hasMessages(100), false);
        helper.triggerCenterFocus();
        run(() -> "torch".equals(HostCamera.opened.getParameters().getFlashMode())
                && shadowOf(HostCamera.opened).hasRequestedAutoFocus());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void camera1OpenThatFailsReleasesTheCameraAndTheNextOpenSucceeds() {
        HostCamera.addBackCamera();
        CameraApiOverride.getInstance().setForceCamera1(true);
        boolean[] failed = {false};
        // the caller's configuration fails the first time
        configuration = new CameraConfigurationListener() {
            public Object onConfigureCamera(int cameraId, Object value) {
                if (!failed[0]) {
                    failed[0] = true;
                    throw new IllegalStateException("not ready");
                }
                return value;
            }

            public Point onConfigureResolution(int cameraId) {
                return null;
            }
        };
        openCamera(true);
        run(() -> !errors.isEmpty());
        assertEquals(CameraHelper.CameraError.Error_Configuration_Failed, errors.get(0));
        Camera first = HostCamera.opened;
        run(() -> shadowOf(first).isReleased());

        view.stopCamera();
        view.startCamera();
        run(() -> HostCamera.opened != first && helper.getResolution() != null);
        assertEquals(1, errors.size());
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
        HostCamera.disconnect();
        Intent[] alert = new Intent[1];
        run(() -> (alert[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        // the disconnected camera is closed and its thread ended
        Camera2Wrapper camera2 = (Camera2Wrapper) CameraWrapperBase.get();
        run(() -> camera2.cameraDevice == null && camera2.handler == null);
        assertEquals(AlertDialogActivity.class.getName(), alert[0].getComponent().getClassName());
        assertEquals(CameraHelper.CameraError.Error_Camera_Disconnected.ordinal(), alert[0].getIntExtra("ErrorCode", -1));

        Robolectric.buildActivity(AlertDialogActivity.class, alert[0]).setup();
        assertEquals(host.app.getString(com.talbemex.dms.R.string.error_camera_text_disconnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
