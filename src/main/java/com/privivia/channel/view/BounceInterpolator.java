/*
 * Maps animation progress to a damped oscillation that overshoots and settles at 1.
 */
package com.privivia.channel.view;

import android.view.animation.LinearInterpolator;

/**
 * 弹性插值器
 */
public class BounceInterpolator extends LinearInterpolator {

    private float period= 0.15f;

    @Override
    public float getInterpolation(float input) {
        // Input 0 gives sin(-π/2)+1 = 0; by input 1 the swing has decayed to 2^-10.
        return (float) (Math.pow(2.0, -10.0f * input) * Math.sin((input - period / 4) * (2 * Math.PI) / period) + 1.0);
    }

}
