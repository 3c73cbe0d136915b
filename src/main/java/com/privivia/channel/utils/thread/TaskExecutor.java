/*
 * Holds one eagerly created singleton that lazily builds a WorkerPool on the first getPool call.
 * That WorkerPool in turn builds its ThreadPoolExecutor on the first execute call.
 */
package com.privivia.channel.utils.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器
 */
public class TaskExecutor {
    private final static TaskExecutor instance = new TaskExecutor();
    private WorkerPool pool;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public WorkerPool getPool() {
        if (pool == null) {
            // Fixed size of 5 threads. Further pending tasks wait in an unbounded queue.
            pool = new WorkerPool(5, 5, 5000L);
        }
        return pool;
    }

    public class WorkerPool {
        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveMs;

        /**
         * Null until the first execute call. After that, every later call reuses the same executor
         * with the settings given to the constructor.
         */
        ThreadPoolExecutor executor;

        public WorkerPool(int corePoolSize, int maxPoolSize, long keepAliveMs) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveMs = keepAliveMs;
        }

        public void execute(Runnable runnable) {
            // Because the queue is unbounded, the pool never grows past corePoolSize, and
            // keepAliveMs applies only to threads above that size.
            if (executor == null) {
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMs,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
            executor.execute(runnable);
        }
    }
}
