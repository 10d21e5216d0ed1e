/*
 * Copies camera frames into a caller-supplied ByteBuffer for the reader. Single-plane YUV420 data
 * is copied as is. Three-plane YUV420P data is passed with its strides to a native routine that
 * packs Y followed by interleaved V/U samples. Any other format leaves the buffer untouched.
 */
package com.talbemex.dms.internal;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.Manager;

import java.nio.ByteBuffer;

import loader.Logging;

/**
 * Helper functions for working with NV21 and other YUV image formats.
 */
class NV21Helper {

    static {
        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getContext(), "ImageWatermark");
    }

    private static void packYvuInterleaved(Object output, Object y, Object u, Object v, int width, int height, int pixelStrideY, int rowStrideY, int widthUV, int rowsUV, int pixelStrideUV, int rowStrideUV) { natives.ImageWatermark.packYvuInterleaved(output, y, u, v, width, height, pixelStrideY, rowStrideY, widthUV, rowsUV, pixelStrideUV, rowStrideUV); }

    private static void nativeSetLogLevel(int level) { natives.ImageWatermark.nativeSetLogLevel(level); }

    private void convertYuv420p(ImageData src, ByteBuffer out) {
        int width = src.mWidth;
        int height = src.mHeight;
        ImagePlane[] planes = (ImagePlane[])src.mImageData;
        int pixelStrideY = planes[0].mPixelStride;
        int rowStrideY = planes[0].mRowStride;
        int pixelStrideUV = planes[1].mPixelStride;
        int rowStrideUV = planes[1].mRowStride;
        // Recovers the chroma row count from the plane capacity, because the last row may end at
        // its final sample instead of a full stride. Example: width 640, row stride 640, pixel
        // stride 2 and capacity 153599 give (153599 + 0 + 1) / 640 = 240 rows.
        int rows = (planes[1].mPlane.capacity() +
                (rowStrideUV - pixelStrideUV * (width / 2)) + 1) / rowStrideUV;
        packYvuInterleaved(out, planes[0].mPlane, planes[1].mPlane, planes[2].mPlane, width, height, pixelStrideY, rowStrideY, width / 2, rows, pixelStrideUV, rowStrideUV);
    }

    public void setLogLevel(int level) {
        nativeSetLogLevel(level);
    }

    void fillBuffer(ImageData src, ByteBuffer out) {
        // Writing restarts at position 0. The source data must fit in out's capacity, or
        // ByteBuffer.put throws BufferOverflowException.
        out.rewind();

        if (src.mImageFormat == HelperCaptureFormat.YUV420) {
            if (src.mImageData instanceof byte[]) {
                out.put((byte[]) src.mImageData);
            } else {
                ByteBuffer in = ((ImagePlane[])src.mImageData)[0].mPlane;
                if (in != null) {
                    // Rewinding lets the whole plane be copied even if it was read before.
                    in.rewind();
                    out.put(in);
                }
            }
        }
        else if (src.mImageFormat == HelperCaptureFormat.YUV420P) {
            convertYuv420p( src, out);
        }
    }
}
