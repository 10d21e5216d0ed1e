/*
 * Stand-in for the SDK's native ImageWatermark library, which cannot be had.
 * - Licence validation always refuses (result 2, Invalid); no key is accepted.
 * - The watermark reader cannot be rebuilt: this one reports a mark where the frame holds an Aztec
 *   code (a 2D code that the app's other readers do not look for, as they see no watermark) whose
 *   text is a watermark payload path (GCnn.KE.WOM1.vN.<hex>), located where the code lies.
 *   After the path and a space the code may carry the product data that the library would find
 *   for that path, as a GS1 element string (e.g. "(01)98809570319995(10)B01(91)0000012345").
 * - Certificates are only kept. The watermark product lookup (getPayloadInfo) answers, for a
 *   "version.value" last read with product data, the JSON the SDK reads: upce (none), gtin14 (the
 *   (01) value), gs1 (the element string) and each has_ flag 0; for any other, null.
 * - GS1 element-string parsing and assembly, UPC-E to GTIN-14 expansion and NV21 packing are done
 *   for real.
 */
package natives;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import com.talbemex.dms.internal.payload.DataBarInfo;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ImageWatermark {

    private static final Pattern PAYLOAD_PATH = Pattern.compile("GC\\d\\d\\.\\w+\\.\\w+\\.v\\d+\\.[0-9A-Fa-f]+");
    private static final AtomicLong handles = new AtomicLong();
    /** Read region (left, top, right, bottom as fractions of the frame) of each reader. */
    private static final Map<Long, float[]> regions = new ConcurrentHashMap<>();
    /** Product data of each "version.value" read with it. */
    private static final Map<String, String> productData = new ConcurrentHashMap<>();
    private static final List<String> certificates = Collections.synchronizedList(new ArrayList<String>());

    // Licence

    public static String validateLicense(String license) {
        return "{\"user\":\"\",\"pass\":\"\",\"server\":\"\",\"result\":2}";
    }

    // Watermark reader

    public static void nativeInit(int plastics) {
    }

    public static long nativeInitialize(int mask, int level, String customSettings, byte[] key) {
        long handle = handles.incrementAndGet();
        regions.put(handle, new float[]{0f, 0f, 1f, 1f});
        return handle;
    }

    public static boolean nativeSetImageRegion(long handle, float left, float top, float right, float bottom) {
        return regions.replace(handle, new float[]{left, top, right, bottom}) != null;
    }

    public static void nativeUninitialize(long handle) {
        regions.remove(handle);
    }

    public static NativeTalbemexResult[] nativeReadImage(long handle, int format, ByteBuffer y, int width, int height, int rowLen, int orientation) {
        return read(handle, Frames.luminance(y, format, width, height, rowLen, 1), width, height);
    }

    public static NativeTalbemexResult[] nativeReadImagePlanar(long handle, int type, ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height,
                                                               int yStride, int yPixStride, int uStride, int uPixStride, int orientation) {
        return read(handle, Frames.luminance(yPlane, type, width, height, yStride, yPixStride), width, height);
    }

    /** Raw sensor frames carry no readable picture here. */
    public static NativeTalbemexResult[] nativeReadImageRaw(long handle, ByteBuffer y, int width, int height, int orientation, float[] matrix, float[] gains) {
        return null;
    }

    private static NativeTalbemexResult[] read(long handle, byte[] luminance, int width, int height) {
        float[] region = regions.get(handle);
        if (region == null) {
            return null;
        }
        int left = Math.round(region[0] * width), top = Math.round(region[1] * height);
        int cropWidth = Math.round(region[2] * width) - left, cropHeight = Math.round(region[3] * height) - top;
        Result[] codes;
        try {
            codes = new GenericMultipleBarcodeReader(new AztecReader()).decodeMultiple(Frames.bitmap(luminance, width, height, left, top, cropWidth, cropHeight, false),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            return new NativeTalbemexResult[0];
        }
        List<NativeTalbemexResult> marks = new ArrayList<>();
        for (Result code : codes) {
            String[] text = code.getText().split(" ", 2);
            if (!PAYLOAD_PATH.matcher(text[0]).matches()) {
                continue;
            }
            String versionValue = text[0].split("[.]", 4)[3];
            if (text.length > 1) {
                productData.put(versionValue, text[1]);
            } else {
                productData.remove(versionValue);
            }
            // the code's corners
            ResultPoint[] points = code.getResultPoints();
            float dx = points[1].getX() - points[0].getX(), dy = points[1].getY() - points[0].getY();
            float centerX = 0, centerY = 0;
            for (ResultPoint point : points) {
                centerX += point.getX() / points.length;
                centerY += point.getY() / points.length;
            }
            NativeTalbemexResult mark = new NativeTalbemexResult();
            mark.mPayloadPath = text[0];
            mark.mDecoderName = "Aztec";
            mark.mCoarseScale = 1;
            mark.mFineScale = Math.hypot(dx, dy) / 128.0;
            mark.mRotation = Math.toDegrees(Math.atan2(dy, dx));
            mark.mCenterX = mark.mFineLocationX = left + Math.round(centerX);
            mark.mCenterY = mark.mFineLocationY = top + Math.round(centerY);
            marks.add(mark);
        }
        return marks.toArray(new NativeTalbemexResult[0]);
    }

    // Certificates

    public static boolean nativeAddCertificate(String cert) {
        return cert != null && !cert.isEmpty() && certificates.add(cert);
    }

    public static void nativeClearCertificate() {
        certificates.clear();
    }

    // Payload information

    public static String getPayloadInfo(String cpm) {
        String data = productData.get(cpm);
        List<String[]> elements = data == null ? null : Gs1.parse(data);
        if (elements == null) {
            return null;
        }
        List<String[]> pairs = new ArrayList<>();
        String gtin14 = "";
        for (String[] element : elements) {
            pairs.add(new String[]{element[0], element[2]});
            if (element[0].equals("01")) {
                gtin14 = element[2];
            }
        }
        try {
            return new JSONObject().put("upce", "").put("gtin14", gtin14).put("gs1", Gs1.assemble(pairs, false))
                    .put("has_extra_data", 0).put("has_sgtin", 0).put("has_expanded_fresh", 0).put("has_compatible", 0).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Expands a UPC-E code (6 digits, or 7 or 8 with number system and check digit) to GTIN-14.
     */
    public static String upceToGtin14(String upce) {
        if (!upce.matches("\\d{6,8}")) {
            return null;
        }
        String digits = upce.length() == 6 ? "0" + upce : upce.substring(0, 7);
        char system = digits.charAt(0);
        if (system != '0' && system != '1') {
            return null;
        }
        String d = digits.substring(1);
        String body;
        switch (d.charAt(5)) {
            case '0': case '1': case '2':
                body = d.substring(0, 2) + d.charAt(5) + "0000" + d.substring(2, 5);
                break;
            case '3':
                body = d.substring(0, 3) + "00000" + d.substring(3, 5);
                break;
            case '4':
                body = d.substring(0, 4) + "00000" + d.charAt(4);
                break;
            default:
                body = d.substring(0, 5) + "0000" + d.charAt(5);
                break;
        }
        String upca = system + body;
        int sum = 0;
        for (int i = 0; i < upca.length(); i++) {
            sum += (upca.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return "00" + upca + (10 - sum % 10) % 10;
    }

    // GS1 data

    public static void nativeInit() {
    }

    public static String parseGs1String(String gs1) {
        List<String[]> elements = Gs1.parse(gs1);
        if (elements == null) {
            return null;
        }
        try {
            JSONArray list = new JSONArray();
            for (String[] element : elements) {
                list.put(new JSONObject().put("AI", element[0]).put("Description", element[1]).put("Value", element[2]));
            }
            return new JSONObject().put("AI_List", list).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String assembleGs1String(List<DataBarInfo> dataBarInfo, boolean formatted) {
        List<String[]> elements = new ArrayList<>();
        for (DataBarInfo info : dataBarInfo) {
            elements.add(new String[]{info.getAI(), info.getValue()});
        }
        return Gs1.assemble(elements, formatted);
    }

    // Frames

    /**
     * Packs three YUV 4:2:0 planes into NV21: the Y rows, then V and U samples interleaved.
     */
    public static void packYvuInterleaved(Object output, Object y, Object u, Object v, int width, int height, int pixelStrideY, int rowStrideY,
                                          int widthUV, int rowsUV, int pixelStrideUV, int rowStrideUV) {
        ByteBuffer out = (ByteBuffer) output;
        ByteBuffer yPlane = (ByteBuffer) y, uPlane = (ByteBuffer) u, vPlane = (ByteBuffer) v;
        int at = out.position();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(at++, yPlane.get(row * rowStrideY + col * pixelStrideY));
            }
        }
        for (int row = 0; row < rowsUV; row++) {
            for (int col = 0; col < widthUV; col++) {
                int sample = row * rowStrideUV + col * pixelStrideUV;
                out.put(at++, vPlane.get(sample));
                out.put(at++, uPlane.get(sample));
            }
        }
        out.position(at);
    }

    public static void nativeSetLogLevel(int level) {
    }
}
