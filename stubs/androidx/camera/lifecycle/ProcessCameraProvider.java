/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which needs a
 * camera device that this host lacks: only the members the app calls. It binds use cases to
 * androidx.camera.core.FileCamera, the stand-in device.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private FileCamera camera;

    private ProcessCameraProvider() {
    }

    /** The process-wide provider, ready at once. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /** Binds the use cases to the camera for as long as the owner is started; replaces an earlier binding. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        camera = new FileCamera(owner, useCases);
        return camera;
    }

    public void unbindAll() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }
}
