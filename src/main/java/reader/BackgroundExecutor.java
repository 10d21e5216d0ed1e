/*
 * Hands out one lazily created thread pool that callers share through getInstance().getExecutor().
 */
package reader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {

    private final ExecutorService executor;
    private static BackgroundExecutor instance;

    private BackgroundExecutor() {
        // Two core and four maximum threads, but the queue is unbounded, so threads are only added
        // up to the core size and extra tasks wait in the queue; allowCoreThreadTimeOut lets even
        // core threads exit after one idle minute.
        executor = new ThreadPoolExecutor(
                2,
                4,
                1,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
