/*
 * Base for the animated indicators: it holds the host view, exposes its size and a redraw request,
 * and leaves start, stop and draw to subclasses. setView must run first, since every helper
 * dereferences the view.
 */
package com.privivia.channel.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * indicator base
 */
public abstract class BaseIndicator {

    private View view;

    public void setView(View view) {
        this.view = view;
    }

    public int getViewWidth() {
        return view.getWidth();
    }

    public int getViewHeight() {
        return view.getHeight();
    }

    /**
     * postInvalidate lets animator callbacks request a redraw off the UI thread.
     */
    public void invalidateView(){
        view.postInvalidate();
    }

    /**
     * Starts the indicator's animations.
     */
    public abstract void startAnimation();

    /**
     * Cancels the indicator's animations.
     */
    public abstract void stopAnimation();

    public abstract void draw(Canvas canvas, Paint paint);

}
