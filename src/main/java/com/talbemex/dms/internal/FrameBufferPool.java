/*
 * Recycles image frames backed by direct ByteBuffers so each camera frame is copied into reusable
 * memory. acquireFrame keys a frame by camera frame number in cachedFrames. It reuses an idle
 * frame, or makes a new one while fewer than MAX_POOL_SIZE exist, and fills it from the image data
 * through NV21Helper. releaseFrame moves the frame back to the idle list, and a larger frame size
 * empties the pool so later buffers fit.
 */
package com.talbemex.dms.internal;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of frames/ByteBuffers that can be used and then returned to be reused,
 * avoiding memory churn.
 * <p>This is an internal class.</p>
 *
 */
public class FrameBufferPool {

    /**
     * Caps idle plus in-use frames together; once eight exist and none are idle, acquireFrame
     * returns null.
     */
    private static final int MAX_POOL_SIZE = 8;

    private final NV21Helper converter = new NV21Helper();

    private static FrameBufferPool instance;

    private final List<ImageFrame> availableFrames = Collections.synchronizedList(new ArrayList<ImageFrame>());

    private final Map<Integer, ImageFrame> cachedFrames = Collections.synchronizedMap(new HashMap<Integer, ImageFrame>());

    private int bufferSize = 0;

    public static FrameBufferPool getInstance() {
        if (instance == null) {
            instance = new FrameBufferPool();
        }
        return instance;
    }

    /** Number of frames/ByteBuffers that are pooled or in use. */
    int getPoolSize() {
        synchronized (availableFrames) {
            // The lock on availableFrames is reentrant, so acquireFrame can call this while
            // already holding it.
            return availableFrames.size() + cachedFrames.size();
        }
    }

    /** Clears the pool.  Can be called to reclaim memory. */
    public void clear() {
        synchronized (availableFrames) {
            availableFrames.clear();
        }
        cachedFrames.clear();
    }

    public void setLogLevel(int level)
    {
        converter.setLogLevel( level );
    }

    /** Acquires a frame from the pool, to be returned by calling {@link #releaseFrame} now or later. */
    public ImageFrame acquireFrame(int cameraFrameNumber, ImageData imageData) {
        // YUV 4:2:0 needs one and a half bytes per pixel, so a 640x480 frame gives 640*480*3/2 =
        // 460800 bytes.
        final int frameBuffSize = (imageData.mWidth * imageData.mHeight * 3) / 2;
        if ( frameBuffSize > bufferSize) {
            // Frames held before the size grew are dropped from both lists, so releasing one of
            // them later does nothing.
            clear();
            bufferSize = frameBuffSize;
        }
        // Asking again for the same frame number reuses and refills the frame already cached for
        // it.
        ImageFrame ret = cachedFrames.get(cameraFrameNumber);

        if (ret == null) {
            synchronized (availableFrames) {
                if (availableFrames.size() > 0) {
                    ret = availableFrames.remove(0);
                } else {
                    if (getPoolSize() < MAX_POOL_SIZE) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect( bufferSize );

                        ImagePlane[] planes = new ImagePlane[]{new ImagePlane( buffer, 1, imageData.mWidth )};
                        ret = new ImageFrame(planes, imageData.mWidth, imageData.mHeight,
                                CaptureFormat.fromHelperFormat( imageData.mImageFormat ) );
                    }
                }
            }
        }
        if ( ret != null ) {
            ByteBuffer buffer = ret.getImageBuffer()[0].mPlane;
            if (buffer != null) {
                converter.fillBuffer(imageData, buffer);
                // A reused buffer may have been made for a larger image, so the frame is described
                // anew by this image's size and format.
                ret = new ImageFrame(new ImagePlane[]{new ImagePlane( buffer, 1, imageData.mWidth )}, imageData.mWidth, imageData.mHeight,
                        CaptureFormat.fromHelperFormat( imageData.mImageFormat ) );
                cachedFrames.put(cameraFrameNumber, ret);
            }
        }
        return ret;
    }

    /** Return the frame back to the pool when no longer needed. */
    public void releaseFrame(int cameraFrameNumber) {
        ImageFrame frame = cachedFrames.remove(cameraFrameNumber);
        if (frame != null) {
            synchronized (availableFrames) {
                availableFrames.add(frame);
            }
        }
    }
}
