/*
 * Chooses a back-facing Camera2 device and exposes its capabilities to the capture code.
 * selectCamera walks the camera ids through one shared CharacteristicsReader and keeps the first
 * back-facing camera whose hardware level is LIMITED, FULL or LEVEL_3. Every getter then delegates
 * to that CameraProperties and returns null, false or 0 while none is selected. configureSurface
 * reselects when needed and checks the preview surface. If the device cannot confirm support, it
 * forces the Camera1 path and relaunches the app.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Process;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraSettings {
    /**
     * Null until selectCamera keeps an acceptable camera, and again after reset; every getter
     * below checks it first.
     */
    private CameraProperties properties = null;
    private int orientation = 0;
    private CameraManager cameraManager = null;
    /**
     * Created lazily by getReader and kept across reset, so one reader object serves every camera
     * lookup.
     */
    private CharacteristicsReader reader = null;
    /**
     * Maps Surface.ROTATION_* constants to degrees; a key not in the map reads as 0.
     */
    private final SparseIntArray rotationMap = new SparseIntArray();
    private final int format;

    private static final String TAG = "com.talbemex.capture.camera.c";

    /**
     * Orders sizes by pixel area. The products are formed in long so large sensor sizes cannot
     * overflow int, and signum reduces the difference to -1, 0 or 1.
     */
    static class AreaComparator implements Comparator<Size> {
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                    - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Fields are read once from the reader at construction, but later lookups (stream
     * configuration map, arbitrary keys, isAvailable) go back to the shared reader. Those lookups
     * therefore see whichever camera the reader was last opened on.
     */
    static class CameraProperties {
        private final Rect activeArray;
        private final Integer afRegions, aeRegions, awbRegions;
        private final Range<Integer> isoRange;
        private final boolean flashAvailable, edgeModesAvailable;
        private final int hardwareLevel, sensorOrientation, lensFacing;
        private final CharacteristicsReader reader;
        private Integer maxIso;

        CameraProperties(CharacteristicsReader reader) {
            this.reader = reader;
            this.activeArray = reader.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            this.afRegions = reader.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            this.aeRegions = reader.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            this.awbRegions = reader.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
            // A missing level counts as LEGACY, which isHardwareLevelSupported rejects.
            this.hardwareLevel = reader.getInt(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            this.isoRange = reader
                    .get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            // maxIso stays null without an ISO range. With a positive threshold percentage the
            // ceiling is scaled from the range's upper end: upper 3200 and threshold 50 give 3200
            // * 50 / 100 = 1600.
            if(this.isoRange != null) {
                if (Camera2Wrapper.sensitivityThreshold > 0) {
                    this.maxIso = (int) (this.isoRange.getUpper().floatValue() * Camera2Wrapper.sensitivityThreshold / 100f);
                } else {
                    this.maxIso = this.isoRange.getUpper();
                }
            }

            this.flashAvailable = reader
                    .getBoolean(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            // True only when EDGE_MODE_OFF is among the advertised edge modes.
            this.edgeModesAvailable = reader.containsValue(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
                    CameraCharacteristics.EDGE_MODE_OFF);

            Integer orientation = reader.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            this.sensorOrientation = orientation != null ? orientation : 0;
            // A missing LENS_FACING defaults to front, so such a camera never passes
            // selectCamera's back-facing test.
            this.lensFacing = reader.getInt(CameraCharacteristics.LENS_FACING,
                    CameraCharacteristics.LENS_FACING_FRONT);
        }

        int getAeRegionCount() {
            return this.aeRegions != null ? this.aeRegions : 0;
        }

        int getAfRegionCount() {
            return this.afRegions != null ? this.afRegions : 0;
        }

        int getAwbRegionCount() {
            return this.awbRegions != null ? this.awbRegions : 0;
        }

        /**
         * Returns the RAW_SENSOR output size with the greatest area, or null when there is no
         * stream configuration map or the camera has no RAW_SENSOR output.
         */
        Size getLargestOutputSize() {
            StreamConfigurationMap map = reader.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] rawSizes = map != null ? map.getOutputSizes(ImageFormat.RAW_SENSOR) : null;

            if(rawSizes != null) {
                List<Size> sizes = Arrays.asList(rawSizes);

                return Collections.max(sizes, new AreaComparator());
            }

            return null;
        }

        int getLensFacing() { return this.lensFacing; }
        int getSensorOrientation() { return this.sensorOrientation; }
        /**
         * The ISO ceiling (maxIso), null without an ISO range, so callers check hasIsoRange
         * first, as isIsoAllowed does.
         */
        int getMaxIsoValue() {return this.maxIso;}
        Rect getActiveArray() { return this.activeArray; }
        boolean hasIsoRange() { return this.isoRange != null; }
        /**
         * Accepts LIMITED, FULL and LEVEL_3; LEGACY or any other level returns false, and
         * selectCamera then discards the camera.
         */
        boolean isHardwareLevelSupported() {
            int level = this.hardwareLevel;

            return level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                    level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
        }

        boolean hasEdgeModes() { return this.edgeModesAvailable; }
        boolean isFrontFacing() { return this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT; }
        boolean isAvailable() { return this.reader.isLoaded(); }
        boolean isBackFacing() { return this.lensFacing == CameraCharacteristics.LENS_FACING_BACK; }
        boolean hasFlash() { return this.flashAvailable; }
        /**
         * Returns false when there is no configuration map or no surface. It also returns false
         * when isOutputSupportedFor throws UnsupportedOperationException; checkSurface turns false
         * into the Camera1 fallback.
         */
        private boolean isSurfaceSupported(Surface surface) {
            StreamConfigurationMap map = this.reader.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if(map != null && surface != null) {
                try {
                    return map.isOutputSupportedFor(surface);
                } catch(UnsupportedOperationException e) {
                    Log.i(TAG, "Device does not implement isOutputSupportedFor()");
                }
            }

            return false;
        }

        /**
         * Lists the sizes supported for the given format and picks the one whose area is nearest
         * reference.x by reference.y.
         */
        Size chooseSize(Point reference, int format) {
            StreamConfigurationMap map = this.reader.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if(map != null) {
                Size[] outputSizes = map.getOutputSizes(format);

                return findClosestSize(new Size(reference.x, reference.y), outputSizes);
            }

            return null;
        }

        //Find the output size closest to the reference size
        Size findClosestSize(Size reference, Size[] outputSizes) {
            // An empty array yields null, and a single entry is returned without comparison.
            if(outputSizes.length == 0) {
                return null;
            }

            Size chosen = outputSizes[0];

            if(outputSizes.length == 1) {
                return chosen;
            }

            // Compares areas only, not aspect ratios, and the strict comparison keeps the earliest
            // size on ties. Example: reference 1920x1080 (2,073,600) against 1280x720 (diff
            // 1,152,000) and 2560x1440 (diff 1,612,800) picks 1280x720.
            int diff = Integer.MAX_VALUE;
            for(Size size : outputSizes) {
                int diffAtIndex = Math.abs((size.getWidth() * size.getHeight())
                        - (reference.getWidth() * reference.getHeight()));
                if(diff > diffAtIndex) {
                    diff = diffAtIndex;
                    chosen = size;
                }
            }

            return chosen;
        }

        String getCameraId() {
            return this.reader.getCameraId();
        }

        /**
         * Only raises the ceiling, and only when the new value exceeds it by more than 200: from
         * 1600, 1800 is ignored and 1801 is taken. Does nothing when no ISO range was reported.
         */
        void updateMaxIso(int maxIso) {
            if(this.maxIso != null && this.maxIso + 200 < maxIso) {
                this.maxIso = maxIso;
            }
        }

        <T>T getCharacteristic(CameraCharacteristics.Key<T> key) {
            return this.reader.get(key);
        }
    }

    /**
     * Holds the characteristics of the camera last opened; every getter returns its default or
     * null while nothing is loaded.
     */
    static class CharacteristicsReader {
        private CameraCharacteristics characteristics;
        private String cameraId;

        /**
         * Returns false when nothing is loaded, the key is absent, or reading it throws.
         */
        boolean containsValue(CameraCharacteristics.Key<int[]> key, int val) {
            if(this.characteristics != null) {
                try {
                    int[] values = this.characteristics.get(key);

                    if (values != null) {
                        for (Integer i : values) {
                            if (i != null && i == val) {
                                return true;
                            }
                        }
                    }
                } catch(Exception e) {
                    /* Ignore */
                }
            }

            return false;
        }

        void open(CameraManager cameraManager, String cameraId)
                throws CameraAccessException {
            // The id is cleared first and the characteristics are nulled in the catch, so a failed
            // open leaves nothing stale. The exception is rethrown for selectCamera.
            this.cameraId = null;

            try {
                this.characteristics = cameraManager.getCameraCharacteristics(cameraId);
                this.cameraId = cameraId;
            } catch(CameraAccessException e) {
                this.characteristics = null;
                throw e;
            }
        }

        boolean isLoaded() {
            return this.characteristics != null;
        }

        String getCameraId() {
            return this.cameraId;
        }

        int getInt(CameraCharacteristics.Key<Integer> key, int def) {
            if(this.characteristics != null) {
                Integer val = this.characteristics.get(key);

                if(val != null) {
                    return val;
                }
            }

            return def;
        }

        boolean getBoolean(CameraCharacteristics.Key<Boolean> key, boolean def) {
            if(this.characteristics != null) {
                Boolean val = this.characteristics.get(key);

                if(val != null) {
                    return val;
                }
            }

            return def;
        }

        <T>T get(CameraCharacteristics.Key<T> key) {
            return this.characteristics != null ? this.characteristics.get(key) : null;
        }
    }

    /**
     * The Camera1 override is set before the restart so the relaunched app takes the Camera1 path.
     */
    private void switchToCamera1() {
        CameraApiOverride.getInstance().setForceCamera1(true);
        restartApp();
    }

    /**
     * Starts the app's own launch activity with FLAG_ACTIVITY_CLEAR_TOP, then kills the current
     * process. The launch has to be issued before the kill, or it would never run.
     */
    private void restartApp() {
        Context context = SdkInitProvider.getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SdkInitProvider.getAppContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    CameraSettings(int format) {
        this.rotationMap.append(Surface.ROTATION_0, 0);
        this.rotationMap.append(Surface.ROTATION_90, 90);
        this.rotationMap.append(Surface.ROTATION_180, 180);
        this.rotationMap.append(Surface.ROTATION_270, 270);
        this.format = format;
    }

    /**
     * Selects a camera when none is held or its characteristics are no longer loaded. Returns
     * false when a surface error is reported to the wrapper or after switching to Camera1;
     * otherwise returns whether a camera is selected.
     */
    boolean configureSurface(Surface surface) {
            if(this.properties == null || !this.properties.isAvailable()) {
                selectCamera();
            }

            boolean hasCamera = this.properties != null;
            if(hasCamera) {
                try {
                    CameraHelper.CameraError err = this.checkSurface(surface);
                    if (CameraHelper.CameraError.None != err) {
                        Camera2Wrapper wrapper = Camera2Wrapper.get();
                        if (wrapper != null) {
                            wrapper.onError(null, err);
                            return false;
                        }
                    }
                } catch(UnsupportedOperationException ex) {
                    // checkSurface throws this when the surface cannot be confirmed supported, and
                    // the app is then restarted on Camera1.
                    hasCamera = false;
                    switchToCamera1();
                }
            }

            return hasCamera;
    }

    /**
     * Converts the display rotation to degrees: a front lens keeps it and a back lens subtracts it
     * from 360. ROTATION_90 gives 90 for front and 270 for back; the result is 0 without a window
     * manager or camera.
     */
    int getDisplayRotation() {
        WindowManager wm = (WindowManager)SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;

        if(wm != null && this.properties != null) {
            int surfaceRotation = wm.getDefaultDisplay().getRotation();

            rotation = this.properties.getLensFacing() == CameraCharacteristics.LENS_FACING_FRONT
                    ? (360 + this.rotationMap.get(surfaceRotation)) % 360
                    : (360 - this.rotationMap.get(surfaceRotation)) % 360;
        }

        return rotation;
    }

    CharacteristicsReader getReader() {
        if(this.reader == null) {
            this.reader = new CharacteristicsReader();
        }

        return this.reader;
    }

    /**
     * Opens each id on the shared reader and stops at the first back-facing camera, so the reader
     * keeps that camera's characteristics, or the last camera's when none faces back. A
     * back-facing camera below LIMITED is dropped rather than replaced. Access and argument errors
     * leave properties null.
     */
    boolean selectCamera() {
        CharacteristicsReader reader = getReader();
        this.properties = null;

        if(this.cameraManager == null) {
            this.cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }

        if(this.cameraManager != null) {
            try {
                if (this.properties == null) {
                    for (String cameraId : this.cameraManager.getCameraIdList()) {
                        reader.open(this.cameraManager, cameraId);
                        CameraProperties properties = new CameraProperties(reader);

                        if (properties.isBackFacing()) {
                            this.properties = properties;
                            break;
                        }
                    }
                }

                if (this.properties != null && !this.properties.isHardwareLevelSupported()) {
                    this.properties = null;
                }
            } catch (CameraAccessException | IllegalArgumentException e) {
                /* Ignore */
            }
        } else {
            Camera2Wrapper wrapper = Camera2Wrapper.get();

            if(wrapper != null) {
                wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            }
        }

        return this.properties != null;
    }

    /**
     * Also caches the value in orientation; it is 0 when no camera is selected.
     */
    int getSensorOrientation() {
        this.orientation = this.properties != null ? this.properties.getSensorOrientation() : 0;
        return this.orientation;
    }

    String getCameraId() {
        return this.properties != null ? this.properties.getCameraId() : null;
    }

    Size getRawSize() {
        return this.properties != null ? this.properties.getLargestOutputSize() : null;
    }

    Rect getActiveArray() {
        return this.properties != null ? this.properties.getActiveArray() : null;
    }

    boolean hasAeRegions() {
        return this.properties != null && this.properties.getAeRegionCount() > 0;
    }

    boolean hasAfRegions() {
        return this.properties != null && this.properties.getAfRegionCount() > 0;
    }

    boolean hasAwbRegions() {
        return this.properties != null && this.properties.getAwbRegionCount() > 0;
    }

    boolean hasEdgeModes() {
        return this.properties != null && this.properties.hasEdgeModes();
    }

    boolean isForcedCamera1() {
        return CameraApiOverride.getInstance().isForcedCamera1Api();
    }

    boolean hasFlash() {
        return this.properties != null && this.properties.hasFlash();
    }

    Size chooseSize(Point reference) {
        return this.properties != null ? this.properties.chooseSize(reference, this.format) : null;
    }

    void updateMaxIso(int maxIso) {
        if(this.properties != null) {
            this.properties.updateMaxIso(maxIso);
        }
    }

    <T>T getCharacteristic(CameraCharacteristics.Key<T> key) {
        return this.properties != null ? this.properties.getCharacteristic(key) : null;
    }

    /**
     * An unsupported surface is rethrown as UnsupportedOperationException for configureSurface,
     * and any other exception maps to Error_Access_Exception. Requires properties to be non-null.
     */
    private CameraHelper.CameraError checkSurface(Surface surface) {
        try {
            if (!this.properties.isSurfaceSupported(surface)) {
                throw new UnsupportedOperationException();
            }
        } catch(UnsupportedOperationException ex) {
            throw ex;
        } catch(Exception ex) {
            return CameraHelper.CameraError.Error_Access_Exception;
        }

        return CameraHelper.CameraError.None;
    }

    /**
     * Keeps the reader; the next configureSurface or selectCamera fetches the manager and selects
     * again.
     */
    public void reset() {
        this.cameraManager = null;
        this.orientation = 0;
        this.properties = null;
    }

    /**
     * Adds the sensor orientation to the display rotation in degrees, negating the display part
     * for front cameras, then wraps into 0..359. A back sensor at 90 with ROTATION_90 gives (90 +
     * 90 + 360) % 360 = 180. A front sensor at 270 gives (270 - 90 + 360) % 360 = 180, and no
     * camera gives 0.
     */
    int getImageRotation(int displayRotation) {
        int sensorOrientation = 0;
        int displaySensorOffset = 0;
        int displayRotationAdjust = 0;

        if(this.properties != null) {
            //Get the hardware offset of the sensor
            sensorOrientation = this.properties.getSensorOrientation();

            //Get the offset of the app (portrait or landscape)
            displaySensorOffset = this.rotationMap.get(displayRotation);

            //Adjust the offset based on camera facing (front or back)
            if(this.properties.isFrontFacing()) {
                displaySensorOffset *= -1;
            }
        }

        //Adjust the rotation for display mode
        displayRotationAdjust = sensorOrientation + displaySensorOffset + 360;

        return displayRotationAdjust % 360;
    }

    /**
     * Enforced only when a positive threshold is set and an ISO range exists. Then any value at or
     * above the ISO ceiling is refused: with upper 3200 and threshold 50, 1600 is refused and 1599
     * allowed, until updateMaxIso raises the ceiling.
     */
    boolean isIsoAllowed(int sensorIso) {
        if(Camera2Wrapper.sensitivityThreshold > 0 && this.properties != null
                && this.properties.hasIsoRange()) {
            return !(sensorIso >= this.properties.getMaxIsoValue());
        }

        return true;
    }
}
