/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose decoder is
 * Android-native code that cannot run on this host: only the members the app calls. The decoding
 * is handed on to ZXing.
 */
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;

/** The formats to look for (a bit set of Barcode.FORMAT_ values) and whether to look hard. */
public final class BarcodeScannerOptions {
    final int formats;
    final boolean allPotentialBarcodes;

    private BarcodeScannerOptions(int formats, boolean allPotentialBarcodes) {
        this.formats = formats;
        this.allPotentialBarcodes = allPotentialBarcodes;
    }

    public static final class Builder {
        private int formats = Barcode.FORMAT_ALL_FORMATS;
        private boolean allPotentialBarcodes;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public Builder enableAllPotentialBarcodes() {
            allPotentialBarcodes = true;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats, allPotentialBarcodes);
        }
    }
}
