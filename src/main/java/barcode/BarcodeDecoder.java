package barcode;

/**
 * Builds the payload path of a barcode: "Barcode.&lt;symbology&gt;.&lt;1D or 2D&gt;.v1.&lt;value&gt;".
 */
public class BarcodeDecoder {
    private final Barcode barcode;

    public BarcodeDecoder(Barcode barcode) {
        this.barcode = barcode;
    }

    public String getCpmPath() {
        boolean twoD = barcode.symbology.equals("QRCODE") || barcode.symbology.equals("PDF417");
        return "Barcode." + barcode.symbology + (twoD ? ".2D" : ".1D") + ".v1." + barcode.value;
    }
}
