/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

/** Frame metadata. */
public interface ImageInfo {
    int getRotationDegrees();
}
