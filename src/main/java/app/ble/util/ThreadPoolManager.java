/*
 * Lazily creates one shared thread pool and runs tasks on it.
 */
package app.ble.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    /**
     * volatile lets the double check in getInstance see only a fully built instance.
     */
    private static volatile ThreadPoolManager threadPoolManager = null;
    private ThreadPoolExecutor executorService;
    private long keepAliveTime = 10;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private int coreThreadSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
    private int maxThreadSize = 1000;

    private ThreadPoolManager() {
        // With an unbounded queue, ThreadPoolExecutor starts threads past the core size only when
        // the queue refuses a task, so the pool stays at core size, 9 threads on a 4-processor
        // device, and extra tasks wait in the queue.
        this.executorService = new ThreadPoolExecutor(
                coreThreadSize,
                maxThreadSize,
                keepAliveTime,
                timeUnit,
                new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    public static ThreadPoolManager getInstance() {
        if (threadPoolManager == null) {
            synchronized (ThreadPoolManager.class) {
                if (threadPoolManager == null) {
                    threadPoolManager = new ThreadPoolManager();
                }
            }
        }
        return threadPoolManager;
    }

    public void execute(Runnable runnable) {
        // A null task returns quietly instead of reaching the executor, which would throw
        // NullPointerException.
        if (runnable == null) {
            return;
        }
        this.executorService.execute(runnable);
    }

}
