/*
 * Draws five rounded bars in a row that shrink and grow vertically. startAnimation gives each bar
 * an endless scale animator whose listener writes into scales and asks for a redraw. draw then
 * scales each bar about the view's vertical centre by that factor.
 */
package com.privivia.channel.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * BarIndicator
 */
public class BarIndicator extends BaseIndicator {

    float[] scales = {1,1,1,1,1};

    /**
     * Package-visible so a subclass that replaces startAnimation can register animators that
     * stopAnimation here still cancels.
     */
    final List<ValueAnimator> animators = new ArrayList<ValueAnimator>();

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float width = getViewWidth() / 11;
        float translateY = getViewHeight() / 2;
        for (int i = 0; i < 5; i++) {
            canvas.save();

            // Bar i is centred at width*(2i+1.5). In a 110-pixel view width is 10, so the centres
            // fall at 15, 35, 55, 75 and 95 with gaps one bar wide. Before scaling, each bar spans
            // 80% of the view height.
            canvas.translate(width * (2 * i + 2) - width / 2, translateY);
            canvas.scale(1, scales[i]);
            RectF f = new RectF(-width / 2, -getViewHeight() / 2.5f, width / 2, getViewHeight() / 2.5f);
            canvas.drawRoundRect(f, 5, 5, paint);
            canvas.restore();
        }
    }

    @Override
    public void startAnimation() {
        stopAnimation();
        // A start delay 100 ms larger per bar makes the dip travel from left to right.
        final long[] delays = {100, 200, 300, 400, 500};
        for (int i = 0; i < 5; i++) {
            final int index = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(800);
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
