/*
 * Posting defers the work until after the current layout pass; the layer is built only while
 * attached and when no hardware layer is already set, then the layer type goes back to none.
 */
package com.talletra.rebound.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that builds a hardware layer for its content after each size change, once it is on
 * a window, so the first frames of a slide do not wait for it.
 */
public class BuildLayerFrameLayout extends FrameLayout {

  public BuildLayerFrameLayout(Context context) {
    super(context);
  }

  public BuildLayerFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BuildLayerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    post(new Runnable() {
      @Override
      public void run() {
        // buildLayer needs the view attached to a window, and a view already on a hardware layer
        // is left alone.
        if (isAttachedToWindow() && getLayerType() != View.LAYER_TYPE_HARDWARE) {
          setLayerType(View.LAYER_TYPE_HARDWARE, null);
          buildLayer();
          setLayerType(View.LAYER_TYPE_NONE, null);
        }
      }
    });
  }
}
