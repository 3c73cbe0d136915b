/*
 * Implements the repeat and start callbacks as no-ops, so subclasses only need to supply
 * onAnimationEnd.
 */
package com.privivia.channel.callback;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationRepeat(Animation animation){}

    @Override
    public void onAnimationStart(Animation animation){}
}
