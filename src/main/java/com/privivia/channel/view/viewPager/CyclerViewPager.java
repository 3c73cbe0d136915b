/*
 * A posted task runs every 3 s: it skips while touched or with fewer than two pages, jumps without
 * animation from the last page to the first, and otherwise slides one page with a fake drag driven
 * by a ValueAnimator; it always reposts itself. Attaching and setAdapter restart the timer,
 * detaching stops it and any slide, and a touch down cancels a slide in progress.
 */
package com.privivia.channel.view.viewPager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Carousel that moves on to the next page every few seconds and starts again at the first page
 * after the last. Each move takes the scroll duration; a touch holds the carousel until the
 * finger is lifted.
 */
public class CyclerViewPager extends ViewPager {
    private static final int INTERVAL = 3000;

    private int scrollDuration = 600;
    private boolean touching;
    private ValueAnimator dragAnimator;

    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // Skipped ticks still reschedule below, so the cycle resumes on the next tick after
            // the finger lifts.
            if (!touching && adapter != null && adapter.getCount() > 1) {
                if (getCurrentItem() == adapter.getCount() - 1) {
                    setCurrentItem(0, false);
                } else {
                    slideToNext();
                }
            }
            schedule();
        }
    };

    public CyclerViewPager(Context context) {
        super(context);
    }

    public CyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * How long one move to the next page takes, in milliseconds.
     */
    public void setScrollDuration(int duration) {
        scrollDuration = duration;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        schedule();
    }

    private void schedule() {
        // Removing first keeps at most one pending task however often schedule is called.
        removeCallbacks(cycleTask);
        postDelayed(cycleTask, INTERVAL);
    }

    private void slideToNext() {
        final int width = getWidth();
        if (width == 0 || !beginFakeDrag()) {
            // Fallback when not laid out or when a drag cannot begin: ViewPager's own smooth
            // scroll, whose speed is not scrollDuration.
            setCurrentItem(getCurrentItem() + 1, true);
            return;
        }
        // A fake drag across one page width moves to the next page at the chosen speed.
        dragAnimator = ValueAnimator.ofInt(0, width);
        dragAnimator.setDuration(scrollDuration);
        dragAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int dragged;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (isFakeDragging()) {
                    // Passes only the step since the last frame, negative to move content left,
                    // e.g. values 0, 120, 300 drag by -120 then -180, the full width in total.
                    fakeDragBy(dragged - value);
                }
                dragged = value;
            }
        });
        dragAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFakeDragging()) {
                    // Also runs after cancel, since a cancelled animator still ends, so the pager
                    // settles on a page.
                    endFakeDrag();
                }
            }
        });
        dragAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && dragAnimator != null && dragAnimator.isRunning()) {
            dragAnimator.cancel();
        }
        // True from DOWN through moves; only UP or CANCEL clears it.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycleTask);
        if (dragAnimator != null) {
            dragAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
