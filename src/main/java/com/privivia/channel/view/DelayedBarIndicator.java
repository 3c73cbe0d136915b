/*
 * Bar indicator whose scale wave starts at the middle bar and spreads outward, reusing the
 * parent's drawing, scales array and stopAnimation.
 */
package com.privivia.channel.view;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * DelayedBarIndicator
 */
public class DelayedBarIndicator extends BarIndicator{

    @Override
    public void startAnimation() {
        stopAnimation();
        // Bar 2 starts at once, bars 1 and 3 after 250 ms, and the outer bars after 500 ms. Each
        // bar dips to 0.3 rather than 0.4.
        final long[] delays = {500, 250, 0, 250, 500};
        for (int i = 0; i < 5; i++) {
            final int index = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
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
}
