/*
 * Reuses direct byte buffers so each camera frame can be copied into storage that is not
 * reallocated per frame. acquire takes a large enough buffer from a concurrent queue or allocates
 * one, wrapFrame copies a frame into it, and release queues it for later acquire calls.
 */
package app.imaging;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameBufferPool {
    private final ConcurrentLinkedQueue<PooledBuffer> freeBuffers;

    public FrameBufferPool() {
        freeBuffers = new ConcurrentLinkedQueue<>();
    }

    public void clear() {
        freeBuffers.clear();
    }

    public PooledBuffer acquire(int size) {
        PooledBuffer pooledBuffer;
        // drop pooled buffers that are too small for the requested size
        do {
            pooledBuffer = freeBuffers.poll();
            if (pooledBuffer == null) {
                break;
            }
        } while (pooledBuffer.buffer.capacity() < size);
        // Buffers that were polled but too small are not put back: asking for 100 and then 200
        // bytes drops the 100-byte buffer and allocates a new 200-byte one.
        if (pooledBuffer == null) {
            pooledBuffer = new PooledBuffer(size);
        }
        for (ImagePlane plane : pooledBuffer.planes) {
            if (plane != null) {
                plane.rewind();
            }
        }
        return pooledBuffer;
    }

    public void release(PooledBuffer pooledBuffer) {
        // Each PooledBuffer should be released once, since the queue keeps every instance added
        // and a second release would let two acquire calls share it.
        freeBuffers.add(pooledBuffer);
    }

    public class PooledBuffer {
        final ByteBuffer buffer;
        final ImagePlane[] planes;

        PooledBuffer(int size) {
            this.buffer = ByteBuffer.allocateDirect(size);
            // Slot 0 wraps the whole direct buffer, and slots 1 and 2 are filled by wrapFrame on
            // first use, so a planar source fits at most three planes.
            planes = new ImagePlane[3];
            planes[0] = new ImagePlane(buffer, 0, 0);
            planes[1] = null;
            planes[2] = null;
        }

        public ImageData wrapFrame(ImageData original) {
            ImageData frame = null;
            if (original.mImageData instanceof ImagePlane[]) {
                ImagePlane[] sourcePlanes = (ImagePlane[]) original.mImageData;
                for (int i = 0; i < sourcePlanes.length; ++i) {
                    ImagePlane plane = this.planes[i];
                    if (plane == null) {
                        this.planes[i] = new ImagePlane(sourcePlanes[i]);
                    } else {
                        plane.copy(sourcePlanes[i]);
                    }
                }
                frame = new ImageData(this.planes, original);
            } else if (original.mImageData instanceof byte[]) {
                byte[] data = (byte[]) original.mImageData;
                // Raw bytes are written at the buffer's current position, and data longer than the
                // remaining space throws BufferOverflowException.
                buffer.put(data);
                frame = new ImageData(this.planes, original);
            }

            // Null when the frame holds neither planes nor a byte array.
            return frame;
        }

        public ImagePlane[] getPlanes() {
            return planes;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
