/*
 * Stand-in for the SDK's native AudioWatermark library, which cannot be had. The audio watermark
 * detector cannot be rebuilt: this plain one takes each buffer of 16-bit samples it is handed and
 * finds nothing in it, so it never reports a mark. What it was handed can be seen: the count of
 * bytes and the last buffer.
 */
package natives;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class AudioWatermark {

    private static final AtomicLong handles = new AtomicLong();
    private static final AtomicLong received = new AtomicLong();
    private static volatile byte[] last;

    public static long nativeInitialize(int mode) {
        return handles.incrementAndGet();
    }

    /** Takes the num_samples 16-bit samples from the buffer's position on, and finds no mark in them. */
    public static void nativeReceiveData(long handle, ByteBuffer buffer, int num_samples) {
        byte[] samples = new byte[num_samples * 2];
        buffer.duplicate().get(samples);
        last = samples;
        received.addAndGet(samples.length);
    }

    public static void nativeSetIdle(long handle, int idle) {
    }

    public static void nativeReset(long handle) {
    }

    public static void nativeDeinitialize(long handle) {
    }

    /** The count of bytes of samples handed to the detectors so far. */
    public static long bytesReceived() {
        return received.get();
    }

    /** The last buffer of samples handed to a detector. */
    public static byte[] lastBuffer() {
        return last;
    }
}
