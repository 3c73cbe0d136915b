/*
 * Subclasses supply the layout and may override two hooks: onDoorOpened, after the 300 ms
 * horizontal scale from 0 to 1 ends, and beforeFinish, at the start of finish().
 */
package com.privivia.channel.base;

import android.os.Bundle;
import android.view.View;

/**
 * Base for screens that open like a door: the layout named by getLayoutId() unfolds from its
 * centre line, and onDoorOpened runs once it is fully open (e.g. to show the keyboard).
 * beforeFinish runs on every finish, before the screen closes.
 */
public abstract class AnimatedDoorActivity extends BaseActivity {

    protected abstract int getLayoutId();

    protected void onDoorOpened() {
    }

    protected void beforeFinish() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        View content = getContentView(this);
        content.setScaleX(0f);
        // withEndAction runs only when the animation ends normally, so a cancelled animation never
        // calls onDoorOpened.
        content.animate().scaleX(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                onDoorOpened();
            }
        });
    }

    @Override
    public void finish() {
        // Runs before super.finish(), so subclasses still act on a live screen.
        beforeFinish();
        super.finish();
    }
}
