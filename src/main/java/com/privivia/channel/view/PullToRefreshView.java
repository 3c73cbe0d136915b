/*
 * Stacks a header inflated from R.layout.head and a footer built in code with the caller's content
 * view, and moves them all by scrolling this frame: a positive scrollY reveals the footer below
 * the content, a negative one the header above it. onInterceptTouchEvent claims a vertical drag
 * only once the content cannot scroll further that way, and onTouchEvent then moves the frame and
 * decides on release whether to start a footer load. While a load runs, touches stay with the
 * content until onFooterRefreshComplete springs back.
 */
package com.privivia.channel.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.R;

/**
 * Wraps a scrolling view. Pulling up once the content is at its end and releasing past the footer
 * asks the OnFooterRefreshListener for more, with the footer showing a spinner until
 * onFooterRefreshComplete(). When the head view is on, pulling down at the top shows the header
 * with the last-update time and springs back.
 */
public class PullToRefreshView extends FrameLayout {
    private static final String PULL_UP_TEXT = "上拉加载更多";
    private static final String RELEASE_TEXT = "松开加载更多";
    private static final String LOADING_TEXT = "正在加载...";
    private static final String PULL_DOWN_TEXT = "下拉刷新";

    private View headerView;
    private TextView lastUpdatedText;
    private LinearLayout footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    /**
     * Defaults to on; when off, downward drags are neither intercepted nor followed.
     */
    private boolean headEnabled = true;
    /**
     * True from the release that starts a load until onFooterRefreshComplete; meanwhile this view
     * takes no touches.
     */
    private boolean footerRefreshing;
    private boolean dragging;
    /**
     * Y of the last ACTION_DOWN, the reference for both the slop test and the drag offset.
     */
    private float downY;
    private int touchSlop;
    private OnFooterRefreshListener footerRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Drags shorter than the system touch slop stay with the content, so taps and small moves
        // are not taken.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
        headerView.findViewById(R.id.head_arrowImageView).setVisibility(GONE);
        headerView.findViewById(R.id.head_progressBar).setVisibility(GONE);
        ((TextView) headerView.findViewById(R.id.head_tipsTextView)).setText(PULL_DOWN_TEXT);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
        // The last-update line stays empty until setLastUpdated is called.
        lastUpdatedText.setText(null);
        addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footerView.setPadding(0, padding, 0, padding);
        footerProgress = new ProgressBar(context);
        footerProgress.setVisibility(GONE);
        footerView.addView(footerProgress, new LinearLayout.LayoutParams(padding * 2, padding * 2));
        footerText = new TextView(context);
        footerText.setText(PULL_UP_TEXT);
        footerView.addView(footerText);
        // Header and footer are added here, so children from XML come after them; getContentView
        // skips both to find the content.
        addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    public void setLastUpdated(String lastUpdated) {
        lastUpdatedText.setText(lastUpdated);
    }

    /**
     * Turns the pull-down header on or off.
     */
    public void setHeadView(boolean enabled) {
        headEnabled = enabled;
        headerView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void onFooterRefreshComplete() {
        footerRefreshing = false;
        footerProgress.setVisibility(GONE);
        footerText.setText(PULL_UP_TEXT);
        springTo(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header sits just above the visible area and the footer just below it.
        int width = right - left;
        int height = bottom - top;
        // Set after super.onLayout, so these bounds replace the frame's own placement and the
        // views appear only as scrollY moves.
        headerView.layout(0, -headerView.getMeasuredHeight(), width, 0);
        footerView.layout(0, height, width, height + footerView.getMeasuredHeight());
    }

    private View getContentView() {
        // The first child other than header and footer is the content; without one, drags are
        // allowed in both directions.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a load runs no drag is claimed, so the content keeps scrolling normally.
        if (footerRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                View content = getContentView();
                // An upward drag past the slop is claimed only with a listener set and the content
                // at its bottom; a downward one only with the header on and the content at its
                // top.
                if (dy < -touchSlop && footerRefreshListener != null
                        && (content == null || !content.canScrollVertically(1))) {
                    dragging = true;
                } else if (dy > touchSlop && headEnabled
                        && (content == null || !content.canScrollVertically(-1))) {
                    dragging = true;
                }
                break;
        }
        // Once dragging is true, the rest of the gesture goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (footerRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The content follows the finger at half speed.
                int offset = (int) ((downY - ev.getY()) / 2);
                if (offset > 0 && footerRefreshListener != null) {
                    scrollTo(0, offset);
                    footerText.setText(offset >= footerView.getHeight() ? RELEASE_TEXT : PULL_UP_TEXT);
                } else if (offset < 0 && headEnabled) {
                    scrollTo(0, offset);
                } else {
                    // A direction with no listener, or with the header off, snaps back to the rest
                    // position.
                    scrollTo(0, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Releasing with the footer fully shown starts a load: the frame settles at the
                // footer's height and the listener is called; any other release, including a
                // header pull, springs back to 0.
                if (getScrollY() >= footerView.getHeight() && footerRefreshListener != null) {
                    footerRefreshing = true;
                    footerProgress.setVisibility(VISIBLE);
                    footerText.setText(LOADING_TEXT);
                    springTo(footerView.getHeight());
                    footerRefreshListener.onFooterRefresh(this);
                } else {
                    springTo(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void springTo(int scrollY) {
        // Animates the scrollY property over 200 ms from the current position, through setScrollY.
        ObjectAnimator.ofInt(this, "scrollY", getScrollY(), scrollY).setDuration(200).start();
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }
}
