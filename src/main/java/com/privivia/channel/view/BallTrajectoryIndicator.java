/*
 * Draws three stroked circles that chase each other around a triangle inside the host view.
 * startAnimation gives each ball an x animator and a y animator with matching four-keyframe paths.
 * Their listeners write into xs and ys and request a redraw, and draw reads those arrays on the
 * next frame.
 */
package com.privivia.channel.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * BallTrajectory
 */
public class BallTrajectoryIndicator extends BaseIndicator {

    /**
     * Current centre of each ball in view pixels, indexed by ball and written by the animator
     * listeners. Both arrays hold 0 until the first update, so before then the balls sit at the
     * top-left corner.
     */
    float[] xs = new float[3];
    float[] ys = new float[3];

    private final List<ValueAnimator> animators = new ArrayList<ValueAnimator>();

    /**
     * Stroke width and style are set on the caller's paint and stay set after drawing. The radius
     * uses integer division, so a 105-pixel-wide view gives radius 10.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.translate(xs[i], ys[i]);
            canvas.drawCircle(0, 0, getViewWidth() / 10, paint);
            canvas.restore();
        }
    }

    @Override
    public void startAnimation() {
        // Cancels any earlier run first, so calling startAnimation twice does not leave two sets
        // of animators writing the same slots.
        stopAnimation();
        float margin = getViewWidth() / 5;
        float marginTB = getViewWidth() / 5;
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Ball 0's x path, paired with its y path below; balls 1 and 2 reuse the same corners
            // shifted by one step. The vertical margin also comes from the width. In a 100x100
            // view with margin 20, ball 0 visits (50,20), (80,80), (20,80) and back to (50,20).
            // Ball 1 starts at (80,80) and ball 2 at (20,80), so the three stay a third of a lap
            // apart.
            ValueAnimator translateAnimX = ValueAnimator.ofFloat(
                    getViewWidth() / 2, getViewWidth() - margin, margin, getViewWidth() / 2);
            if (i == 1)
                translateAnimX = ValueAnimator.ofFloat(
                        getViewWidth() - margin, margin, getViewWidth() / 2, getViewWidth() - margin);
            else if (i == 2)
                translateAnimX = ValueAnimator.ofFloat(
                        margin, getViewWidth() / 2, getViewWidth() - margin, margin);

            ValueAnimator translateAnimY = ValueAnimator.ofFloat(
                    marginTB, getViewHeight() - marginTB, getViewHeight() - marginTB, marginTB);
            if (i == 1)
                translateAnimY = ValueAnimator.ofFloat(
                        getViewHeight() - marginTB, getViewHeight() - marginTB, marginTB, getViewHeight() - marginTB);
            else if (i == 2)
                translateAnimY = ValueAnimator.ofFloat(
                        getViewHeight() - marginTB, marginTB, getViewHeight() - marginTB, getViewHeight() - marginTB);

            // X and y share duration, linear timing and endless repeat, which keeps each ball's
            // two coordinates on the same keyframe.
            translateAnimX.setDuration(2000);
            translateAnimX.setInterpolator(new LinearInterpolator());
            translateAnimX.setRepeatCount(-1);
            translateAnimX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    xs[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            animators.add(translateAnimX);
            translateAnimX.start();

            translateAnimY.setDuration(2000);
            translateAnimY.setInterpolator(new LinearInterpolator());
            translateAnimY.setRepeatCount(-1);
            translateAnimY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ys[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            animators.add(translateAnimY);
            translateAnimY.start();
        }
    }

    @Override
    public void stopAnimation() {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }
}
