/*
 * Stand-in for CameraX (androidx.camera:camera-core), which needs a camera device that this host
 * lacks: only the members the app calls. FileCamera plays the device.
 */
package androidx.camera.core;

/** Focus and metering on one point. */
public final class FocusMeteringAction {
    private final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public MeteringPoint getMeteringPoint() {
        return point;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
