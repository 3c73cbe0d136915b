/*
 * Plays a frame animation held by the image or its background and reports its start and end to a
 * listener; the end is timed by the sum of the frame durations.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {

    private AnimationDrawable frameAnimation;
    private boolean cancelled;

    public AnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface AnimationListener {
        void onStart();

        void onEnd();
    }

    private AnimationListener listener;

    /**
     * Setting the listener also starts playback. The drawable, or failing that the background,
     * must be an AnimationDrawable. The Handler uses the calling thread's looper, so the call must
     * come from a thread that has one.
     */
    public void setListener(final AnimationListener listener) {
        this.listener = listener;
        int duration = 0;
        frameAnimation = (AnimationDrawable) (getDrawable() instanceof AnimationDrawable ? getDrawable() : getBackground());
        frameAnimation.start();
        if (listener != null) {
            listener.onStart();
        }
        // Example: three frames of 100 ms each post onEnd 300 ms later. A repeating animation
        // still reports its end after one pass.
        for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
            duration += frameAnimation.getDuration(i);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onEnd is skipped once cancelled is set; the posted runnable still runs.
                if (listener != null && !cancelled) {
                    listener.onEnd();
                }
            }
        }, duration);
    }
}
