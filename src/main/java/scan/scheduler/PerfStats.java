/*
 * Accumulates timing totals, event counts and a text summary for one sampling window. merge folds
 * another window in, readingRatio gives the share of reading time, and reset clears everything so
 * one instance can be reused each poll cycle.
 */
package scan.scheduler;

class PerfStats {
    long span;
    long totalTime;
    long bufferingTime;
    long waitingTime;
    long readingTime;
    int readCount;
    int droppedSchedulerCount;
    int droppedPerfCount;
    String summary;

    /**
     * Adds every counter and timing from perfStats into this one. With reset true the span is
     * replaced rather than added, so merging channels sampled over the same window keeps one
     * window length. Summaries are joined with ", ", and a null own summary takes the other's as
     * is.
     */
    public PerfStats merge(PerfStats perfStats, boolean reset) {
        if (reset){
            this.span = perfStats.span;
        }
        else {
            this.span += perfStats.span;
        }
        this.totalTime += perfStats.totalTime;
        this.bufferingTime += perfStats.bufferingTime;
        this.waitingTime += perfStats.waitingTime;
        this.readingTime += perfStats.readingTime;
        this.readCount += perfStats.readCount;
        this.droppedSchedulerCount += perfStats.droppedSchedulerCount;
        this.droppedPerfCount += perfStats.droppedPerfCount;
        this.summary = this.summary == null ? perfStats.summary : this.summary + ", " + perfStats.summary;

        return this;
    }

    float readingRatio(){
        float readingRatio;
        // The guard makes an empty window yield 0 instead of NaN; readingTime 300 over totalTime
        // 1000 gives 0.3.
        if (totalTime != 0)
            readingRatio = (float)readingTime / totalTime;
        else
            readingRatio = 0;
        return readingRatio;

    }

    public void reset(){
        this.span = 0;
        this.totalTime = 0;
        this.bufferingTime = 0;
        this.waitingTime = 0;
        this.readingTime = 0;
        this.readCount = 0;
        this.droppedSchedulerCount = 0;
        this.droppedPerfCount = 0;
        this.summary = null;
    }

}
