/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

/** Still capture; the app declares it but never builds or binds one. */
public final class ImageCapture extends UseCase {
}
