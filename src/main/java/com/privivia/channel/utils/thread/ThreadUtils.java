package com.privivia.channel.utils.thread;

import android.os.Handler;

/**
 * 多线程中操作UI数据的帮助工具类
 */
public class ThreadUtils {
    /**
     * Created without a Looper, so it binds to the thread that loads this class. That must be the
     * main thread.
     */
    private static Handler mainHandler = new Handler();

    public static void executeBackground(Runnable runnable) {
        TaskExecutor.getInstance().getPool().execute(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

}
