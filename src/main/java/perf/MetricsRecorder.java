package perf;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Named performance values: each name is registered once and gets an index, values are set by
 * index, and flush logs them all.
 */
public class MetricsRecorder {
    private final List<String> names = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();

    public synchronized int register(String name) {
        names.add(name);
        values.add(0f);
        return names.size() - 1;
    }

    public synchronized void set(int index, float value) {
        values.set(index, value);
    }

    public synchronized void clear() {
        for (int i = 0; i < values.size(); i++) {
            values.set(i, 0f);
        }
    }

    public synchronized void flush() {
        StringBuilder line = new StringBuilder("Perf:");
        for (int i = 0; i < names.size(); i++) {
            line.append(String.format(Locale.US, " %s=%.2f;", names.get(i), values.get(i)));
        }
        Log.d("DMSDK", line.toString());
    }
}
