/*
 * One Runnable, posted on the view's own queue, drives the paging. Each run advances the page when
 * allowed and always reschedules itself. scheduleNext removes any pending copy first, so at most
 * one run is queued. autoScroll gates both advancing and rescheduling, while touching only blocks
 * advancing. Touches, attaching and detaching restart or cancel the timer.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that, once startAutoScroll is called, moves to the next page at a fixed interval and
 * wraps to the first page after the last. A touch pauses it until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {
    private int interval;
    private boolean autoScroll;
    private boolean touching;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (autoScroll && !touching && adapter != null && adapter.getCount() > 1) {
                // The modulo wraps around: with 3 pages, page 2 goes to 0, and this move is
                // animated like the others.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // Rescheduled even when nothing moved (touching, no adapter or a single page), so
            // paging resumes once that changes.
            scheduleNext();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll(int intervalMillis) {
        interval = intervalMillis;
        autoScroll = true;
        scheduleNext();
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(scrollTask);
    }

    private void scheduleNext() {
        // Removing first keeps a single pending run, so repeated calls from touches or attaching
        // neither stack timers nor speed up paging.
        removeCallbacks(scrollTask);
        if (autoScroll) {
            postDelayed(scrollTask, interval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Every event except UP and CANCEL counts as touching, so the pager holds its page while a
        // finger is down. Lifting restarts the full interval, so the next page comes a whole
        // interval after release.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (!touching) {
            scheduleNext();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer on reattach, because detaching removed it; this does nothing while
        // autoScroll is off.
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer while the pager is off the window; autoScroll keeps its value, so
        // attaching again resumes paging.
        removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
