/*
 * Wraps both of ViewPager's touch handlers so that an IllegalArgumentException thrown while
 * handling an event is caught.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable photo pages. A pinch that ends with one finger can hand the pager a
 * pointer index it no longer tracks; that event is dropped instead of crashing the pager.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // A dropped event counts as not intercepted, so children such as the photo pages keep
            // receiving touches.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event counts as not handled, and the pager simply ignores it.
            return false;
        }
    }
}
