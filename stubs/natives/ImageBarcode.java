/*
 * Stand-in for the SDK's native ImageBarcode library, which cannot be had: barcode reading is
 * handed on to ZXing, and each read is answered in the library's JSON:
 * {"frame": n, "perfdata": [], "barcodes": [{"symbology", "value", "points": [[x, y], ...],
 * "distance"}]}, with points relative to the read area and distance the squared distance of the
 * barcode's centre from the area's centre. GS1 data comes as an element string: Code 128 GS1 data
 * starts with the group separator, DataBar values start with their AI.
 */
package natives;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImageBarcode {

    /** ZXing format, the symbology name in the JSON, and the symbology mask bits that select it. */
    private static final Object[][] SYMBOLOGIES = {
            {BarcodeFormat.UPC_A, "UPCA", 0x10}, {BarcodeFormat.UPC_E, "UPCE", 0x20},
            {BarcodeFormat.EAN_13, "EAN13", 0x40}, {BarcodeFormat.EAN_8, "EAN8", 0x80},
            {BarcodeFormat.CODE_39, "CODE39", 0x100}, {BarcodeFormat.CODE_128, "CODE128", 0x200},
            {BarcodeFormat.RSS_14, "DATABAR_OMNIDIRECTIONAL", 0xc00}, {BarcodeFormat.RSS_EXPANDED, "DATABAR_EXPANDED", 0xc00},
            {BarcodeFormat.ITF, "ITF", 0x3000}, {BarcodeFormat.QR_CODE, "QRCODE", 0x10000},
            {BarcodeFormat.PDF_417, "PDF417", 0x20000},
    };

    private static class Reader {
        final int mask;
        boolean fastMode = true;
        int itfMinLength = 10;

        Reader(int mask) {
            this.mask = mask;
        }
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Reader> readers = new ConcurrentHashMap<>();

    public static long nativeInitialize(int symbologyMask) {
        long handle = handles.incrementAndGet();
        readers.put(handle, new Reader(symbologyMask));
        return handle;
    }

    public static void nativeUninitialize(long barcodeState) {
        readers.remove(barcodeState);
    }

    public static void nativeSetOptions(long barcodeState, boolean fastMode, int distanceMode, int itfMinLength, int searchLevel) {
        Reader reader = readers.get(barcodeState);
        reader.fastMode = fastMode;
        reader.itfMinLength = itfMinLength;
    }

    public static String nativeReadImageSP(long barcodeState, Object image, int width, int height, int rowStride, int offsetX, int offsetY, int readWidth, int readHeight, int format, boolean invertScan, int frameNumber) {
        return read(barcodeState, Frames.luminance((ByteBuffer) image, format, width, height, rowStride, 1), width, height,
                offsetX, offsetY, readWidth, readHeight, invertScan, frameNumber);
    }

    public static String nativeReadImageP(long barcodeState, Object yPlane, Object uPlane, Object vPlane, int width, int height, int rowStrideY, int pixelStrideY, int rowStrideU, int pixelStrideU, int offsetX, int offsetY, int readWidth, int readHeight, int format, boolean invertScan, int frameNumber) {
        return read(barcodeState, Frames.luminance((ByteBuffer) yPlane, format, width, height, rowStrideY, pixelStrideY), width, height,
                offsetX, offsetY, readWidth, readHeight, invertScan, frameNumber);
    }

    private static String read(long handle, byte[] luminance, int width, int height, int left, int top, int readWidth, int readHeight, boolean inverted, int frameNumber) {
        Reader reader = readers.get(handle);
        if (reader == null) {
            return null;
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Object[] symbology : SYMBOLOGIES) {
            if ((reader.mask & (Integer) symbology[2]) != 0) {
                formats.add((BarcodeFormat) symbology[0]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
        if (!reader.fastMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    Frames.bitmap(luminance, width, height, left, top, readWidth, readHeight, inverted), hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        try {
            JSONArray barcodes = new JSONArray();
            for (Result result : results) {
                JSONObject barcode = toJson(reader, result, readWidth, readHeight);
                if (barcode != null) {
                    barcodes.put(barcode);
                }
            }
            return new JSONObject().put("frame", frameNumber).put("perfdata", new JSONArray()).put("barcodes", barcodes).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject toJson(Reader reader, Result result, int readWidth, int readHeight) throws JSONException {
        String symbology = null;
        for (Object[] entry : SYMBOLOGIES) {
            if (entry[0] == result.getBarcodeFormat()) {
                symbology = (String) entry[1];
            }
        }
        String value = result.getText();
        switch (result.getBarcodeFormat()) {
            case CODE_128:
                if (value.startsWith("]C1")) {
                    value = Gs1.GS + value.substring(3);
                }
                break;
            case RSS_14:
                value = "01" + value;
                break;
            case RSS_EXPANDED:
                List<String[]> elements = Gs1.parse(value);
                if (elements == null) {
                    return null;
                }
                List<String[]> pairs = new ArrayList<>();
                for (String[] element : elements) {
                    pairs.add(new String[]{element[0], element[2]});
                }
                value = Gs1.assemble(pairs, false);
                break;
            case ITF:
                if (value.length() < reader.itfMinLength) {
                    return null;
                }
                if (value.length() == 14) {
                    symbology = "ITF_GTIN14";
                }
                break;
            default:
                break;
        }
        JSONArray points = new JSONArray();
        float sumX = 0, sumY = 0;
        for (ResultPoint point : result.getResultPoints()) {
            points.put(new JSONArray().put(Math.round(point.getX())).put(Math.round(point.getY())));
            sumX += point.getX();
            sumY += point.getY();
        }
        int count = Math.max(1, result.getResultPoints().length);
        long dx = Math.round(sumX / count - readWidth / 2f), dy = Math.round(sumY / count - readHeight / 2f);
        return new JSONObject().put("symbology", symbology).put("value", value).put("points", points).put("distance", dx * dx + dy * dy);
    }
}
