/*
 * Rotates rectangles given in 0..1 coordinates by quarter turns and reads the current camera
 * orientation.
 */
package app.imaging;

import android.graphics.RectF;

import com.talbemex.capture.camera.CameraWrapperBase;

public class CameraUtils {

    public static RectF rotateRect(RectF normalized, int degrees) {
        RectF rotated;

        // Rounds to the nearest quarter turn: 90 gives 1 and 135 gives 2; 0, 360 and negatives
        // fall to default, which returns the same instance.
        int numRotations = Math.round(degrees / 90F);
        switch (numRotations) {
            case 1:
                // Maps each point (x, y) to (y, 1 - x): left, top, right, bottom of 0.1, 0.2, 0.3,
                // 0.4 becomes 0.2, 0.7, 0.4, 0.9.
                rotated = new RectF(normalized.top, 1F - normalized.right, normalized.bottom, 1F - normalized.left);
                break;
            case 2:
                rotated = new RectF(1F - normalized.right, 1F - normalized.bottom, 1F - normalized.left, 1F - normalized.top);
                break;
            case 3:
                rotated = new RectF(1F - normalized.bottom, normalized.left, 1F - normalized.top, normalized.right);
                break;
            default:
                rotated = normalized;
        }

        return rotated;
    }

    public static int getOrientation() {
        // 90 is returned when no camera instance exists.
        int orientation = 90;
        final CameraWrapperBase camera = CameraWrapperBase.get();
        if (camera != null) {
            orientation = camera.getOrientation();
        }
        return orientation;
    }
}
