package com.talbemex.dms.readers;

import android.graphics.Path;
import android.graphics.Point;

import com.talbemex.capture.camera.CameraWrapperBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of the read regions that readers report for camera frames (ReadRegion: points in the
 * frame's pixels).
 */
public class Utility {

    /**
     * The points turned clockwise by a quarter-turn multiple within the camera's frame, so that they
     * lie in the frame as it is shown. Example: in a 1280x720 frame, 90 degrees takes (0, 0) to
     * (720, 0).
     */
    public static List<Point> applyRotationToPoints(List<Point> points, int degrees) {
        CameraWrapperBase camera = CameraWrapperBase.get();
        Point size = camera != null ? camera.getPreviewSizeAsPoint() : null;
        int width = size != null ? size.x : 0;
        int height = size != null ? size.y : 0;
        List<Point> rotated = new ArrayList<>();
        for (Point point : points) {
            switch (degrees) {
                case 90:
                    rotated.add(new Point(height - point.y, point.x));
                    break;
                case 180:
                    rotated.add(new Point(width - point.x, height - point.y));
                    break;
                case 270:
                    rotated.add(new Point(point.y, width - point.x));
                    break;
                default:
                    rotated.add(new Point(point));
            }
        }
        return rotated;
    }

    /** A closed outline through the points in order. */
    public static Path convertRegionPointsToPath(List<Point> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        path.close();
        return path;
    }
}
