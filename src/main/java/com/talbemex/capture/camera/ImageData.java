/*
 * Carries one captured frame to downstream code together with its size, row stride, format and
 * optional Camera2 metadata. The buffer is either a single byte array or an ImagePlane array, and
 * getImageBufferSize and isRepackageRequired branch on which one it is. attachToImage builds the
 * plane form from a Camera2 Image, and the second constructor wraps a different buffer with all
 * the other fields of an existing frame.
 */
package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageData {
    /**
     * Image data itself, either a byte[] or an ImagePlane[]
     */
    public final Object mImageData;

    /**
     * Image dimension info
     */
    public final int mWidth;
    public final int mHeight;
    /**
     * Row stride in bytes; for attachToImage it is the stride of plane 0, which can exceed the
     * width when rows are padded.
     */
    public final int mRowBytes;

    /**
     * Image format
     */
    public final HelperCaptureFormat mImageFormat;

    public final boolean mIsBitmap;

    /**
     * mGains, mTransform and mCaptureMeta are not set by the first constructor and stay null until
     * assigned.
     */
    public float[] mGains;

    public float[] mTransform;

    /**
     * Capture result
     */
    public CaptureResult mCaptureMeta;

    /**
     * Container class for image data
     * @param imageData the image buffer
     * @param width image width
     * @param height image height
     * @param rowBytes byte number per row
     * @param format image format
     * @param isBitmap whether the image data is a bitmap
     */
    public ImageData(Object imageData, int width, int height, int rowBytes,
               HelperCaptureFormat format, boolean isBitmap) {
        mImageData = imageData;

        mWidth = width;
        mHeight = height;
        mRowBytes = rowBytes;
        mImageFormat = format;
        mIsBitmap = isBitmap;
    }

    /**
     * Container class for image data, copying all other fields from an existing instance
     * @param imageData the image buffer container
     * @param fullImage ImageData instance whose fields are copied
     */
    public ImageData(Object imageData, ImageData fullImage) {
        mImageData = imageData;

        mWidth = fullImage.mWidth;
        mHeight = fullImage.mHeight;
        mRowBytes = fullImage.mRowBytes;
        mImageFormat = fullImage.mImageFormat;
        mIsBitmap = fullImage.mIsBitmap;
        // The gain and transform arrays are shared by reference, so changing an element through
        // either instance affects both.
        mGains = fullImage.mGains;
        mTransform = fullImage.mTransform;
        mCaptureMeta = fullImage.mCaptureMeta;
    }

    /**
     * Wraps the planes of an image without copying the buffers
     * @param image A YUV420_888 image received from Camera2 API
     * @return ImageData holding the image planes
     */
    public static ImageData attachToImage(Image image) {
        // this is a direct attach, so don't try to close the image, and just read the plane info
        Image.Plane[] planes = image.getPlanes();
        ImagePlane[] imagePlanes = new ImagePlane[planes.length];

        for (int i = 0; i < planes.length; i++) {
            imagePlanes[i] = ImagePlane.attachToPlane(planes[i]);
        }

        // Width and height come from the Image, the row stride from plane 0, and the format is
        // always YUV420P with isBitmap false.
        return new ImageData(imagePlanes, image.getWidth(), image.getHeight(), planes[0].getRowStride(),
                HelperCaptureFormat.YUV420P, false);
    }

    public int getImageBufferSize() {
        if (mImageData instanceof byte[]) {
            return ((byte[]) mImageData).length;
        } else if (mImageData instanceof ImagePlane[]) {
            // Only plane 0's capacity is counted, not the sum of all planes; a null buffer or any
            // other type gives 0.
            return ((ImagePlane[]) mImageData)[0].capacity();
        }
        return 0;
    }

    public boolean isRepackageRequired() {
        // Byte arrays always need repackaging; plane arrays need it only when some plane's buffer
        // is not direct, with null buffers skipped. For example three direct planes give false,
        // and one heap buffer among them gives true.
        if (mImageData instanceof byte[]) {
            return true;
        } else if (mImageData instanceof ImagePlane[]) {
            for (ImagePlane plane: ((ImagePlane[]) mImageData)) {
                ByteBuffer buffer = plane.mPlane;
                if (buffer != null && !buffer.isDirect()) {
                    return true;
                }
            }
        }
        return false;
    }
}
