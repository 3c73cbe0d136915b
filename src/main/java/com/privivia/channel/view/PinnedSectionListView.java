/*
 * Keeps one detached copy of the current section row, made with the adapter's getView, and draws
 * it over the list in dispatchDraw. The internal scroll listener recomputes which row is pinned
 * and how far it is pushed up on every scroll, the data-set observer drops the copy whenever the
 * data changes, and dispatchTouchEvent turns taps on the copy into item clicks. The list's own
 * scroll listener slot always holds the internal one; a caller's listener is stored and called
 * from it.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section rows (the view types the adapter's PinnedSectionCallback names) stay
 * pinned at the top while their section scrolls; the next section row pushes the pinned one up.
 * A tap on the pinned row is reported like a tap on that row.
 */
public class PinnedSectionListView extends ListView {
    private OnScrollListener userScrollListener;
    private View pinnedView;
    /**
     * Adapter position of the row in pinnedView, -1 when nothing is pinned.
     */
    private int pinnedPosition = -1;
    /**
     * Vertical shift of the pinned copy: 0, or negative while the next section row pushes it up.
     */
    private int pinnedOffset;
    /**
     * Set when a gesture starts on the pinned copy; while set, the list gets none of that gesture.
     */
    private boolean touchOnPinned;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Runs after the caller's listener on every scroll callback, so the pinned row follows
            // each scroll step.
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Positions and views may no longer match after a change, so the copy is dropped and
            // rebuilt on the next scroll.
            clearPinnedSection();
        }

        @Override
        public void onInvalidated() {
            clearPinnedSection();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls the parent directly, since the override below only stores the caller's listener.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            // The observer moves from the old adapter to the new one, so only the current
            // adapter's changes clear the pin.
            old.unregisterDataSetObserver(observer);
        }
        clearPinnedSection();
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
    }

    private void clearPinnedSection() {
        pinnedView = null;
        pinnedPosition = -1;
        invalidate();
    }

    private boolean isPinned(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        // The callback is looked up on the adapter inside a header wrapper, while the view type
        // comes from the outer adapter, which gives header and footer rows a negative type that
        // the type >= 0 test rejects.
        ListAdapter wrapped = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        if (!(wrapped instanceof PinnedSectionCallback)) {
            return false;
        }
        int type = adapter.getItemViewType(position);
        return type >= 0 && ((PinnedSectionCallback) wrapped).isItemViewTypePinned(type);
    }

    private void updatePinnedSection(int firstVisible, int visibleCount) {
        View firstChild = getChildAt(0);
        int section = -1;
        // Walks back from the first visible position to the nearest section row at or above it; an
        // empty visible range finds none.
        for (int p = firstVisible; p >= 0 && visibleCount > 0; p--) {
            if (isPinned(p)) {
                section = p;
                break;
            }
        }
        // Nothing to pin above the first section, or while that section row is fully in view.
        if (section < 0 || (section == firstVisible && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            if (pinnedView != null) {
                clearPinnedSection();
            }
            return;
        }
        // The copy is rebuilt only when the section changes, passing the old copy to getView for
        // reuse.
        if (section != pinnedPosition || pinnedView == null) {
            View view = getAdapter().getView(section, pinnedView, this);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // A fixed layout height is measured exactly; otherwise the row takes its natural
            // height at the list's inner width.
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        // Example: a 40 px pinned row and the next section row's top 25 px below the padding give
        // pinnedOffset = 25 - 40 = -15, so the copy is drawn 15 px higher; at 40 px or more it
        // stays 0.
        for (int i = 1; i < visibleCount; i++) {
            if (isPinned(firstVisible + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < pinnedView.getHeight()) {
                    pinnedOffset = top - pinnedView.getHeight();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            // Drawn after the list's children so it covers them, inside the padding, shifted by
            // pinnedOffset and clipped to its own size.
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pinnedView != null) {
            float x = ev.getX() - getPaddingLeft();
            float y = ev.getY() - getPaddingTop() - pinnedOffset;
            boolean inside = x >= 0 && x < pinnedView.getWidth() && y >= 0 && y < pinnedView.getHeight();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Whether a gesture belongs to the copy is decided on ACTION_DOWN only; later
                    // events keep that choice.
                    touchOnPinned = inside;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchOnPinned && inside) {
                        touchOnPinned = false;
                        // A tap that starts and ends on the copy becomes an item click for
                        // pinnedPosition, with the copy as the clicked view.
                        performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
                        return true;
                    }
                    touchOnPinned = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchOnPinned = false;
                    break;
            }
            // Events of a gesture begun on the copy are consumed here and never reach the rows
            // beneath it.
            if (touchOnPinned) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Implemented by the adapter: which view types are section rows to pin.
     */
    public interface PinnedSectionCallback {
        boolean isItemViewTypePinned(int viewType);
    }
}
