/*
 * Orders points by area x*y, smaller areas first in an ascending sort; the constructor puts height
 * in x and width in y.
 */
package kb;

import android.graphics.Point;

class AreaPoint extends Point implements Comparable<Point> {

    AreaPoint(int height, int width) {
        super();
        this.set( height, width );
    }

    @Override
    public int compareTo( Point other ) {
        int a = other.x * other.y;
        int b = this.x * this.y;
        return b - a;
    }

}
