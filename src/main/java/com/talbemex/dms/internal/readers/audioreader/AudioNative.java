/*
 * Runs a native audio watermark detector on a background thread and feeds it 16-bit samples pushed
 * in by the caller. start creates a scheduler channel, the native handle, a pool of 156 direct
 * buffers of 2048 samples each, and the detector thread; stop tears these down. feedAudio copies
 * incoming bytes into pooled buffers and hands each full one back to the pool. processBuffer, on
 * the detector thread, takes each full buffer, passes it to native code and restores it.
 * Detections arrive as JSON in parseResultString and are either dispatched to the listener or, in
 * async mode, stored for readResult.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.payload.PayloadCache;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import loader.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pool.ItemFactory;
import pool.ObjectPool;
import pool.PooledItem;
import reader.MutableReaderResult;
import reader.ResultDispatcher;
import scan.scheduler.ReadTiming;
import scan.scheduler.ScanChannel;
import scan.scheduler.ScanScheduler;

public class AudioNative extends ResultDispatcher {
	/**
	 * Guards nativeHandle, currentBuffer and the pool setup across start, stop and feedAudio.
	 */
	private final Object nativeLock = new Object();
    /**
     * In async mode feedAudio waits on this lock until processBuffer notifies it after handling a
     * buffer.
     */
    private final Object readLock = new Object();

	/**
	 * Zero means the detector is not initialized. In that state feedAudio only logs an error.
	 */
	private long nativeHandle;
	private final int mode;
	// Counts the samples fed into the detector.
	private long sampleCount;
	private final PayloadCache payloadCache = new PayloadCache();
	// used to pass the data into the detector thread
	private ObjectPool bufferPool;
	private DetectorThread detectorThread;
	// used to accumulate samples as they arrive
	private PooledItem currentBuffer;
    private ResultListener resultListener;
    private ScanChannel resourceHandle;
    /**
     * True only when set through the second constructor. Results are then kept for readResult
     * instead of being dispatched to resultListener, which that constructor leaves null.
     */
    private boolean asyncResults = false;
    private ReaderResult result;
    /**
     * Set when feedAudio runs out of buffers and pulls the pool back. The detector thread clears
     * it and resets the native detector before feeding its next buffer.
     */
    private final AtomicBoolean resetPending = new AtomicBoolean(false);
    /**
     * Its value is passed to the native detector as the idle flag, 1 or 0, with every buffer.
     */
    private final AtomicBoolean idlePending = new AtomicBoolean(false);

    /**
     * Loads the native AudioWatermark library, so construction fails with UnsatisfiedLinkError
     * when the library is missing. Detections are dispatched to resultListener.
     */
    public AudioNative(ResultListener resultListener, int mode) throws UnsatisfiedLinkError, SecurityException {
		this.resultListener = resultListener;
		this.mode = mode;
		Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getAppContext(), "AudioWatermark");
	}

    public AudioNative(boolean asyncResults, int mode) throws UnsatisfiedLinkError, SecurityException {
        this.asyncResults = asyncResults;
        this.mode = mode;
        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getAppContext(), "AudioWatermark");
    }

	private long nativeInitialize(int mode) { return natives.AudioWatermark.nativeInitialize(mode); }
	private void nativeReceiveData(long handle, ByteBuffer buffer, int num_samples) { natives.AudioWatermark.nativeReceiveData(handle, buffer, num_samples); }
	private void nativeSetIdle(long handle, int idle) { natives.AudioWatermark.nativeSetIdle(handle, idle); }
	private void nativeReset(long handle) { natives.AudioWatermark.nativeReset(handle); }
	private void nativeDeinitialize(long handle) { natives.AudioWatermark.nativeDeinitialize(handle); }

    /**
     * Feeds the audio data into the detector and returns the most recent {@link ReaderResult}, or <code>null</code>
     * if none has been set.
     * @return the most recent {@link ReaderResult}, or <code>null</code>.
     */
    public ReaderResult readResult(byte[] data, int length){
        feedAudio(data, length);
        // In async mode this can be the empty result set by clearResult while feedAudio waited for
        // the detector.
        return getResult();
    }

    private ReaderResult getResult(){
        return result;
    }

	// Used to get data from the detector.
	private void parseResultString(String json) {
		try {
			// Expects an array of objects, each with a detect flag and a cpm_path. Only entries
			// with a non-zero flag produce a result, and each one is looked up in payloadCache. A
			// malformed entry stops processing, but entries before it have already been delivered.
			JSONArray results = new JSONArray(json);
			for (int i = 0; i < results.length(); i++) {
				JSONObject jsonObject = (JSONObject) results.get(i);
				int detected = jsonObject.getInt("detect");
				if (detected != 0) {
					String cpm = jsonObject.getString("cpm_path");
					Payload payload = new Payload(cpm);

                    MutableReaderResult mutableReaderResult = new MutableReaderResult();
					mutableReaderResult.addMetadata(payload, new DataDictionary(), payloadCache.lookup(payload));
					if(asyncResults){
                        setResult(mutableReaderResult);
                    }
                    else {
                        dispatchResult(resultListener, mutableReaderResult, BaseReader.ResultType.Audio);
                    }
				}
			}
		} catch (JSONException e) {
			Log.e("AudioNative", "Invalid JSON data returned from native detector");
		}
	}

	/**
	 * Converts a sample count to milliseconds at a fixed 32000 Hz rate; for example, 2048 samples
	 * give 0.064 s, which is 64 ms. The cast truncates any fraction.
	 */
	private long samplesToMillis(int samples) {
		float sampleRate = 32000;
		float duration = samples / sampleRate;

		return (long) (duration * 1000);
	}
	public void start() {
        // feedAudio and processBuffer record their timing events on this channel, so it must exist
        // before either one runs.
        resourceHandle = ScanScheduler.getInstance().createChannel("AudioNative", ScanScheduler.ReaderType.Audio, false, ScanScheduler.Priority.Realtime);
        synchronized (nativeLock) {
            // Calling start again while already initialized leaves the native detector and the
            // thread untouched.
            if (nativeHandle == 0) {
                sampleCount = 0;
                nativeHandle = nativeInitialize(mode);
                if (nativeHandle == 0)
                    Log.e("AudioNative", "Native code initialization failed");
                else {
                    // Populate the buffer pool.
                    if(bufferPool == null)
                        bufferPool = new ObjectPool(156, new BufferAllocator());
                    detectorThread = new DetectorThread();
                    detectorThread.setPriority(Thread.MAX_PRIORITY);
                    detectorThread.start();
                }
            }
        }
	}

	public void stop() {
        synchronized (nativeLock) {
            if (nativeHandle != 0) {
                // The detector thread is stopped before the handle is freed, so no
                // nativeReceiveData call runs on a deinitialized handle.
                detectorThread.interruptAndJoin();
                // A partly filled buffer is handed back and returnAll then recovers the rest,
                // leaving the pool complete for the next start.
                if (currentBuffer != null)
                    bufferPool.getLender().giveBack(currentBuffer);
                currentBuffer = null;
                bufferPool.returnAll();
                nativeDeinitialize(nativeHandle);
                nativeHandle = 0;
                ScanScheduler.getInstance().removeChannel(resourceHandle);
            }

        }
	}

	private void clearResult(){
        // Replaces the result with an empty one rather than null. readResult after a wait
        // therefore returns an empty result unless a detection arrived in the meantime.
        result = new MutableReaderResult();
    }

	public void flushPayloads() {
		payloadCache.clear();
	}

	public void feedAudio(byte[] bytes, int n) {
        // The Buffering event is recorded even when the detector is not initialized.
        ReadTiming readTiming = resourceHandle.createEvent(ReadTiming.ReadState.Buffering, 0);
        synchronized (nativeLock) {
            if (nativeHandle != 0) {
                int pos = 0;
                ObjectPool.Lender lender = bufferPool.getLender();
                // Loops until all n bytes are copied, possibly across several buffers. For
                // example, starting with an empty buffer, 5000 bytes fill one 4096-byte buffer,
                // which is handed over, and the remaining 904 bytes go into a fresh one.
                while (n > 0) {
                    if (currentBuffer == null) {
                        currentBuffer = lender.borrow();
                        // A freshly borrowed buffer is cleared so writing starts at position zero
                        // with the full capacity available.
                        if (currentBuffer != null)
                            ((Buffer) currentBuffer.value()).clear();
                    }
                    // When no buffer is free, all buffers are taken back with returnAll.
                    // resetPending is also raised, so the detector resets before its next buffer.
                    while (currentBuffer == null) {
                        resetPending.set(true);
                        bufferPool.returnAll();
                        // Spins until a buffer becomes available.
                        currentBuffer = lender.borrow();
                    }

                    ByteBuffer buffer = (ByteBuffer) currentBuffer.value();
                    int remaining = buffer.capacity() - buffer.position();
                    int toCopy;
                    if (remaining > n)
                        toCopy = n;
                    else
                        toCopy = remaining;

                    buffer.put(bytes, pos, toCopy);
                    // Only a full buffer is handed over, so the detector always receives whole
                    // 2048-sample blocks.
                    if (buffer.position() == buffer.capacity()) {
                        lender.giveBack(currentBuffer);
                        currentBuffer = null;
                    }
                    pos += toCopy;
                    n -= toCopy;

                    // Two bytes make one 16-bit sample, so 4096 bytes add 2048. An odd byte count
                    // leaves its last byte out of this tally.
                    sampleCount += toCopy / 2;
                }
                if(asyncResults) {
                    synchronized (readLock) {
                        try {
                            // If a full buffer is still waiting for the detector, the result is
                            // emptied and this thread blocks until processBuffer signals. wait
                            // releases readLock, while nativeLock stays held.
                            if (bufferPool.getReclaimer().peekReturned() != null) {
                                clearResult();
                                readLock.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else
                Log.e("AudioNative", "native code is not initialized!");
        }
        resourceHandle.finishEvent(readTiming);
    }

    private void setResult(ReaderResult result){
        this.result = result;
    }

	/**
	 * Called in a loop by the detector thread. Exceptions propagate and end that loop.
	 */
	private void processBuffer(ObjectPool.Reclaimer reclaimer) throws Exception {

        try {
            ReadTiming readTiming = resourceHandle.createEvent(ReadTiming.ReadState.Waiting, 0);
            // Takes the next full buffer handed over by feedAudio.
            PooledItem item = reclaimer.takeReturned();
            ByteBuffer byteBuffer = (ByteBuffer) item.value();
            ((Buffer) byteBuffer).rewind();
            // compareAndSet consumes the flag atomically, so one reset covers every request raised
            // before this point.
            if(resetPending.compareAndSet(true, false))
                nativeReset(nativeHandle);
            resourceHandle.finishEvent(readTiming);
            readTiming = resourceHandle.createEvent(ReadTiming.ReadState.Reading, samplesToMillis(byteBuffer.remaining() / 2));
            nativeSetIdle(nativeHandle, idlePending.get() ? 1 : 0);
            nativeReceiveData(nativeHandle, byteBuffer, byteBuffer.remaining() / 2);
            resourceHandle.finishEvent(readTiming);
            // Restoring returns the buffer to the pool so feedAudio can borrow it again.
            reclaimer.restore(item);
        }finally {
            // Notifying in finally wakes a waiting feedAudio even when processing failed.
            if(asyncResults){
                synchronized(readLock){
                    readLock.notify();
                }
            }
        }
    }

    private class BufferFeedRunnable implements Runnable {
        @Override
        public void run() {
            ObjectPool.Reclaimer reclaimer = bufferPool.getReclaimer();
            // Thread.interrupted clears the interrupt flag. Any exception from processBuffer also
            // ends the loop.
            while (!Thread.interrupted()) {
                try {
                    processBuffer(reclaimer);

                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    private static class BufferAllocator implements ItemFactory {

        @Override
        public PooledItem create() {
            // A lifetime of 1 and reuse of 2048 size each buffer for 2048 16-bit samples, which is
            // 4096 bytes.
            return new DirectByteBuffer(1, 2048);
        }
    }

    private class DetectorThread extends Thread {
        DetectorThread() {
            super(new BufferFeedRunnable());
        }
        /**
         * Keeps joining until it succeeds and ignores interrupts of the calling thread, so stop
         * never returns while the detector thread still runs.
         */
        void interruptAndJoin() {
            interrupt();
            boolean joined = false;
            while (!joined) {
                try {
                    join();
                    joined = true;
                } catch (InterruptedException e) {

                }
            }
        }
    }


    private static class DirectByteBuffer extends PooledItem {
        /**
         * Allocated as a direct buffer so the native detector can read it without a copy.
         */
        final ByteBuffer buffer;

        DirectByteBuffer(int lifetime, int reuse) {
            super(lifetime, reuse);
            // The *2 because 2 bytes per sample, because each sample is 16 bit.
            buffer = ByteBuffer.allocateDirect(lifetime * reuse * 2);
        }

        @Override
        public Object value() {
            return buffer;
        }
    }
}
