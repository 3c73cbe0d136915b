/*
 * Gallery that draws every child shifted sideways by one fixed amount, so the selected item sits
 * near the left edge instead of the center. onSizeChanged doubles the view's width and flags a
 * capture. The next child transformation records the first child's width and left padding, and
 * each child is then translated by offsetX. onTouchEvent shifts touches back by the same amount so
 * hits match what is drawn.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class LeftGallery extends Gallery {

    private Camera camera = new Camera();

    /**
     * These fields are static, so all instances share them and the latest capture from any gallery
     * wins.
     */
    private static int firstChildWidth = 0;
    private static int firstChildPaddingLeft = 0;

    private int galleryWidth;
    private boolean needsLayout;
    private int offsetX;

    private int paddingLeft;

    public LeftGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public LeftGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.paddingLeft });
        paddingLeft = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        camera.save();
        Matrix matrix = t.getMatrix();

        if (needsLayout) {
            // Captured once after a size change, from whichever child is at index 0 at that
            // moment.
            firstChildWidth = getChildAt(0).getWidth();
            firstChildPaddingLeft = getChildAt(0).getPaddingLeft();
            needsLayout = false;
        }

        // Example: a view width of 300 doubled to 600, a child 100 wide with left padding 10, and
        // gallery paddingLeft 20 give offsetX = 50 + 10 + 20 - 300 = -220.
        offsetX = firstChildWidth / 2 + firstChildPaddingLeft + paddingLeft
                - galleryWidth / 2;
        camera.translate(offsetX, 0.0f, 0.0f);

        camera.getMatrix(matrix);

        // save and restore keep this translation from carrying over to the next child.
        camera.restore();

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(-offsetX, 0.0f);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!needsLayout) {
            galleryWidth = 2 * w;
            getLayoutParams().width = galleryWidth;
            needsLayout = true;
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

}
