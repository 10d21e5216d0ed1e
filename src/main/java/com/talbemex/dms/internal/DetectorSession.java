package com.talbemex.dms.internal;

import android.os.SystemClock;

/**
 * Per-frame bookkeeping of the video reader's detection, one for the process as the camera is:
 * whether detection runs, the frame it has reached and when that frame began.
 */
public final class DetectorSession {
    private static DetectorSession instance;

    private boolean running;
    private int frame;
    private long frameStart;

    public static synchronized DetectorSession getInstance() {
        if (instance == null) {
            instance = new DetectorSession();
        }
        return instance;
    }

    /** Detection runs from the given frame on. */
    public synchronized void start(int frame) {
        running = true;
        beginFrame(frame);
    }

    public synchronized void stop() {
        running = false;
    }

    /** The given frame's detection begins now. */
    public synchronized void beginFrame(int frame) {
        this.frame = frame;
        frameStart = SystemClock.elapsedRealtime();
    }
}
