/*
 * Wraps one indeterminate ProgressBar in a LinearLayout that centres it, and shows or hides both
 * together.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Centred loading spinner that a screen shows while its first data loads.
 */
public class ProgressbarView extends LinearLayout {
    private ProgressBar progressBar;

    public ProgressbarView(Context context) {
        super(context);
        init(context);
    }

    public ProgressbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Gravity CENTER centres the wrap-content spinner in whatever size the layout is given.
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; the spinner only runs while it is shown.
     */
    public void setProgressbarVisible(int visible) {
        // The spinner and its container get the same value, so a hidden container never holds a
        // spinner marked visible.
        progressBar.setVisibility(visible);
        setVisibility(visible);
    }
}
