/*
 * Adds an edge bounce and two touch callbacks to a scroll view. When the content is scrolled to
 * its top or bottom, MOVE events shift the single child by half the finger travel, and its rest
 * position is kept in originalRect. On UP the child is animated and laid out back there, and the
 * rect is cleared. Separately, a DOWN reports onClick from the intercept step, and an UP or CANCEL
 * reports onQuickSwipe if the finger moved right by at least swipeThreshold within 200 ms.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.privivia.channel.base.SApplication;

/**
 * 带回弹效果的ScrollView，支持点击和快速右滑回调
 */
public class BounceScrollView extends ScrollView {

    /**
     * Callbacks for a touch on this view: onClick runs once on every ACTION_DOWN, not on a
     * completed tap.
     */
    public interface TouchListener {
        //快速右滑
        public void onQuickSwipe();

        //点击
        public void onClick();
    }

    private TouchListener touchListener;
    //DOWN的坐标
    private float downX;
    //DOWN的触摸时间
    private long downTime;
    //滑动阈值
    private float swipeThreshold;
    //子视图
    private View contentView;
    //上次触摸的y坐标
    private float touchY;
    //是否移动
    private boolean moving = false;
    /**
     * Child bounds from before the bounce began; an empty rect means no bounce is in progress.
     */
    private Rect originalRect = new Rect();
    /**
     * Read once when the view is built; setType derives the swipe threshold from this value.
     */
    private int screenWidth = SApplication.screenWidth;


    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default threshold is half the screen width.
        setType(1);
    }

    public void setTouchListener(TouchListener touchListene1r) {
        this.touchListener = touchListene1r;
    }

    /**
     * Sets the threshold as a fraction of screen width: 0 gives 3/5, 1 gives 1/2, 2 gives 1/3 and
     * any other value gives 2/5. For example, 1080 px with type 2 gives 360 px.
     */
    public void setType(int type) {
        switch (type) {
            case 0:
                this.swipeThreshold = (screenWidth * 3.0F / 5.0F);
                break;
            case 1:
                this.swipeThreshold = (screenWidth * 1.0F / 2.0F);
                break;
            case 2:
                this.swipeThreshold = (screenWidth * 1.0F / 3.0F);
                break;
            default:
                this.swipeThreshold = (screenWidth * 2.0F / 5.0F);
        }

    }

    @Override
    protected void onFinishInflate() {
        // Only the first child bounces. With no child from inflation, contentView stays null and
        // onTouchEvent skips handleMove.
        if (getChildCount() > 0)
            this.contentView = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = System.currentTimeMillis();
                // Every DOWN passes here first, so onClick is called here alone.
                if (touchListener != null) {
                    touchListener.onClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                // Only rightward travel counts, since df is positive only when the finger ends to
                // the right of where it went down.
                float df = upX - downX;
                if ((touchListener != null) && (df >= swipeThreshold) && ((System.currentTimeMillis() - downTime) < 200)) {
                    // Zeroing downTime makes the elapsed time huge, so the same UP seen again in
                    // onTouchEvent cannot fire a second swipe.
                    downTime = 0;
                    touchListener.onQuickSwipe();
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records DOWN again here for gestures that reach this view's own touch handling.
                downX = event.getX();
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float df = upX - downX;
                if ((touchListener != null) && (df >= swipeThreshold) && ((System.currentTimeMillis() - downTime) < 200)) {
                    downTime = 0;
                    touchListener.onQuickSwipe();
                }
                break;
        }
        if (contentView != null) {
            handleMove(event);
        }
        return super.onTouchEvent(event);
    }

    public void handleMove(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float f1 = this.touchY;
                float f2 = event.getY();
                // f3 is the travel since the previous MOVE and is positive when the finger moves
                // up. On the first MOVE of a gesture it is ignored (j = 0), because touchY still
                // holds the previous gesture's value.
                float f3 = f1 - f2;
                int i = (int) f3;
                int j = 0;
                if (this.moving)
                    j = i;
                this.touchY = f2;
                // originalRect is filled only on the first MOVE at an edge, so later shifts do not
                // overwrite the rest position.
                if (isAtEdge()) {
                    if (this.originalRect.isEmpty())
                        this.originalRect.set(contentView.getLeft(),
                                contentView.getTop(), contentView.getRight(),
                                contentView.getBottom());
                    // Shifts the child by half the travel: a finger moving down 40 px gives j =
                    // -40 and moves the content down 20 px.
                    contentView.layout(contentView.getLeft(),
                            contentView.getTop() - j / 2,
                            contentView.getRight(),
                            contentView.getBottom() - j / 2);
                }
                this.moving = true;
                break;
            case MotionEvent.ACTION_UP:
                if (hasMoved()) {
                    resetPosition();
                }
                this.moving = false;
                break;
        }
    }

    public void resetPosition() {
        // Animates vertically from the current top to the recorded top over 200 ms, then lays the
        // child out at its recorded bounds and clears the rect.
        TranslateAnimation localTranslateAnimation = new TranslateAnimation(0.0F, 0.0F, contentView.getTop(), this.originalRect.top);
        localTranslateAnimation.setDuration(200L);
        contentView.startAnimation(localTranslateAnimation);
        contentView.layout(this.originalRect.left,
                this.originalRect.top,
                this.originalRect.right,
                this.originalRect.bottom);
        this.originalRect.setEmpty();
    }

    public boolean hasMoved() {
        return !this.originalRect.isEmpty();
    }

    public boolean isAtEdge() {
        // i is the largest scroll offset, and the content is at an edge when the scroll is 0 or i.
        // If the content is shorter than the view, i is negative and only a scroll of 0 matches.
        int i = this.contentView.getMeasuredHeight() - getHeight();
        int j = getScrollY();
        return (j == 0) || (j == i);
    }
}
