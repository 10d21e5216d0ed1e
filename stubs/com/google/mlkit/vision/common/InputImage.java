/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose decoder is
 * Android-native code that cannot run on this host: only the members the app calls. The decoding
 * is handed on to ZXing.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** A picture to scan, with the rotation that turns it upright. */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
