/*
 * Wraps a view so that a rightward drag slides it with the finger through a spring. On release the
 * view either springs off the screen and reports a close, or springs back into place. trackDrag
 * watches every gesture from both onInterceptTouchEvent and onTouchEvent and decides once per
 * gesture whether it is a drag. onTouchEvent then feeds the finger's offset into the spring. The
 * spring's listener moves the bound view and fires the close callback when an outward run comes to
 * rest. No drag can start until bindView has set a target.
 */
package com.talletra.rebound.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

/**
 * Takes the place of a bound view and holds it. Dragging the view to the right moves it with the
 * finger; let go past a third of the screen width it springs out and the close listener fires,
 * otherwise it springs back. A view that can still scroll to the left keeps the drag.
 */
public class ChannelGestureLayout extends FrameLayout {

  public interface OnLayoutCloseListener {
    void onLayoutClose();
  }

  private final int touchSlop;
  private final Spring spring;
  private Activity activity;
  private View target;
  private OnLayoutCloseListener closeListener;
  private float downX, downY;
  private boolean dragging, closing;

  public ChannelGestureLayout(Activity activity) {
    super(activity);
    this.activity = activity;
    // The scaled touch slop is the distance in pixels a finger must move right before a gesture
    // counts as a drag.
    touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    spring = SpringSystem.create().createSpring();
    spring.addListener(new SimpleSpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        if (target != null) {
          // The spring's value is used directly as pixels of translation, so both the finger
          // (setCurrentValue) and the release animation (setEndValue) move the view through this
          // one path.
          target.setTranslationX((float) spring.getCurrentValue());
        }
      }

      @Override
      public void onSpringAtRest(Spring spring) {
        // closing is set only on a release past the threshold, so a spring back to 0 never fires
        // the listener. Clearing it first keeps a later rest from firing it again.
        if (closing) {
          closing = false;
          if (closeListener != null) {
            closeListener.onLayoutClose();
          }
        }
      }
    });
  }

  public void bindActivity(Activity activity) {
    this.activity = activity;
  }

  public void bindView(View view) {
    target = view;
    // The wrapper takes the view's slot and layout params in its parent, so the parent's layout is
    // unchanged. The view is removed first because it can only be added here once it has no
    // parent.
    ViewGroup parent = (ViewGroup) view.getParent();
    if (parent != null) {
      int index = parent.indexOfChild(view);
      ViewGroup.LayoutParams params = view.getLayoutParams();
      parent.removeView(view);
      parent.addView(this, index, params);
    }
    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setLayoutCloseListener(OnLayoutCloseListener listener) {
    closeListener = listener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    trackDrag(ev);
    // Once this returns true, the remaining events of the gesture go to onTouchEvent instead of
    // the child.
    return dragging;
  }

  /**
   * Touches no child takes are followed here too, so a drag on empty space also counts.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    trackDrag(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        if (dragging) {
          // A leftward finger clamps to 0. For example, a touch down at x=100 that moves to x=60
          // leaves the view at rest.
          spring.setCurrentValue(Math.max(0, ev.getX() - downX));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          int width = activity.getWindow().getDecorView().getWidth();
          // Integer division sets the threshold. With a width of 1080 it is 360, so a release at
          // 400 closes and a release at 300 springs back.
          if (spring.getCurrentValue() > width / 3) {
            closing = true;
            spring.setEndValue(width);
          } else {
            spring.setEndValue(0);
          }
        }
        break;
    }
    return true;
  }

  private void trackDrag(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = ev.getX() - downX;
        // All three must hold: a rightward move beyond the slop, more horizontal than vertical,
        // and a target that cannot scroll further left.
        if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)
            && target != null && !target.canScrollHorizontally(-1)) {
          dragging = true;
        }
        break;
    }
  }
}
