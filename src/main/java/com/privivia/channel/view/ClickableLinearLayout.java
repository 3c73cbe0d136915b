/*
 * LinearLayout that takes every touch gesture for itself, so a touch or click handler set on the
 * layout reacts anywhere inside it.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ClickableLinearLayout extends LinearLayout {
    // 拦截所有触摸事件，不再分发给子View

    public ClickableLinearLayout(Context context) {
        super(context);
    }

    public ClickableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true from ACTION_DOWN onward means children never see the gesture; the
        // layout's own onTouchEvent handles it.
        return true;
    }

}
