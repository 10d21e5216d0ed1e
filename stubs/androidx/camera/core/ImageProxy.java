/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;

/** One analysis frame: a YUV_420_888 Image and the same picture as a bitmap. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    Bitmap toBitmap();

    ImageInfo getImageInfo();

    @Override
    void close();
}
