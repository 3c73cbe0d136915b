/*
 * Base activity that adds an optional swipe-to-close layout and slide transitions when starting
 * other screens and when finishing. onCreate inflates the base layout only when isSwipeBackEnabled
 * allows it, and attaches it only when isSwipeEnabled also does, so subclasses turn the feature
 * off by overriding these hooks. The start methods and finish apply their animations right after
 * the framework call, and startActivityRaw skips the entry animation.
 */
package com.privivia.channel.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.privivia.channel.R;
import com.privivia.channel.view.SwipeBackLayout;

public abstract class SwipeBackActivity extends BaseActivity {

    protected SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns early, swipeBackLayout stays null, so subclasses have to check it
        // before use.
        if (!isSwipeBackEnabled()) {
            return;
        }
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this)
                .inflate(R.layout.base, null);
        if (isSwipeEnabled()) {
            swipeBackLayout.attachToActivity(this);
        }
    }

    /**
     * Subclasses return false to keep the swipe-back layout off, e.g. when the content has its own
     * horizontal gestures.
     */
    protected boolean isSwipeEnabled() {
        return true;
    }

    /**
     * Calls the framework startActivity directly, bypassing the override below and its slide-in
     * animation.
     */
    public void startActivityRaw(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent) {
        // overridePendingTransition takes effect only when called right after starting or
        // finishing, which is why it follows the super call; the new screen slides in from the
        // right while this one stays in place.
        super.startActivity(intent);
        if (isEnterAnimEnabled()) {
            overridePendingTransition(R.anim.base_slide_right_in,
                    R.anim.base_slide_remain);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (isEnterAnimEnabled()) {
            overridePendingTransition(R.anim.base_slide_right_in,
                    R.anim.base_slide_remain);
        }
    }

    @Override
    public void finish() {
        // Passing 0 as the enter animation means the screen underneath appears without its own
        // animation while this one slides out to the right.
        super.finish();
        if (!isExitAnimDisabled()) {
            overridePendingTransition(0, R.anim.base_slide_right_out);
        }
    }

    /**
     * Screens whose content takes horizontal drags (a map, a pager) return false to keep the swipe
     * from closing them.
     */
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Subclass hooks: returning true here removes the exit slide, and returning false from
     * isEnterAnimEnabled removes the entry slide.
     */
    protected boolean isExitAnimDisabled() {
        return false;
    }

    protected boolean isEnterAnimEnabled() {
        return true;
    }
}
