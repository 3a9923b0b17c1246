// Stand-in for the IDE's AppExecutorUtil: one shared scheduler on daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    /**
     * Tasks run directly on two daemon threads here, not the IDE's pool.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "ApplicationImpl pooled thread");
        thread.setDaemon(true);
        return thread;
    });

    private AppExecutorUtil() {}

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULER;
    }
}
