package com.talbemex.capture.camera.blacklist;

import android.content.SharedPreferences;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.ExecutorService;

/**
 * Whether the camera must use the Camera1 API on this device. The choice is stored, so it holds
 * after the app restarts; create loads it on the given executor, and isInitialized tells when that
 * has happened.
 */
public class CameraApiOverride {
    private static CameraApiOverride instance;

    private volatile boolean initialized;
    private volatile boolean forceCamera1;

    public static void create(ExecutorService executor) {
        final CameraApiOverride override = new CameraApiOverride();
        instance = override;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                override.forceCamera1 = preferences().getBoolean("ForceCamera1", false);
                override.initialized = true;
            }
        });
    }

    public static CameraApiOverride getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isForcedCamera1Api() {
        return forceCamera1;
    }

    /**
     * Written at once, since the caller restarts the app right after.
     */
    public void setForceCamera1(boolean force) {
        forceCamera1 = force;
        preferences().edit().putBoolean("ForceCamera1", force).commit();
    }

    private static SharedPreferences preferences() {
        return SdkInitProvider.getAppContext().getSharedPreferences("DMSDK", 0);
    }
}
