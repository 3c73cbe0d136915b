/*
 * Runs a 60 s CountDownTimer with one-second ticks. The button text is saved at the start and put
 * back when the timer finishes or is stopped. A non-null timer is the only marker of a running
 * countdown: getButtonState reads it, and every ending path clears it.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * "Get code" button: startCountdown() disables it and shows the seconds left (60 s); at the end
 * its text comes back and it is enabled again.
 */
public class TimeButton extends Button {
    private static final long COUNTDOWN_MILLIS = 60 * 1000L;

    private CountDownTimer timer;
    private CharSequence originalText;

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True while no countdown runs, i.e. the button may be used to ask for a code.
     */
    public boolean getButtonState() {
        return timer == null;
    }

    public void startCountdown() {
        // Cancelling an earlier timer first means a second call restarts from 60 s instead of
        // running two timers. It also restores the text, so the text saved next is the original
        // and not a countdown value.
        stopCountdown();
        originalText = getText();
        setEnabled(false);
        timer = new CountDownTimer(COUNTDOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so with 59990 ms left the label reads 60s, not 59s.
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                timer = null;
                setText(originalText);
                setEnabled(true);
            }
        };
        setText(COUNTDOWN_MILLIS / 1000 + "s");
        timer.start();
    }

    /**
     * Ends a running countdown and puts the text back; the button can be used again, as at the
     * countdown's own end.
     */
    public void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            setText(originalText);
        }
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            // Cancels without restoring the text or enabling the button, so nothing calls back
            // into the detached view.
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }
}
