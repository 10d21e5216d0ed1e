/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose decoder is
 * Android-native code that cannot run on this host: only the members the app calls. The decoding
 * is handed on to ZXing.
 */
package com.google.mlkit.vision.barcode;

/** Makes scanners. */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
