package com.talbemex.capture.camera.blacklist;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Devices that must not use the Camera2 API: any system before it (API 21), and the models listed
 * here (the SDK names none yet).
 */
public class Camera2Blacklist {
    private static final List<String> MODELS = Arrays.asList();

    public static boolean isSupported(String model, int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.LOLLIPOP && !MODELS.contains(model);
    }
}
