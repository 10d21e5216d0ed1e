/*
 * Parses a dot-separated path into five fields once, in the constructor, and answers
 * classification and value questions from those fields. Most predicates are substring tests on the
 * grid, protocol and version strings. A fixed 16-character substitution, paired with an "R" suffix
 * on the version, converts the value between its hex and obscured forms. For watermark paths, the
 * subtype is derived from the version number and read from the hex value's leading bits.
 */
package com.talbemex.dms.imported;

import app.resolver.ResolverUtils;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.Locale;

/**
 * CPM path parsed into its grid, protocol, type, version and value parts.
 */
public class CpmBase {

    private final String cpmPath;
    private String protocol = "";
    private String grid = "";
    private String typeString = "";
    private String version = "";
    private String value = "";

    /**
     * Lookup tables for obscureValueString: each character maps to the one at the same position in
     * the other table, so the two tables reverse each other.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'};
    private static final char[] OBSCURE_DIGITS = {'1', 'C', '6', 'A', '9', 'D', '2', '5', '7', '4', 'B', 'E', '0', '3', 'F', '8'};

    /**
     * The ASCII group-separator character; a CODE128 value that starts with it is classed as
     * GS1-128 rather than plain Code128.
     */
    public static final char FNC1Char = 0x1d;


    public CpmBase(String cpmPath) {
        this.cpmPath = cpmPath;

        parseParts();
    }

    /**
     * A null or empty path leaves every field as the empty string, so the predicates simply return
     * false instead of throwing.
     */
    private void parseParts() {
        if (cpmPath == null || cpmPath.isEmpty()) return;


        // The limit of 5 keeps any further dots inside value; for example, a secure-watermark
        // value starting "ed2." survives intact.
        String[] parts = cpmPath.split("[.]", 5);
        // With fewer than five parts, indexing throws and is caught; fields assigned before the
        // failure keep their parts and the rest stay "".
        try {
            this.grid = parts[0];
            this.protocol = parts[1];
            this.typeString = parts[2];
            this.version = parts[3];
            this.value = parts[4];

        } catch (Exception e) {
            // not a valid CPM
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for anything that is not a 1D barcode, so the EAN/UPC checks below see an empty
     * string in that case.
     */
    public String getBarcodeValue() {
        if (is1DBarCode()) {
            return getValue();
        }

        return "";
    }

    public String getCpmPath() {
        return cpmPath;
    }

    public String getGrid() {
        return grid;
    }

    public String getObscuredCpmPath(boolean forward) {
        // Plain payloads pass through unchanged; otherwise the value is substituted and the
        // version gains or loses its trailing "R" marker.
        if (ResolverUtils.isPlainPayload(new Payload(cpmPath)))
            return cpmPath;

        StringBuilder sb = new StringBuilder();

        String obscuredValue = obscureValueString(forward);
        String obscuredVersion;
        if (forward) {
            obscuredVersion = version + "R";
        } else {
            // Drops the last character, expected to be the "R" added on the forward pass.
            obscuredVersion = version.substring(0, version.length() - 1);
        }

        return sb.append(grid).append(".").append(protocol).append(".").append(typeString).append(".")
                .append(obscuredVersion).append(".").append(obscuredValue).toString();
    }


    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns -1 when this is not an image watermark, is obscured (its value bits are hidden and
     * its version carries the "R" marker) or the adjusted version is unlisted.
     */
    public int getSubType() {
        if (version != null && isImageWatermark() && !isObscured()) {
            // Skips the leading "v": "v9" becomes 9, and a GC42 "v5" becomes 105 after
            // adjustVersion.
            int vernum = Integer.parseInt(version.substring(1));
            vernum = adjustVersion(vernum);
            switch (vernum) {
                case 9:
                    // Version 9 keeps its subtype in the low 2 bits of the first hex byte: a value
                    // starting "0E" gives 0x0E & 3 = 2.
                    return (Integer.parseInt(getValue().substring(0, 2), 16)) & 0x03;
                case 8:
                    BigInteger bi = new BigInteger(getValue(), 16);
                    // Version 8 keeps it in the top 6 bits of a 64-bit value: "0400000000000000"
                    // is 2^58, so shifting by 58 gives 1.
                    return bi.shiftRight(58).intValue();
                case 5:
                case 6:
                case 7:
                case 11:
                case 100:
                case 105:
                    return 0;
            }
        }

        return -1;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getValue() {
        return value;
    }

    /**
     * Adjustment applies only when the path is GC42 and not also GC41, which keeps the two version
     * ranges from colliding in the switches.
     */
    private int adjustVersion(int version) {
        // GC42 versions are offset by 100
        if (!isImageWatermarkGC41() && isImageWatermarkGC42()) {
            version += 100;
        }
        return version;
    }

    /**
     * Must agree with getSubType and getValueForVersionAndSubtype: 2 bits for v9, 6 for v8, none
     * for the plain versions, -1 for unknown.
     */
    private int subTypeBitWidth(int version) {
        switch (version) {
            case 9:
                return 2;
            case 8:
                return 6;
            case 5:
            case 6:
            case 7:
            case 11:
            case 100:
            case 105:
                return 0;
        }
        return -1;
    }

    /**
     * Returns -1 when the character is absent.
     */
    private int indexOf(char ch, char[] set) {
        for (int i = 0; i < set.length; i++) {
            if (set[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the payload with the subtype bits removed, or null if the version is unsupported,
     * the subtype is out of range, or this path's version or subtype does not match.
     */
    public String getValueForVersionAndSubtype(int reqVersion, int reqSubType) {
        if (isImageWatermark()) {
            int configuredVersion = adjustVersion(reqVersion);
            int bits = subTypeBitWidth(configuredVersion);
            if (bits < 0) {
                return null;
            }

            // The number of possible subtypes: 2 bits give 4 (0..3), and 0 bits give 1, so only
            // subtype 0 passes.
            int subTypeCount = (int) Math.pow(2, bits);
            if (reqSubType >= subTypeCount) {
                return null;
            }

            String reqVString = String.format(Locale.US, "v%d", reqVersion);
            if (version.contains(reqVString)) {
                int subType = getSubType();

                switch (configuredVersion) {
                    case 9:
                        if (subType == reqSubType) {
                            return getValue().substring(2);    // value without the top byte
                        }
                        return null;
                    case 8:
                        // Keeps the low 58 bits, clearing the 6 subtype bits, and reformats them
                        // as 16 uppercase hex digits with leading zeros.
                        BigInteger mask = new BigInteger("03ffffffffffffff", 16);
                        BigInteger value = new BigInteger(getValue(), 16);
                        if (subType == reqSubType) {
                            return String.format(Locale.US, "%016X", value.and(mask));
                        }
                        return null;
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 100:
                    case 105:
                        return getValue();
                }
            }
        }

        return null;
    }

    public String getVersion() {
        return version;
    }

    public boolean is1DBarCode() {
        return this.grid.contains("Barcode") && !is2DBarCode();
    }

    public boolean is2DBarCode() {
        return isQRCode() || isPDF417();
    }

    public boolean isAudio() {
        return (this.grid.contains("Audio") || this.grid.contains("AUDIO"));
    }

    public boolean isCode128() {
        // The leading group separator is the only thing that separates this from isGS1_128.
        return this.grid.contains("Barcode") && this.protocol.contains("CODE128") && !this.value.startsWith(String.valueOf(FNC1Char));
    }

    public boolean isCode39() {
        return this.grid.contains("Barcode") && this.protocol.contains("CODE39");
    }

    public boolean isCodeITF() {
        // Also true for ITF_GTIN14 because the test is a substring match; isCodeITF_non_GTIN
        // excludes it.
        return this.grid.contains("Barcode") && this.protocol.contains("ITF");
    }

    public boolean isCodeITF_GTIN() {
        return this.grid.contains("Barcode") && this.protocol.contains("ITF_GTIN14");
    }

    public boolean isCodeITF_non_GTIN() {
        return this.grid.contains("Barcode") && this.protocol.contains("ITF") && !this.protocol.contains("ITF_GTIN14");
    }

    public boolean isDataBar() {
        return this.grid.contains("Barcode") && this.protocol.contains("DATABAR");
    }

    public boolean isGS1_128() {
        return this.grid.contains("Barcode") && this.protocol.contains("CODE128") && this.value.startsWith(String.valueOf(FNC1Char));
    }

    public boolean isGiai() {
        if (!isImageWatermarkGC41() || !this.version.contains("v8")) {
            return false;
        }

        // A GIAI is a GC41 v8 watermark whose subtype is 1.
        return !(getValueForVersionAndSubtype(8, 1) == null);
    }

    public boolean isImage() {
        // Anything that is not audio, barcode or image recognition counts as an image, including a
        // path that failed to parse.
        return !isAudio() && !is1DBarCode() && !is2DBarCode() && !isImageRecognition();
    }

    public boolean isImageRecognition() {
        return (this.grid.equals("IR") && this.protocol.contains("KE") && this.typeString.contains("WOM1"));
    }

    public boolean isImageWatermark() {
        return isImageWatermarkGC41() || isImageWatermarkGC42();
    }


    public boolean isImageWatermarkGC41() {
        return (this.grid.contains("GC41") && this.protocol.contains("KE"));
    }

    public boolean isImageWatermarkGC42() {
        return (this.grid.contains("GC42") && this.protocol.contains("RE"));
    }

    public boolean isMobileWatermark() {
        return isImageWatermarkGC41() && (this.version.contains("v5") || this.version.contains("v6"));
    }

    public boolean isObscured() {
        return (this.version != null && this.version.endsWith("R"));
    }

    public boolean isPDF417() {
        return this.grid.contains("Barcode") && this.protocol.contains("PDF417");
    }

    public boolean isProductWatermark() {
        return isImageWatermarkGC41() && (this.version.contains("v7") || this.version.contains("v8") || this.version.contains("v9") || this.version.contains("v4"));
    }

    public boolean isQRCode() {
        return this.grid.contains("Barcode") && this.protocol.contains("QRCODE");
    }

    public boolean isRecyclingWatermark() {
        return isImageWatermarkGC42() && (this.version.contains("v0") || this.version.contains("v5"));
    }

    public boolean isSecureWatermark() {
        return this.isImageWatermarkGC41() && this.version.contains("v11") && this.value.startsWith("ed2.");
    }

    public boolean isValidEan13Barcode() {
        if (this.is1DBarCode() && (this.protocol.contains("EAN13") || this.protocol.contains("EAN8"))) {
            return true;
        }

        // A 14-digit ITF code with one leading zero holds a 13-digit EAN.
        if (this.isCodeITF_GTIN()) {
            String val = getBarcodeValue();
            return val.length() == 14 && val.startsWith("0");
        }

        return false;
    }

    public boolean isValidEan8Barcode() {
        if (this.is1DBarCode() && this.protocol.contains("EAN8")) {
            return true;
        }

        if (this.isCodeITF_GTIN()) {
            String val = getBarcodeValue();
            // Six leading zeros in 14 digits leave the 8 digits of an EAN-8.
            return val.length() == 14 && val.startsWith("000000");
        }

        return false;
    }

    public boolean isValidUpcaBarcode() {
        String value = getBarcodeValue();
        // An EAN-13 with a leading zero also carries a 12-digit UPC-A.
        if (this.is1DBarCode() && (this.protocol.contains("UPCA") || (this.protocol.contains("EAN13") && value.startsWith("0")))) {
            return true;
        }
        if (this.isCodeITF_GTIN()) {
            // Two leading zeros in 14 digits leave the 12 digits of a UPC-A.
            return value.length() == 14 && value.startsWith("00");
        }
        return false;
    }

    public boolean isValidUpceBarcode() {
        return this.is1DBarCode() && this.protocol.contains("UPCE");
    }

    public String obscureValueString(boolean forward) {
        StringBuilder sb = new StringBuilder();
        // Uppercasing lets lowercase hex match the table on the forward pass.
        String v = value.toUpperCase(Locale.US);
        char[] from = HEX_DIGITS;
        char[] to = OBSCURE_DIGITS;

        if (!forward) {
            from = OBSCURE_DIGITS;
            to = HEX_DIGITS;
        }

        for (int i = 0; i < v.length(); i++) {
            // A character that is not in the source table makes indexOf return -1, and the array
            // access then throws.
            sb.append(to[indexOf(v.charAt(i), from)]);
        }

        return sb.toString();
    }


}
