/*
 * Polls a camera settings JSON file in the app's private directory on a background thread and,
 * when its kbVersion changes while the camera is running, restarts the camera on the main thread.
 * The thread and the handler share the camera view, and the thread is controlled by the stopped
 * flag. The thread posts a stop message and then a start message, and the handler applies them on
 * the main looper in that order. stop() ends polling by setting a flag of its own, which the
 * thread never resets, and interrupting any sleep.
 */
package app.dis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.capture.camera.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class CameraSettingsWatcher {

    private final CameraSurfaceView cameraView;
    private boolean stopped = false;
    private volatile boolean stopRequested = false;
    /**
     * Created before the constructor body runs, so it already exists when the watcher thread
     * starts.
     */
    private final CameraHandler handler = new CameraHandler(this);
    private final Thread watcherThread;

    public CameraSettingsWatcher(Context context, CameraSurfaceView cameraViewIn) {

        this.cameraView = cameraViewIn;
        Runnable watcherTask = new Runnable() {

            @Override
            public void run() {

                // Zero stands for a missing file, so a file that appears later counts as modified.
                long lastModified = 0;
                String kbVersionPrev;

                File cameraSettingsDir = context.getDir("camerasettings", Context.MODE_PRIVATE);
                File cameraSettingsFile = new File(cameraSettingsDir, "CameraSettingsKB_Android.json");

                if (cameraSettingsFile.exists()) {
                    lastModified = cameraSettingsFile.lastModified();
                    kbVersionPrev = KbVersionReader.readKbVersion(cameraSettingsFile.getAbsolutePath());
                } else
                    kbVersionPrev = null;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // an interrupted wait goes straight on to the next check
                }

                while (true) {

                    if (stopped || stopRequested)
                        return;

                    long lastModifiedCurrent;
                    if (cameraSettingsFile.exists())
                        lastModifiedCurrent = cameraSettingsFile.lastModified();
                    else
                        lastModifiedCurrent = 0;
                    // Any change in timestamp, including deletion, triggers a re-read; a null
                    // version means the file was missing or unreadable, and polling continues.
                    if (lastModifiedCurrent != lastModified) {
                        String kbVersionCurrent = KbVersionReader.readKbVersion(cameraSettingsFile.getAbsolutePath());
                        if (kbVersionCurrent != null) {
                            // Once a version is read, polling ends unless it differs and the
                            // camera is not running. In that case the flag is reset and checks go
                            // on each second against the old timestamp.
                            stopped = true;
                            if ((kbVersionPrev == null) || (kbVersionPrev.compareToIgnoreCase(kbVersionCurrent) != 0))
                                if (cameraView.isCameraRunning())
                                    try {
                                        // Stop is queued before start so the camera is restarted
                                        // in that order on the main looper.
                                        handler.obtainMessage(2).sendToTarget();
                                        handler.obtainMessage(1).sendToTarget();
                                    } catch (SecurityException ex) {
                                        ex.printStackTrace();
                                    }
                                else
                                    stopped = false;
                        }
                    }
                    // Skipped once stopped, so the loop returns at its next check without waiting.
                    if (!stopped)
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // an interrupted wait goes straight on to the next check
                        }
                }
            }
        };
        watcherThread = new Thread(watcherTask);
        watcherThread.start();
    }

    public void stop() {
        stopRequested = true;
        watcherThread.interrupt();
    }

    /**
     * Restarts the camera on the main looper; holds the watcher only weakly.
     */
    private static class CameraHandler extends Handler {
        private final WeakReference<CameraSettingsWatcher> ownerRef;

        CameraHandler(CameraSettingsWatcher owner) {
            super(Looper.getMainLooper());
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The watcher may already have been collected, in which case the message is ignored.
            CameraSettingsWatcher owner = ownerRef.get();
            if (owner != null)
                switch (msg.what) {
                    case 1:
                        owner.cameraView.startCamera();
                        break;
                    case 2:
                        owner.cameraView.stopCamera();
                        break;
                    default:
                        super.dispatchMessage(msg);
                }
        }
    }
}
