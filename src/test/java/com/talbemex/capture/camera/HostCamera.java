package com.talbemex.capture.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.common.BitMatrix;

import kr.co.cytevik.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import session.KbManager;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric, the host, plays the camera device. Its own camera shadows cover both APIs
 * (ShadowCamera; ShadowCameraManager, ShadowCameraDeviceImpl, ShadowImageReader); the shadows
 * here, registered in robolectric.properties, add what the host leaves out: what a surface is
 * (format, size, consumer), the planes of an image, the repeating request and the abort of a
 * capture session, and the Camera1 device that was opened. The static methods add a camera to
 * the host and let it stream a frame of what it sees, as a device does.
 */
public class HostCamera {
    public static volatile Camera opened;
    public static volatile CaptureRequest request;
    /** What the camera sees (null: nothing): black where set, on white, in the middle of each frame. */
    public static volatile BitMatrix picture;
    private static CameraCaptureSession.CaptureCallback callback;
    private static CameraCaptureSession session;
    private static Handler handler;
    /** Set by disconnect: the device is gone, and its capture session's abort throws as a device's does. */
    private static volatile boolean disconnected;

    /** Runs the camera threads (and the main looper with its clock, if asked) until the condition holds; fails after 10 s. */
    public static void run(BooleanSupplier condition, boolean mainLooper) {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (mainLooper) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        } while (!condition.getAsBoolean());
    }

    /** A fresh app process with the camera permission given: the SDK's singletons unset, a device that has streamed nothing. */
    public static AppHost freshProcess() {
        AppHost host = new AppHost(null);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        ReflectionHelpers.setStaticField(KbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraWrapperBase.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraSurfaceRepository.class, "instance", null);
        reset();
        return host;
    }

    /** A device that has streamed nothing yet. */
    public static void reset() {
        opened = null;
        request = null;
        picture = null;
        disconnected = false;
    }

    /** Camera2: the device is disconnected (another app took the camera), and the camera's state callback hears it. */
    public static void disconnect() {
        disconnected = true;
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
    }

    /** A back camera on both APIs: Camera1 id 0; Camera2 id "0", FULL, with a torch and YUV outputs. */
    public static void addBackCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);
    }

    /**
     * Camera2: the device fills each image reader the repeating request targets and reports the
     * capture, focused.
     */
    public static void streamFrame() {
        final CaptureRequest frameRequest = request;
        for (Surface target : frameRequest.getTargets()) {
            if (readerOf(target) != null) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED).build();
        handler.post(() -> callback.onCaptureCompleted(session, frameRequest, result));
    }

    /** Camera1: the device hands the preview callback one NV21 frame of the preview size. */
    public static void previewFrame() {
        Camera.Size size = opened.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        paint(ByteBuffer.wrap(frame), size.width, size.height, size.width);
        shadowOf(opened).invokePreviewCallback(frame);
    }

    /** Puts the picture, if any, in a frame's luma plane. */
    private static void paint(ByteBuffer luma, int width, int height, int rowStride) {
        BitMatrix seen = picture;
        if (seen == null) return;
        int left = (width - seen.getWidth()) / 2, top = (height - seen.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = x - left, py = y - top;
                boolean black = px >= 0 && py >= 0 && px < seen.getWidth() && py < seen.getHeight() && seen.get(px, py);
                luma.put(y * rowStride + x, (byte) (black ? 0 : 255));
            }
        }
    }

    private static ImageReader readerOf(Surface surface) {
        return surface.getClass().getName().endsWith("$FakeSurface")
                ? ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader") : null;
    }

    /** An image reader's surface takes its reader's format and size; any other is a GPU texture. */
    @Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
    public static class Surfaces {
        @Implementation
        protected static int nativeDetectSurfaceType(Surface surface) {
            ImageReader reader = readerOf(surface);
            return reader != null ? reader.getImageFormat() : ImageFormat.PRIVATE;
        }

        @Implementation
        protected static int nativeDetectSurfaceDimens(Surface surface, int[] dimensions) {
            ImageReader reader = readerOf(surface);
            if (reader != null) {
                dimensions[0] = reader.getWidth();
                dimensions[1] = reader.getHeight();
            }
            return 0;
        }

        @Implementation
        protected static long nativeDetectSurfaceUsageFlags(Surface surface) {
            return readerOf(surface) != null ? HardwareBuffer.USAGE_CPU_READ_OFTEN : HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE;
        }
    }

    /** A YUV 4:2:0 image: a full-size luma plane and two quarter-size chroma planes, in direct buffers. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                int rowStride = i == 0 ? reader.getWidth() : reader.getWidth() / 2;
                int rows = i == 0 ? reader.getHeight() : reader.getHeight() / 2;
                ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * rows);
                if (i == 0) paint(buffer, reader.getWidth(), reader.getHeight(), rowStride);
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass, from(image.getClass(), image),
                        from(int.class, rowStride), from(int.class, 1), from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }

    /** Keeps the session's repeating request, which the device then streams. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl realSession;

        @Implementation(minSdk = Build.VERSION_CODES.P)
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            HostCamera.request = request;
            HostCamera.callback = callback;
            HostCamera.handler = handler;
            HostCamera.session = realSession;
            return 1;
        }

        /** Nothing is in flight to abort; once the device is disconnected it throws, as a device's session does. */
        @Implementation(minSdk = Build.VERSION_CODES.P)
        protected void abortCaptures() throws CameraAccessException {
            if (disconnected) throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        }
    }

    /** Keeps the Camera1 device that was opened. */
    @Implements(Camera.class)
    public static class Camera1 extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            return opened = ShadowCamera.open(cameraId);
        }
    }
}
