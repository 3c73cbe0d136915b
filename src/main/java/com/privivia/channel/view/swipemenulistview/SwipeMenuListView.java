/*
 * Touch handling decides per gesture between a row swipe and the list's own scroll or click: DOWN
 * records the point, the row and its current offset, then the first move past the touch slop that
 * is mostly sideways starts a swipe, while a mostly vertical one marks a scroll for the rest of
 * the gesture. Rows come from SwipeMenuAdapter, which calls createMenu for each new row and whose
 * layouts call onMenuItemClicked; openRow remembers the one menu left open.
 */
package com.privivia.channel.view.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide left under the finger to uncover a menu of buttons (made by the
 * SwipeMenuCreator). Releasing past half the menu leaves it open; a tap on a button reports the
 * row and the button's index, and touching another row closes an open menu.
 */
public class SwipeMenuListView extends ListView {
    /**
     * Gesture state, reset to STATE_NONE on each DOWN; STATE_SCROLL blocks a swipe until then.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;
    private int touchPosition;
    private float downX;
    private float downY;
    private float startOffset;
    private int state;
    /**
     * Set when a DOWN only closed another row's menu; the rest of that gesture is swallowed until
     * UP or CANCEL.
     */
    private boolean eatGesture;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter gets wrapped, so rows are SwipeMenuLayouts; null clears the list.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    void createMenu(SwipeMenu menu) {
        if (menuCreator != null) {
            menuCreator.create(menu);
        }
    }

    void onMenuItemClicked(SwipeMenuLayout row, int index) {
        if (menuItemClickListener != null) {
            menuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        }
        // Closes whether or not a listener exists, and forgets the row if it was the open one.
        row.close();
        if (openRow == row) {
            openRow = null;
        }
    }

    private SwipeMenuLayout rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        // Adapter position minus the first visible one gives the child index; headers, footers or
        // any other non-swipe row give null.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                state = STATE_NONE;
                touchPosition = pointToPosition((int) downX, (int) downY);
                touchRow = rowAt(touchPosition);
                if (openRow != null && openRow != touchRow) {
                    // A touch elsewhere only closes the open menu.
                    openRow.close();
                    openRow = null;
                    // Intercepting the DOWN sends this and later events to onTouchEvent, where
                    // eatGesture drops them, so the touch neither clicks nor scrolls.
                    eatGesture = true;
                    return true;
                }
                // Starting from the row's current offset lets an open row be dragged on from where
                // it is.
                startOffset = touchRow == null ? 0 : touchRow.getOffset();
                break;
            case MotionEvent.ACTION_MOVE:
                // Reached while a child still gets the events; a sideways move takes the gesture
                // from it.
                if (state == STATE_NONE && isSideways(ev)) {
                    startSwipe();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (eatGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                eatGesture = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_NONE) {
                    if (isSideways(ev)) {
                        startSwipe();
                        // The list stops its own handling of this gesture (no scroll, no click).
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(ev.getY() - downY) > touchSlop) {
                        state = STATE_SCROLL;
                    }
                }
                if (state == STATE_SWIPE) {
                    // e.g. startOffset 0, downX 300, now at 180: offset 120; moving right reduces
                    // it, down to the clamp at 0.
                    touchRow.setOffset(startOffset - (ev.getX() - downX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_SWIPE) {
                    state = STATE_NONE;
                    // e.g. menu 200 px: released at 120 opens (over 100), at 90 closes; a CANCEL
                    // is handled like a release.
                    if (touchRow.getOffset() > touchRow.getMenuWidth() / 2f) {
                        touchRow.open();
                        openRow = touchRow;
                    } else {
                        touchRow.close();
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchPosition);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // Needs a row with a measured, non-empty menu; dx must pass the slop and exceed dy, so a
        // 45 degree tie does not swipe.
        return touchRow != null && touchRow.getMenuWidth() > 0 && dx > touchSlop && dx > dy;
    }

    private void startSwipe() {
        state = STATE_SWIPE;
        if (getParent() != null) {
            // Keeps an enclosing scroll view or pager from taking the sideways gesture away.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (swipeListener != null) {
            swipeListener.onSwipeStart(touchPosition);
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }
}
