/*
 * Part of the stand-ins for the SDK's native image libraries: reads the luminance of a frame
 * (the Y plane of YUV frames, or RGBA pixels) into a packed width x height array for ZXing.
 */
package natives;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

class Frames {
    /** The reader API's format code for ARGB8888 frames; the others carry a Y plane. */
    static final int ARGB8888 = 4;

    static byte[] luminance(ByteBuffer buffer, int format, int width, int height, int rowStride, int pixelStride) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (format == ARGB8888) {
                    int at = row * rowStride + col * 4;
                    int r = buffer.get(at) & 0xff, g = buffer.get(at + 1) & 0xff, b = buffer.get(at + 2) & 0xff;
                    out[row * width + col] = (byte) ((r + 2 * g + b) / 4);
                } else {
                    out[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return out;
    }

    static BinaryBitmap bitmap(byte[] luminance, int width, int height, int left, int top, int cropWidth, int cropHeight, boolean inverted) {
        LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, left, top, cropWidth, cropHeight, false);
        return new BinaryBitmap(new HybridBinarizer(inverted ? new InvertedLuminanceSource(source) : source));
    }
}
