/*
 * Records one timed read-pipeline event: its state, an amount, and a duration that is either
 * measured from construction to finish() or supplied directly.
 */
package scan.scheduler;

public class ReadTiming {

    public enum ReadState{
        Buffering,
        Waiting,
        Reading,
        Dropped_Scheduler,
        Dropped_Perf,
    }

    long endTime;
    long duration;
    final long amount;
    final ReadState state;

    ReadTiming(long timeStamp, ReadState state){
        // duration holds the start clock until finish() turns it into elapsed milliseconds, so
        // getDuration is meaningful only after finish.
        duration = System.currentTimeMillis();
        this.amount = timeStamp;
        this.state = state;
    }

    void finish(){
        endTime = System.currentTimeMillis();
        duration = endTime - duration;
    }

    long getDuration() {
        return duration;
    }

    ReadTiming(long duration, long timeStamp, ReadState state) {
        endTime = System.currentTimeMillis();
        this.duration = duration;
        this.amount = timeStamp;
        this.state = state;
    }
}
