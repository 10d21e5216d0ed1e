package barcode;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One barcode found by the native barcode reader: its symbology, value, corner points and distance
 * from the centre of the read area.
 */
public class Barcode {
    final String symbology;
    final String value;
    private final List<Point> points;
    private final long distanceFromCenterSquared;

    private Barcode(String symbology, String value, List<Point> points, long distanceFromCenterSquared) {
        this.symbology = symbology;
        this.value = value;
        this.points = points;
        this.distanceFromCenterSquared = distanceFromCenterSquared;
    }

    /**
     * @return the barcode, or null when the entry lacks its symbology or value
     */
    public static Barcode fromJson(JSONObject json) {
        try {
            List<Point> points = new ArrayList<>();
            JSONArray jsonPoints = json.optJSONArray("points");
            for (int i = 0; jsonPoints != null && i < jsonPoints.length(); i++) {
                JSONArray point = jsonPoints.getJSONArray(i);
                points.add(new Point(point.getInt(0), point.getInt(1)));
            }
            return new Barcode(json.getString("symbology"), json.getString("value"), points, json.optLong("distance", 0));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the barcode's outline, or null when the reader gave no points
     */
    public BarcodeRegion getRegion() {
        return points.isEmpty() ? null : new BarcodeRegion(points);
    }

    public long getDistanceFromCenterSquared() {
        return distanceFromCenterSquared;
    }
}
