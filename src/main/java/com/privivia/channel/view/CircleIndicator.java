/*
 * Places eight filled circles evenly around a ring and pulses each one in size and opacity. For
 * every circle, startAnimation runs a scale animator and an alpha animator with the same duration
 * and delay. Their listeners store values in scales and alphas, and draw applies those values
 * after computeCirclePoint positions each circle. A subclass reuses the arrays and animations with
 * its own drawing.
 */
package com.privivia.channel.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Eight circles on a ring, each pulsing in scale and alpha.
 */
public class CircleIndicator extends BaseIndicator {

    float[] scales = {1, 1, 1, 1, 1, 1, 1, 1};
    int[] alphas = {255, 255, 255, 255, 255, 255, 255, 255};

    private final List<ValueAnimator> animators = new ArrayList<ValueAnimator>();


    @Override
    public void draw(Canvas canvas, Paint paint) {
        float radius = getViewWidth() / 10;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // The ring radius is half the width minus one circle radius, so at full scale circle 0
            // touches the right edge. In a 100x100 view the radius is 10 and circle 0 sits at (90,
            // 50).
            Point point = computeCirclePoint(getViewWidth(), getViewHeight(), getViewWidth() / 2 - radius, (Math.PI / 4) * i);
            canvas.translate(point.posX, point.posY);
            canvas.scale(scales[i], scales[i]);
            // Alpha is set on the caller's paint and not reset, so after draw the paint keeps the
            // last circle's alpha.
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    /**
     * Angle is in radians from the positive x axis; because screen y grows downward, increasing
     * angles move clockwise.
     */
    Point computeCirclePoint(int width,int height,float radius, double angle){
        float posX = ( float ) (width / 2 + radius * Math.cos(angle));
        float posY = (float) (height / 2 + radius * Math.sin(angle));
        return new Point(posX, posY);
    }

    @Override
    public void startAnimation() {
        stopAnimation();
        // The loop reads only the first eight delays, so circle 7 starts after 780 ms. The rising
        // delays send the pulse clockwise around the ring.
        final int[] delays = {0, 120, 240, 360, 480, 600, 720, 780, 840};
        for (int i = 0; i < 8; i++) {
            final int index = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(1000);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            animators.add(scaleAnim);
            scaleAnim.start();

            // Runs in step with the scale animator, so a circle is faintest (alpha 77) when it is
            // smallest (scale 0.4).
            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 77, 255);
            alphaAnim.setDuration(1000);
            alphaAnim.setRepeatCount(-1);
            alphaAnim.setStartDelay(delays[i]);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (int) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            animators.add(alphaAnim);
            alphaAnim.start();
        }
    }

    /**
     * Inner class so the subclass can read the result of computeCirclePoint.
     */
    final class Point {
        public Point(float x, float y) {
            posX = x;
            posY = y;
        }

        public float posX;

        public float posY;
    }

    @Override
    public void stopAnimation() {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }
}
