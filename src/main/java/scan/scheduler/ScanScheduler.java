/*
 * Runs one background worker that, while any channel exists, collects every channel's stats,
 * stores the combined result in a history and hands a one-second snapshot to registered listeners.
 * Creating the first channel through this singleton starts the worker, and removing the last
 * channel stops it and resets the metrics state. When reads become scarce the worker lengthens its
 * sleep in steps, and a finished read event brings it back to the short interval.
 */
package scan.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import perf.MetricsRecorder;

public class ScanScheduler
{
    public enum ReaderType {
        Audio , Talbemex, Barcode
    }

    public enum Priority {
        Realtime,
        High,
        Medium,
        Low,
        NonScheduled,
        FixedRate_10fps,
    }

    public interface StatsListener {
        void onStatsReady(PerfStats stats);
    }

    private static ScanScheduler instance;

    private final List<ScanChannel> channels = new ArrayList<>();
    private final StatsHistory history = new StatsHistory();
    private final List<StatsListener> listeners = new ArrayList<>();
    private final Object channelLock = new Object();
    private final Object listenerLock = new Object();

    /**
     * Sleep periods per backoff level: one second, then one minute, then one hour. intervals[0] is
     * also the stats window.
     */
    private static final long[] intervals = { 1000, 60000, 3600000 };
    private static final int maxBackoffLevel = 2;
    private boolean stopRequested = false;
    private boolean running = false;
    private Thread worker;
    private int backoffLevel = 0;
    private int loopCount;
    private MetricsRecorder metrics;
    private boolean metricsCleared;
    private int lowReadCount = 0;
    private boolean collectingStats;
    private final Map<String, String> channelSummaries = new HashMap<>();

    private final Runnable pollLoop = new Runnable(){
        @Override
        public void run() {
            running = true;
            PerfStats total = new PerfStats();

            // Because of this first sleep, the first collection covers a full interval of events.
            sleepUnlessInterrupted(intervals[0]);

            while (!stopRequested) {
                ++loopCount;
                // Metrics are cleared once, on the second loop, and only while stats collection is
                // on; metricsCleared stops it repeating until resetState runs.
                if (collectingStats && !metricsCleared && loopCount > 1) {
                    metrics.clear();
                    metricsCleared = true;
                }

                // Holding channelLock stops createChannel and removeChannel from changing the list
                // during iteration.
                synchronized (channelLock) {
                    total.reset();
                    channelSummaries.clear();

                    for (ScanChannel channel: channels){
                        PerfStats stats = channel.collectStats(intervals[0]);
                        if (channel.type == ReaderType.Audio)
                            stats.totalTime = 0;
                        // reset true keeps the span at a single channel's window instead of
                        // summing it across channels.
                        total.merge(stats, true);
                        channelSummaries.put(channel.getName(), stats.summary);
                    }
                    history.add(total);
                }

                PerfStats snapshot = history.snapshot(intervals[0], true);
                synchronized(listenerLock) {
                    Iterator<StatsListener> iter = listeners.iterator();
                    while (iter.hasNext()) {
                        iter.next().onStatsReady(snapshot);
                    }
                }
                if (collectingStats)
                    metrics.flush();

                // When more than five cycles in a row have fewer than two reads, the backoff level
                // rises by one, capped at maxBackoffLevel. The sleep thus grows from one second to
                // one minute to one hour. An interrupted sleep, from wakeWorker or stopWorker,
                // returns the level to 0.
                if (snapshot.readCount < 2)
                    lowReadCount++;
                else
                    lowReadCount = 0;

                if (lowReadCount > 5) {
                    lowReadCount = 0;
                    backoffLevel++;
                    if (backoffLevel > maxBackoffLevel)
                        backoffLevel = maxBackoffLevel;
                }

                if (!sleepUnlessInterrupted(intervals[backoffLevel])) {
                    backoffLevel = 0;
                    lowReadCount = 0;
                }
            }
            running = false;
        }

        // Returns false when an interrupt cut the sleep short, and the loop treats that as a
        // return to the short interval.
        private boolean sleepUnlessInterrupted(long period) {

            boolean result;
            try {
                Thread.sleep(period);
                result = true;
            }
            catch (InterruptedException ex) {
                result = false;
            }

            return result;
        }

    };

    public static ScanScheduler getInstance(){
        if (instance == null)
            instance = new ScanScheduler();
        return instance;
    }


    private ScanScheduler(){
        resetState();
    }

    private void resetState() {
        metrics = new MetricsRecorder();
        loopCount = 0;
        metricsCleared = false;
        collectingStats = false;
    }

    private void startWorker(){
        stopRequested = false;
        worker = new Thread(pollLoop);
        worker.start();
    }

    private void stopWorker(){
        // stopRequested is set before the interrupt so the loop exits once its sleep ends early.
        // join waits for the current cycle to finish before the state is reset.
        stopRequested = true;
        worker.interrupt();
        try{
            worker.join();
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
        backoffLevel = 0;
        worker = null;
        resetState();
    }

    void wakeWorker() {
        // Interrupts only when backed off, so reads during the normal one-second cadence do not
        // cut that sleep short.
        if (backoffLevel != 0)
            worker.interrupt();
    }

    public ScanChannel createChannel(String name, ReaderType type, boolean throttle, Priority priority){
        ScanChannel channel = new ScanChannel(name, type, throttle, priority, metrics);
        boolean startThread = false;
        synchronized(channelLock) {
            // Only the first channel starts the worker.
            if (channels.size() == 0)
                startThread = true;
            channels.add(channel);
        }
        if (startThread)
            startWorker();
        return channel;
    }

    public void removeChannel(ScanChannel channel)
    {
        boolean lastChannelRemoved = false;
        synchronized(channelLock) {
            channels.remove(channel);
            if (channels.size() == 0)
                lastChannelRemoved = true;
        }
        // stopWorker runs outside channelLock because it joins the worker, which takes channelLock
        // each cycle.
        if (lastChannelRemoved)
            stopWorker();
    }

    public void setCollectingStats(boolean collectingStats) {
        this.collectingStats = collectingStats;
    }
}
