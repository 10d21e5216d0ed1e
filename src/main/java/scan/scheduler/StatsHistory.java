/*
 * Keeps the timestamped PerfStats from each scheduler cycle and merges the recent ones into one
 * snapshot. When asked, it prunes samples older than five seconds after taking a snapshot.
 */
package scan.scheduler;

import java.util.ArrayList;
import java.util.List;

class StatsHistory {
    private final List<Sample> samples = new ArrayList<>();
    private final Object lock = new Object();

    void add(PerfStats stats) {
        Sample sample = new Sample(stats);
        synchronized(lock) {
            samples.add(sample);
        }
    }

    PerfStats snapshot(long span, boolean prune) {
        PerfStats composite = new PerfStats();

        synchronized (lock) {
            long now = System.currentTimeMillis();
            // The window starts at now minus span, or later if the oldest sample is newer. The
            // result's span is then set from that start, overriding the summed spans, so with one
            // sample 400 ms old and span 1000 the result covers 400 ms.
            long older = Math.max(now-span, oldestTime());
            for (int i = 0; i<samples.size(); ++i) {
                Sample sample = samples.get(i);
                if (sample.time >= older) {
                    composite.merge(sample.stats, false);
                }
            }
            composite.span = now - older;
        }

        if (prune)
            prune();
        return composite;
    }

    private class Sample {
        final long time;
        final PerfStats stats;

        Sample(PerfStats stats) {
            this.time = System.currentTimeMillis();
            this.stats = stats;
        }
    }

    private long oldestTime() {
        return samples.isEmpty() ? 0 : samples.get(0).time;
    }

    private void prune() {
        long now = System.currentTimeMillis();
        boolean loop = true;
        synchronized(lock) {
            // Samples are appended in time order, so removal stops at the first sample within 5000
            // ms, which is put back at the front.
            while (loop && samples.size() != 0) {
                Sample sample = samples.remove(0);
                if (now - sample.time > 5000)
                    continue;

                samples.add(0, sample);
                loop = false;
            }
        }
    }
}
