/*
 * Scroller that stretches every startScroll duration by a settable factor, 2 by default.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 *按系数调整滚动时长的Scroller
 */

public class ScaledScroller extends Scroller {


    private double scrollFactor = 2;	//自定义的动画持续时间乘以这个值来减缓滚动速度

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // With factor 2, a 250 ms scroll becomes 500 ms; the product is truncated to an int.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }

}
