/*
 * ViewPager meant to sit inside another scrolling parent. While it has more than one child, it
 * stops its parent from intercepting the gesture and lets go on lift or cancel.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 这里处理多一层滑动,解决嵌套冲突
 *
 */
public class ChildViewPager extends ViewPager {
    PointF downPoint = new PointF();
    PointF movePoint = new PointF();

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With one child or none, touches go straight to ViewPager and the parent may intercept as
        // usual.
        if (getChildCount() > 1) {
            movePoint.x = ev.getX();
            movePoint.y = ev.getY();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downPoint.x = ev.getX();
                downPoint.y = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                // If the lift point exactly equals the down point, the touch counts as a tap and
                // this up event is not passed to ViewPager. The event is consumed in both cases.
                if (downPoint.x == movePoint.x && downPoint.y == movePoint.y) {

                } else {
                    super.onTouchEvent(ev);
                }
            } else {
                super.onTouchEvent(ev);
            }

        } else {
            return super.onTouchEvent(ev);
        }
        return true;
    }
}
