/*
 * Represents one reader's feed into the scheduler. shouldRun decides per frame whether to process
 * or skip, events and drops are logged in a TimingLog, and collectStats summarizes that log,
 * publishes metrics and adapts the skip rate; the scheduler's worker calls collectStats each
 * cycle. The skip rate moves within the bounds of the channel's priority level, so the fraction of
 * time spent reading tracks that level's target.
 */
package scan.scheduler;

import java.util.Locale;

import perf.MetricsRecorder;

public class ScanChannel
{
    /**
     * Indexed by Priority ordinal, so entries must stay in Priority's order. Each entry gives the
     * minimum and maximum skip rate and the target reading ratio.
     */
    private static final RateLevel [] levels = new RateLevel [] {
            new RateLevel(0, 0, 1.2f),
            new RateLevel(1, 4, 0.8f),
            new RateLevel(2, 6, 0.75f),
            new RateLevel(3, 8, 0.4f),
            new RateLevel(0, 0, 0.0f),
            new RateLevel(2, 2, 1.0f),

    };

    private int ticks;
    private int lastRunTick;
    private final TimingLog log = new TimingLog();
    private String name;
    ScanScheduler.ReaderType type;
    private boolean throttled;
    private ScanScheduler.Priority priority;
    private int levelIndex;
    private int currentRate;
    private MetricsRecorder metrics;
    private int readMetric;
    private int droppedSchedulerMetric;
    private int droppedPerfMetric;
    private int perfRateMetric;
    private int perfTargetMetric;
    private int skipRateMetric;
    private ScanScheduler scheduler;

    ScanChannel(String name, ScanScheduler.ReaderType type, boolean throttled, ScanScheduler.Priority priority, MetricsRecorder metrics) {
        // This check guards the ordinal indexing into levels, and the rate then starts at the
        // level's minimum.
        if (ScanScheduler.Priority.values().length != levels.length)
            throw new AssertionError("Mismatched array");
        this.name = name;
        this.type = type;
        this.throttled = throttled;
        this.priority = priority;
        levelIndex = priority.ordinal();
        currentRate = levels[levelIndex].minRate;
        this.metrics = metrics;
        readMetric = this.metrics.register(name + " Read");
        droppedSchedulerMetric = this.metrics.register(name + " Dropped - scheduler");
        droppedPerfMetric = this.metrics.register(name + " Dropped - perf");
        perfRateMetric = this.metrics.register(name + " Perf Rate");
        perfTargetMetric = this.metrics.register(name + " Perf Target");
        skipRateMetric = this.metrics.register(name + " Skip Rate");
        scheduler = ScanScheduler.getInstance();
    }

    public void setThrottled(boolean throttled){
        this.throttled = throttled;
    }

    public void recordDropAndTick(long timeStamp, boolean byScheduler) {
        recordDrop(timeStamp, byScheduler);
        ++ticks;
    }

    public String getName() {
        return name;
    }

    public ReadTiming createEvent(ReadTiming.ReadState state, long timeStamp){
        return new ReadTiming(timeStamp, state);
    }

    /**
     * With rate r, a throttled channel runs once every r+1 calls. For r 2 starting at ticks 0, the
     * calls at ticks 0, 1 and 2 skip and tick 3 runs, setting lastRunTick to 3. Rate 0 always
     * runs, NonScheduled channels run without advancing ticks, and unthrottled channels always
     * run.
     */
    public boolean shouldRun(){
        boolean doRun = true;

        if (throttled) {
            if (priority == ScanScheduler.Priority.NonScheduled)
                return true;

            if (ticks - lastRunTick > currentRate || currentRate == 0)
                lastRunTick = ticks;
            else
                doRun = false;
            ++ticks;
        }
        return doRun;
    }

    /**
     * Stamps the end time, logs the event and wakes a backed-off worker so it returns to the short
     * interval. Returns the elapsed milliseconds.
     */
    public long finishEvent(ReadTiming event){
        event.finish();
        log.append(event);
        scheduler.wakeWorker();
        return event.getDuration();
    }

    public void recordDrop(long timeStamp, boolean byScheduler) {
        ReadTiming.ReadState state = byScheduler ? ReadTiming.ReadState.Dropped_Scheduler : ReadTiming.ReadState.Dropped_Perf;
        // A drop is logged as a zero-duration event ending now, so it counts in the next summary.
        ReadTiming event = new ReadTiming(0, timeStamp, state);
        log.append(event);
    }

    PerfStats collectStats(long window){
        PerfStats stats = log.summarize(window);
        RateLevel level = levels[levelIndex];
        int maxLevel = level.maxRate;
        int minLevel = level.minRate;
        float targetRatio = level.targetRate;

        // Audio channels still adapt their rate, but they add nothing to the summary or the
        // metrics.
        if (type != ScanScheduler.ReaderType.Audio){
            if (stats.readCount != 0){
                stats.summary = String.format(Locale.US, "%s, %.2f, %d", stats.summary, stats.readingRatio(), currentRate);
            }

            metrics.set(readMetric, stats.readCount);
            metrics.set(droppedSchedulerMetric, stats.droppedSchedulerCount);
            metrics.set(droppedPerfMetric, stats.droppedPerfCount);
            metrics.set(perfRateMetric, stats.readingRatio());
            metrics.set(perfTargetMetric, targetRatio);
            metrics.set(skipRateMetric, currentRate);

        }

        // Above target the rate rises toward the maximum, so more frames are skipped; at or below
        // target it falls toward the minimum. For High (1 to 4, target 0.8), a ratio of 0.9 at
        // rate 2 moves the rate to 3.
        if (stats.readingRatio() > targetRatio) {
            if (currentRate < maxLevel)
                ++currentRate;
        }
        else if (currentRate > minLevel)
            --currentRate;

        // Events older than the window are dropped after summarizing, so the log does not grow
        // between cycles.
        log.pruneOlderThan(window);

        return stats;
    }

    private static class RateLevel{
        final int minRate;
        final int maxRate;
        final float targetRate;

        RateLevel(int minRate, int maxRate, float targetRate) {
            this.minRate = minRate;
            this.maxRate = maxRate;
            this.targetRate = targetRate;
        }
    }
}
