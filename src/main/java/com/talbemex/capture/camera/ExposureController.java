/*
 * A single shared one-slot mailbox between frame producers and FrameConsumerThread. Producers
 * replace the newest frame and the consumer blocks for it. Finished frames come back through
 * pending for buffer reuse.
 */
package com.talbemex.capture.camera;

import android.graphics.Point;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

class ExposureController implements Cloneable {
    private final static ExposureController instance = new ExposureController();
    private static Method cloneMethod;
    /**
     * Frames the consumer has dispatched, drained by producers to recycle their buffers.
     */
    final ConcurrentLinkedQueue<ImageData> pending = new ConcurrentLinkedQueue();
    private final ReentrantLock lock = new ReentrantLock();
    private final Semaphore available = new Semaphore(0);
    private boolean stopped = false;
    private ImageData current;
    private ImageData next = null;
    private final Point size = new Point();

    private ExposureController() {
        try {
            cloneMethod = Object.class.getMethod("clone");
        } catch(NoSuchMethodException e) {
            /* Ignore */
        }

    }

    public static ExposureController getInstance() {
        return instance;
    }

    boolean isStopped() {
        return this.stopped;
    }

    /**
     * Blocks until a permit is released. Each replaceNext releases one permit but only one frame
     * is held, so after two replacements the second take returns null. stop also makes it return
     * null.
     */
    ImageData take() {
        try {
            this.available.acquire();
        } catch(InterruptedException e) {
            return null;
        }

        if(this.stopped) {
            return null;
        } else {
            this.lock.lock();

            ImageData data;
            try {
                this.current = this.next;
                this.next = null;
                data = this.current;
            } finally {
                this.lock.unlock();
            }

            return data;
        }
    }

    /**
     * Clears the frames and the stop flag but leaves semaphore permits, so later takes may return
     * null until those are used.
     */
    public void reset() {
        this.stopped = false;
        this.next = null;
        this.current = null;
        this.pending.clear();
    }

    void stop() {
        this.stopped = true;
        this.available.release();
    }

    ImageData replaceNext(ImageData image) {
        this.lock.lock();

        ImageData previous;
        try {
            previous = this.next;
            this.next = image;
            this.current = null;
            this.available.release();
        } finally {
            this.lock.unlock();
        }

        return previous;
    }

    void enqueue(ImageData image) {
        this.pending.add(image);
    }
}
