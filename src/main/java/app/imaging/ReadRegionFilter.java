/*
 * Detects repeated reads of the same payload by remembering where in the image each one was found.
 * isDuplicate takes the ReadRegion point list from the metadata and reports a duplicate when a
 * stored entry has an equal payload and an overlapping polygon; otherwise it stores the new entry.
 * Entries accumulate until clear is called.
 */
package app.imaging;

import android.graphics.Point;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;

import java.util.ArrayList;
import java.util.List;

public class ReadRegionFilter {

    private final List<RegionEntry> entries;

    public ReadRegionFilter() {
        this.entries = new ArrayList<RegionEntry>();
    }

    public boolean isDuplicate(Payload payload, DataDictionary meta) {
        boolean duplicate = false;

        final Object rawRegion = meta.getValue("ReadRegion");
        // Without a ReadRegion value the read is never a duplicate and nothing is stored.
        if (rawRegion != null) {
            //noinspection unchecked

            final List<Point> points = (List<Point>) rawRegion;
            final Polygon region = new Polygon(points);
            final RegionEntry entry = new RegionEntry(payload, region);
            for (RegionEntry _entry : this.entries) {
                if (_entry.getPayload().equals(entry.getPayload())) {
                    if (overlaps(_entry.getRegion(), entry.getRegion())) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (!duplicate) {
                this.entries.add(entry);
            }
        }

        return duplicate;
    }

    public void clear() {
        this.entries.clear();
    }

    private boolean overlaps(Polygon a, Polygon b) {
        // Regions that intersect without either centroid falling inside the other are treated as
        // distinct.
        return a.contains(b.getCentroid()) || b.contains(a.getCentroid());
    }

    static class Polygon {
        private final List<Point> vertices;
        private final Point centroid;

        Polygon(List<Point> vertices) {
            this.vertices = vertices;
            this.centroid = computeCentroid(vertices);
        }

        Point getCentroid() {
            return centroid;
        }

        /**
         * Returns false once the point is on the negative side of any edge, so a point on an edge
         * counts as inside; this suits convex polygons wound with the interior on the non-negative
         * side. For the square (0,0),(10,0),(10,10),(0,10), point (5,5) gives 50 on the first
         * edge, while (5,-1) gives -10 and is outside.
         */
        public boolean contains(Point p) {
            for (int i = 0; i < this.vertices.size(); ++i) {
                final Point a = vertices.get(i);
                final int j = i == vertices.size() - 1 ? 0 : i + 1;
                final Point b = vertices.get(j);
                final int cp = crossProduct(a, b, p);
                if (cp < 0) {
                    return false;
                }
            }
            return true;
        }

        private int crossProduct(Point a, Point b, Point p) {
            return (b.x - a.x) * (p.y - a.y) - (p.x - a.x) * (b.y - a.y);
        }

        private Point computeCentroid(List<Point> vertices) {
            final int count = vertices.size();
            int sumX = 0;
            int sumY = 0;
            for (int i = 0; i < count; ++i) {
                sumX += vertices.get(i).x;
                sumY += vertices.get(i).y;
            }
            // Averages the vertices with integer division: (0,0),(3,0),(3,3) gives (2,1), and an
            // empty list throws ArithmeticException.
            return new Point(sumX / count, sumY / count);
        }

    }

    static class RegionEntry {
        private final Payload payload;
        private final Polygon region;

        RegionEntry(Payload payload, Polygon region) {
            this.payload = payload;
            this.region = region;
        }

        Payload getPayload() {
            return payload;
        }

        Polygon getRegion() {
            return region;
        }
    }
}
