/*
 * A frame layout whose onTouchEvent claims every touch, so touches that its children leave
 * unhandled stop here instead of passing to the parent.
 */
package com.talletra.rebound.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UnClickableFrameLayout extends BuildLayerFrameLayout {

  public UnClickableFrameLayout(Context context) {
    super(context);
  }

  public UnClickableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UnClickableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return true;
  }
}
