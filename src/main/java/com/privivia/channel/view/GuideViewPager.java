/*
 * Watches every touch before the pager handles it, remembering where a gesture went down and
 * whether the last page was showing then. If the finger lifts on that same last page without
 * having moved right by more than the touch slop, it reports a click on a lazily made view that
 * carries the R.id.btn_begin id. The pager still gets every event, so normal paging is unaffected.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.privivia.channel.R;

/**
 * Pager of the first-run guide. On the last page, a tap or a swipe on past the end is reported to
 * the click listener as a click on a view with the id R.id.btn_begin ("start").
 */
public class GuideViewPager extends ViewPager {
    private View.OnClickListener clickListener;
    private View beginView;
    private float downX;
    private boolean downOnLastPage;
    private final int touchSlop;

    public GuideViewPager(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // Taken at touch-down so that a swipe which only arrives at the last page does not
                // count.
                downOnLastPage = isOnLastPage();
                break;
            case MotionEvent.ACTION_UP:
                float dx = downX - ev.getX();
                // A tap or a leftward swipe on the last page; a swipe back to the right is not.
                if (downOnLastPage && isOnLastPage() && dx > -touchSlop) {
                    performBegin();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isOnLastPage() {
        PagerAdapter adapter = getAdapter();
        // Returns false when there is no adapter or the adapter is empty.
        return adapter != null && adapter.getCount() > 0 && getCurrentItem() == adapter.getCount() - 1;
    }

    private void performBegin() {
        if (clickListener == null) {
            return;
        }
        // The view is made once and reused; only its id carries meaning for the listener.
        if (beginView == null) {
            beginView = new View(getContext());
            beginView.setId(R.id.btn_begin);
        }
        clickListener.onClick(beginView);
    }
}
