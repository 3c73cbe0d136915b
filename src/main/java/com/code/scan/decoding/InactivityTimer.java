/*
 * Posts a finisher on the main looper and moves it back each time onActivity is called; shutdown
 * cancels it, so finish is not called after that.
 */
package com.code.scan.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan, so the camera is not left running.
 */
public final class InactivityTimer {

    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    private static final long INACTIVITY_DELAY = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        // The countdown starts as soon as the timer is built.
        onActivity();
    }

    /**
     * Something was scanned: the five minutes start again.
     */
    public void onActivity() {
        // Removing first keeps only one pending finisher, however often this is called.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
