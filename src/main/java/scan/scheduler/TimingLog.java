/*
 * Collects the finished ReadTiming events of one channel, and each scheduler cycle summarizes
 * those within a time window into PerfStats with a fixed-width comma-separated summary. Events are
 * appended once finished, so list order follows endTime, which both the window start and pruning
 * depend on.
 */
package scan.scheduler;

import java.util.ArrayList;
import java.util.List;

class TimingLog {
    private final List<ReadTiming> events = new ArrayList<>();
    private final Object lock = new Object();

    void append(ReadTiming event){
        synchronized(lock) {
            events.add(event);
        }
    }

    public void pruneOlderThan(long oldestAllowedTime) {
        // The argument is a window length, turned here into a cutoff of now minus that length.
        // Events at the front that end before the cutoff are removed, up to the first one that
        // does not.
        oldestAllowedTime = System.currentTimeMillis() - oldestAllowedTime;
        boolean loop = true;
        synchronized(lock) {
            while (loop && events.size() != 0) {
                ReadTiming timing = events.remove(0);
                if (timing.endTime >= oldestAllowedTime) {
                    events.add(0, timing);
                    loop = false;
                }
            }
        }
    }

    private long oldestEventTime() {
        return events.isEmpty() ? 0 : events.get(0).endTime;
    }

    PerfStats summarize(long span) {
        long currentEventTime;
        PerfStats stats = new PerfStats();
        StringBuilder summary = new StringBuilder();
        int events2print = 0;

        synchronized(lock) {
            long now = System.currentTimeMillis();
            // span is reused as the window start: now minus the span, or the oldest event's end if
            // that is later.
            span = Math.max(now-span, oldestEventTime());
            for (ReadTiming timing : events) {
                if (timing.endTime < span)
                    continue;
                // The printed value is the read duration for reads and 0 for drops. Buffering and
                // waiting get -1 and are left out of the summary.
                switch(timing.state) {
                    case Reading:
                        currentEventTime = timing.getDuration();
                        break;
                    case Dropped_Scheduler:
                    case Dropped_Perf:
                        currentEventTime = 0;
                        break;
                    default:
                        currentEventTime = -1;
                }

                switch(timing.state) {
                    case Reading:
                        stats.readingTime += timing.duration;
                        ++stats.readCount;
                        ++events2print;
                        break;
                    case Buffering:
                        stats.bufferingTime += timing.duration;
                        break;
                    case Waiting:
                        stats.waitingTime += timing.duration;
                        break;
                    case Dropped_Scheduler:
                        stats.droppedSchedulerCount++;
                        ++events2print;
                        break;
                    case Dropped_Perf:
                        stats.droppedPerfCount++;
                        ++events2print;
                        break;
                }

                // Each printed event adds a "value, amount" pair; a 12 ms read with amount 5
                // followed by a drop with amount 7 gives "12, 5, 0, 7".
                if (currentEventTime != -1) {
                if (summary.length() != 0)
                    summary.append(", ");
                    summary.append(currentEventTime);
                    summary.append(", ");
                    summary.append(timing.amount);
                }

                // Record the amount regardless of whether the event is printed
                stats.totalTime += timing.amount;
            }

            // Adds ",," for each missing event up to 30, so the column count stays fixed. With 2
            // printed events 28 pads are added, and none beyond 30 events.
            for (; events2print < 30; ++events2print) {
                summary.append(",,");
            }

            // The trailing fields are reading time, buffering time, total amount and window
            // length.
            stats.span = now - span;
            stats.summary = summary
                    .append(", ")
                    .append(stats.readingTime)
                    .append(", ")
                    .append(stats.bufferingTime)
                    .append(", ")
                    .append(stats.totalTime)
                    .append(", ")
                    .append(stats.span)
                    .toString();
            return stats;
        }

    }
}
