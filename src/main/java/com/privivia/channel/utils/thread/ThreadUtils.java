/*
 * Sends a Runnable either to the shared background pool from TaskExecutor or to the main thread's
 * message queue.
 */
package com.privivia.channel.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 多线程中操作UI数据的帮助工具类
 */
public class ThreadUtils {
    /**
     * Bound to the main Looper when the class loads, so runOnMain works from any thread and runs
     * the Runnable later, never inline.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void executeBackground(Runnable runnable) {
        TaskExecutor.getInstance().getPool().execute(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

}
