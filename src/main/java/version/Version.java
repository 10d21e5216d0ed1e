/*
 * Turns a version string into a comparable value by keeping only digits and dots, then compares
 * the dot-separated parts as integers from left to right. Missing parts count as zero, so 1.2
 * equals 1.2.0, and an empty or null version sorts before any non-empty one.
 */
package version;

import android.util.Log;

public class Version implements Comparable<Version> {

    private final String version;
    private static final String TAG = "e.a";

    public Version(String version) {
        String trimVersion;
        try {
            // A null input is logged and leaves version null, which isEmpty treats the same as an
            // empty string.
            if (version == null) {
                throw new IllegalArgumentException("Version can not be null");
            }
            // For example, "v2.10-beta" becomes "2.10".
            trimVersion = version.replaceAll("[^\\d.]", "");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid version string: "+ version);
            this.version = null;
            return;
        }
        this.version = trimVersion;
    }

    public final String getVersion() {
        return version;
    }

    /**
     * Returns true if version empty or null.
     *
     * @return True or false
     */
    public boolean isEmpty() {
        return((version == null)||(version.isEmpty()));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version1 = (Version) o;

        // Equality follows compareTo, so "v1.0" equals "1".
        return compareTo(version1) == 0;
    }


    @Override
    public int compareTo(Version that) {
        //both empty or null
        if(this.isEmpty() && that.isEmpty()) return 0;
        //one empty or null
        if(this.isEmpty()) return -1;
        if(!this.isEmpty() && that.isEmpty()) return 1;
        //both not null or empty
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            // Parts compare as numbers, not text: for "1.10" against "1.9", the second parts give
            // 10 > 9, so the result is 1.
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

}
