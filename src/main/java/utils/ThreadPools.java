package utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    private ThreadPools() {
    }

    /**
     * An executor of the given number of threads over an unbounded queue; a thread idle for the
     * given seconds ends, and a new one starts with the next task.
     */
    public static ThreadPoolExecutor createExecutor(int threads, int keepAliveSeconds) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
