/*
 * Implements swipe-to-finish by inserting itself between the window's decor view and its content,
 * then translating that content horizontally. trackDrag is shared by the intercept and touch
 * paths; it records the down point and decides, once per gesture, when a move becomes a drag. From
 * then on this layout owns the gesture and onTouchEvent moves the content. release ends the
 * gesture by animating the content either off screen, then finishing the activity, or back to
 * zero.
 */
package com.privivia.channel.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's whole window content. A rightward swipe moves the content with the finger;
 * let go past a third of the width the content slides out and the activity finishes, otherwise it
 * slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * Both stay null until attachToActivity; while contentView is null, touches are not handled
     * here.
     */
    private Activity activity;
    private View contentView;
    private final int touchSlop;
    /**
     * Raw screen coordinates, so the content's own translation does not shift them.
     */
    private float downX, downY;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Moves the decor view's child into this layout and puts this layout in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only the decor's first child is moved, and this layout takes its place under the decor.
        contentView = decor.getChildAt(0);
        decor.removeView(contentView);
        addView(contentView);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return false;
        }
        trackDrag(ev);
        // Once a drag has started, returning true takes the rest of the gesture away from the
        // children, which then receive a cancel.
        return dragging;
    }

    /**
     * Touches no child takes are followed here too, so a swipe on empty space also counts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }
        trackDrag(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The translation follows the finger from the down point and never goes below
                    // 0, e.g. a down at 100 and a move to 350 shift the content 250 px.
                    contentView.setTranslationX(Math.max(0, ev.getRawX() - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                break;
        }
        return true;
    }

    private void trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Every new gesture starts undecided.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                // A drag starts only when the rightward movement beats both the touch slop and the
                // vertical movement, so vertical scrolls and left swipes stay with the children.
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                }
                break;
        }
    }

    private void release() {
        // Integer division: on a 1080 px layout the content must be past 360 px for the activity
        // to finish.
        if (contentView.getTranslationX() > getWidth() / 3) {
            contentView.animate().translationX(getWidth()).setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The activity finishes only after the content has fully slid out.
                            activity.finish();
                        }
                    });
        } else {
            contentView.animate().translationX(0).setDuration(200);
        }
    }
}
