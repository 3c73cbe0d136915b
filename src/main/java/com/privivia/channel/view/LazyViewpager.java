/*
 * Both constructors only pass their arguments to HackyViewPager, so all paging and touch behaviour
 * comes from that parent class.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of full-size images on the image viewer screens; it keeps the photo-pager touch guard of
 * HackyViewPager. Its page listener type is ViewPager.OnPageChangeListener.
 */
public class LazyViewpager extends HackyViewPager {

    public LazyViewpager(Context context) {
        super(context);
    }

    public LazyViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
