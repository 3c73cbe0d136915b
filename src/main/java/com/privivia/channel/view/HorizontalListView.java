/*
 * Keeps a scroll offset and, on each layout, moves the rows by the change in offset. It drops rows
 * pushed fully off either edge into per-type queues, adds rows from the adapter to fill any gap,
 * and lays them side by side. Drags change nextX directly; flings drive a Scroller whose position
 * is read on each layout, and a posted requestLayout keeps a fling going. The far end of the
 * scroll range stays unknown until the last row has been placed, and adapter changes rebuild all
 * rows.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list that lays its rows out side by side and scrolls sideways (drag and fling). Rows that
 * leave the screen are reused; a tap reports the row to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Holds one queue of reusable rows per adapter view type, indexed by type.
     */
    private final List<LinkedList<View>> recycled = new ArrayList<LinkedList<View>>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /** Scroll offset of the content now shown, and the one the next layout moves to. */
    private int currentX;
    private int nextX;
    /**
     * Integer.MAX_VALUE means the end of the content has not been reached yet.
     */
    private int maxX = Integer.MAX_VALUE;
    /** Adapter position of the first child and the left edge of that child. */
    private int firstPosition;
    /**
     * firstLeft is negative when the first row is partly scrolled off to the left.
     */
    private int firstLeft;
    private boolean dataChanged;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The change is only flagged here; onLayout does the rebuild.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Queues from the old adapter are dropped, and one empty queue is made per view type of
        // the new adapter.
        recycled.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                recycled.add(new LinkedList<View>());
            }
        }
        reset();
        requestLayout();
    }

    private void reset() {
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        firstPosition = 0;
        firstLeft = 0;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
    }

    @Override
    public View getSelectedView() {
        // There is no selection: getSelectedView returns null and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            // Without a fixed height the list is as tall as its first row.
            View child = obtainView(0);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The measured row goes back into its queue, so the first layout can reuse it.
            recycle(0, child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // The rows are built again; old rows are not reused, as their types may have changed.
            removeAllViewsInLayout();
            for (LinkedList<View> views : recycled) {
                views.clear();
            }
            maxX = Integer.MAX_VALUE;
            // If the data has shrunk below the first shown row, scrolling goes back to the start.
            if (firstPosition >= adapter.getCount()) {
                reset();
            }
        }
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Clamping at either end also stops a running fling there.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // dx is positive when scrolling back toward the start (the content moves right) and
        // negative when moving forward.
        int dx = currentX - nextX;
        // The order matters: hidden rows are removed first, so fillChildren counts only the rows
        // left, and then positionChildren shifts them all by dx.
        removeHiddenChildren(dx);
        fillChildren(dx);
        positionChildren(dx);
        currentX = nextX;
        // Goes on while a fling runs, or once more when the end was found past the scroll range.
        if (!scroller.isFinished() || currentX > maxX) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void removeHiddenChildren(int dx) {
        View child = getChildAt(0);
        // A row whose right edge would land at or left of 0 is gone; firstLeft moves past it so
        // that it still marks the new first row's left edge.
        while (child != null && child.getRight() + dx <= 0) {
            firstLeft += child.getMeasuredWidth();
            recycle(firstPosition, child);
            removeViewInLayout(child);
            firstPosition++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Rows at the right end are removed while their left edge would be at or past the view
        // width; firstPosition does not change for these.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycle(firstPosition + getChildCount() - 1, child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void fillChildren(int dx) {
        int count = adapter.getCount();
        // rightEdge starts at where the right end of the current rows will be after the shift.
        int rightEdge = firstLeft + dx;
        for (int i = 0; i < getChildCount(); i++) {
            rightEdge += getChildAt(i).getMeasuredWidth();
        }
        int position = firstPosition + getChildCount();
        while (rightEdge < getWidth() && position < count) {
            View child = obtainView(position);
            addChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            position++;
        }
        if (position >= count) {
            // The last row is on screen, so the scroll range is known now.
            maxX = Math.max(0, currentX + rightEdge - dx - getWidth());
        }
        int leftEdge = firstLeft + dx;
        // Rows are added on the left while there is a gap before the first row, as when scrolling
        // back; each one moves firstLeft left by its width.
        while (leftEdge > 0 && firstPosition > 0) {
            firstPosition--;
            View child = obtainView(firstPosition);
            addChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            firstLeft -= child.getMeasuredWidth();
        }
    }

    private void positionChildren(int dx) {
        // dx is applied to firstLeft only here, after the fill steps have already used firstLeft +
        // dx.
        firstLeft += dx;
        int left = firstLeft;
        // Rows line up at the top padding, and their height comes from the measure in addChild.
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, top, left + width, top + child.getMeasuredHeight());
            left += width;
        }
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        // An empty queue or an out-of-range type gives null, and the adapter then makes a new
        // view.
        View convertView = type >= 0 && type < recycled.size() ? recycled.get(type).poll() : null;
        return adapter.getView(position, convertView, this);
    }

    private void recycle(int position, View child) {
        int type = adapter.getItemViewType(position);
        // A view whose type falls outside the queues is just dropped.
        if (type >= 0 && type < recycled.size()) {
            recycled.get(type).offer(child);
        }
    }

    private void addChild(View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Without layout params, a row wraps its width and fills the height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Only a positive fixed size is exact. WRAP_CONTENT and MATCH_PARENT are negative
        // constants, so both become at most the view's width or inner height.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event, even ones a child consumed, so rows with their
        // own click handling still scroll.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling where it is.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (getParent() != null) {
                // Stops parents such as a vertical list from taking over once a sideways drag
                // starts.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is positive when the finger moves left, which advances the offset.
            nextX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a leftward fling (negative velocity) should raise the
            // offset. While the end is unknown the upper bound is half of Integer.MAX_VALUE, and
            // onLayout clamps to maxX once the end is found.
            scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : maxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int index = childIndexAt(e);
            if (index >= 0) {
                int position = firstPosition + index;
                // The adapter position is firstPosition plus the child index.
                performItemClick(getChildAt(index), position, adapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int index = childIndexAt(e);
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (index >= 0 && listener != null) {
                int position = firstPosition + index;
                listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
            }
        }

        private int childIndexAt(MotionEvent e) {
            if (adapter == null) {
                return -1;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The hit test uses this view's coordinates, and the right and bottom edges are
                // exclusive.
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                    return i;
                }
            }
            return -1;
        }
    }
}
