/*
 * Copies each incoming buffer into a recycled or newly allocated heap buffer and hands the copy to
 * a background handler thread, so listeners are decoupled from the capture thread. The handler
 * thread passes the copy to the helper's deliver method and then puts it back on the free list.
 * Both threads share that free list, which is why it is a copy-on-write list. Copies posted before
 * the handler's looper is ready go straight back to the free list and are not delivered.
 */
package com.talbemex.capture.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * AudioDispatcher is an AudioDataListener that copies each received audio buffer
 * and dispatches the copy through a background thread to the delivery hook
 */


class AudioDispatcher implements AudioDataListener {
    private final AudioConfig config;
    private final CopyOnWriteArrayList<ByteBuffer> freeBuffers;
    private final AudioHelper helper;
    private DeliveryThread thread;

    AudioDispatcher(AudioConfig config, AudioHelper helper) {
        this.config = config;
        this.helper = helper;

        this.freeBuffers = new CopyOnWriteArrayList<ByteBuffer>();
        this.thread = new DeliveryThread();
        this.thread.start();
    }

    /**
     * quitSafely lets messages already queued run before the looper stops, and clearing the field
     * makes a second shutdown call do nothing.
     */
    void shutdown() {
        if (thread != null) {
            thread.quitSafely();         /* not interested in data sent after shutdown event */
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void onAudioBuffer(ByteBuffer buffer) {
        ByteBuffer newBuffer = null;
        try {
            newBuffer = freeBuffers.remove(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            /* ignore */
        }

        // A recycled buffer smaller than the incoming one is dropped. A fresh buffer of the
        // incoming capacity is then allocated, as it also is when the free list yielded nothing.
        if (newBuffer != null && newBuffer.capacity() < buffer.capacity()) {
            // not-large-enough
            newBuffer = null;
        }
        if (newBuffer == null) {
            newBuffer = ByteBuffer.allocate(buffer.capacity());
        }

        // Copies the whole capacity from a duplicate, which leaves the source's position
        // untouched. The source position, which marks how many bytes are valid, is then set on the
        // copy.
        buffer.duplicate().rewind().get(newBuffer.array(), 0, buffer.capacity());

        newBuffer.position(buffer.position());
        thread.post(newBuffer);
    }

    private class DeliveryThread extends HandlerThread {
        private Handler handler;
        private boolean ready = false;

        DeliveryThread() {
            super("handler");
        }

        void post(ByteBuffer buffer) {
            if (ready) {
                handler.obtainMessage(1, buffer).sendToTarget();
            } else {
                freeBuffers.add(buffer);
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            /* process audio data off ui-thread, then allow buffe to be reused */
                            ByteBuffer buffer = (ByteBuffer) msg.obj;
                            helper.deliver(buffer);
                            freeBuffers.add(buffer);
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            };

            ready = true;
        }
    }
}
