/*
 * Adds an elastic over-pull to a plain list. Past the first or last item, the content follows half
 * of the finger travel and then animates back over 300 ms. dispatchTouchEvent decides from the
 * press y and the current y whether the finger is pulling away from an end. If so,
 * handleElasticRelease runs the gesture detector. The detector's onScroll shifts the view, and its
 * return value decides whether a pull is active and whether the return animation plays.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

public class ElasticListView extends ListView {
    /**
     * Shared between onScroll and handleElasticRelease. While set, onScroll skips the end checks
     * and keeps the original touchStartY.
     */
    private boolean isOverscrolling = false;
    private int touchStartY;
    private int deltaY;
    private View listView;
    private Context context;

    //用于监听滑出的手势
    GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        // Only onScroll acts; the other callbacks return false or do nothing. Because distanceY is
        // the previous y minus the current y, a negative value means the finger is moving down.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	if (null == e1 || null == e2) {
        		return false;
        	}
        	
            boolean gotOverScroll = false;
            boolean upScroll;
            if (e2.getY() - e1.getY() < 0) {
                upScroll = true;
            } else {
                upScroll = false;
            }

            {
                InputMethodManager inputMgr = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr.isActive()) {
                    inputMgr.hideSoftInputFromWindow(listView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            int listFirstVisiblePosition = getFirstVisiblePosition();        //首个可见项的索引
            int listLastVisiblePosition = getLastVisiblePosition();        //最后一个可见项的索引
            int listCount = getCount();
            // When a pull is active but neither end is visible any more, the shift is undone
            // immediately and the step is reported as unclaimed.
            if (isOverscrolling && listFirstVisiblePosition != 0
                    && listLastVisiblePosition != listCount - 1) {
            	ElasticListView.this.scrollTo(0, 0);
                return false;
            }
            
            View listFirstItemView = getChildAt(listFirstVisiblePosition);    //获取第一个索引的view
            View listLastItemView = getChildAt(listLastVisiblePosition);    //获取最后一个索引的view
            if (!isOverscrolling) {
                // 用户松开后重置初始位置
                touchStartY = (int) e1.getRawY();
            }
            
            // Example: touchStartY 500 and raw y 560 give deltaY -60, so the view scrolls by -30.
            // Each call adds half of the full travel since touchStartY to the scroll already
            // applied.
            if (!upScroll && listFirstItemView != null && (isOverscrolling || (listFirstVisiblePosition == 0 && listFirstItemView.getTop() == 0 && distanceY < 0))) {
                // 下滑,判断当前是否到达ListView的顶部，如果到达顶部就显示弹动效果并移动View
                deltaY = (int) (touchStartY - e2.getRawY());
                ElasticListView.this.scrollBy(0, deltaY / 2);
                gotOverScroll = true;
            }
            // Finger moving up from 500 to 440 gives deltaY 60 and scrollBy(0, -30).
            if (upScroll && (isOverscrolling || (listLastVisiblePosition == listCount - 1 && distanceY > 0))) {
                //上滑,判断当前是否到达ListView的底部，如果到达底部就显示弹动效果并移动View
                deltaY = (int) (touchStartY - e2.getRawY());
                ElasticListView.this.scrollBy(0, -deltaY / 2);
                gotOverScroll = true;
            }

            return gotOverScroll;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    });

    /**
     * Compares the current y with the press y; true means the finger is now higher than where it
     * went down.
     */
    private boolean isScrollingDown = false;
    private float lastTouchY = 0;

    public ElasticListView(Context context) {
        super(context);
        this.context = context;
        listView = this;
    }

    public ElasticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        listView = this;
    }

    public ElasticListView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        listView = this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                isScrollingDown = ev.getY() - lastTouchY < 0;
                break;
        }

        // Reached only when the stored y is exactly 0, for example after a press on the very top
        // row. The detector gets the event directly and the stored y is updated from it.
        if (0 == lastTouchY) {
            gestureDetector.onTouchEvent(ev);
            lastTouchY = ev.getY();
        } else {
            // atTop needs isScrollingDown false and atBottom needs it true, so at most one
            // handleElasticRelease call happens per event. The sign passed in flips the direction
            // of the return animation.
            boolean atTop = !isScrollingDown && getFirstVisiblePosition() == 0;
            boolean atBottom = isScrollingDown && getLastVisiblePosition() == getCount() - 1;
            if (atTop) { // 列表滚动到顶部时下拉
                handleElasticRelease(ev, -1);
            }
            if (atBottom) { // 列表滚动到底部时上拉
                handleElasticRelease(ev, 1);
            }
            if (!atTop && !atBottom && ev.getAction() != MotionEvent.ACTION_MOVE) {
                // Down and release still reach the detector so the next pull starts fresh.
                gestureDetector.onTouchEvent(ev);
                isOverscrolling = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 把事件交给手势检测,处于弹动状态时以动画复位View
     */
    private void handleElasticRelease(MotionEvent ev, int orientation) {
        int action = ev.getAction();
        // A release or cancel clears the pull before the detector sees the event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isOverscrolling) {
                isOverscrolling = false;
            }
        }

        boolean isOnGestureEvent = true;

        // A move counts as claimed only when onScroll returned true, so the pull flag follows
        // whether this step actually shifted the view.
        if (!gestureDetector.onTouchEvent(ev)) {
            isOnGestureEvent = false;
            isOverscrolling = false;
        } else {
            isOverscrolling = true;
        }

        // 重置View的位置
        if (isOnGestureEvent && isOverscrolling) {
            Rect outRect = new Rect();
            getLocalVisibleRect(outRect); // 获取可见区域
            // Animates from the visible rect's top times orientation back to 0 over 300 ms.
            // scrollTo(0, 0) removes the scroll added by onScroll at the same time.
            TranslateAnimation animation = new TranslateAnimation(0, 0,
                    outRect.top * orientation, 0);
            animation.setDuration(300);
            startAnimation(animation);
            ElasticListView.this.scrollTo(0, 0);
        }
    }
}
