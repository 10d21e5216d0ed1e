package barcode;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The corner points of a barcode in the frame.
 */
public class BarcodeRegion {
    private final List<Point> points;

    BarcodeRegion(List<Point> points) {
        this.points = points;
    }

    /**
     * @return copies of the points, which the caller may move
     */
    public List<Point> getPoints() {
        List<Point> copy = new ArrayList<>();
        for (Point point : points) {
            copy.add(new Point(point));
        }
        return copy;
    }
}
