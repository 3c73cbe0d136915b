/*
 * Turns raw touches into click, hold-start, lift and time-out callbacks using one Handler and two
 * runnables. longPress fires after the system long-press timeout and starts the count. ticker then
 * polls every 50 ms until max. An up or cancel removes whichever runnable is pending. The
 * recording and over flags decide whether that up is a lift, a click or nothing. Drawing is
 * separate: the ring only reflects values pushed in through setProgress.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Round record button: a tap is a click; holding it starts a recording (onLongClick), and the
 * held time in milliseconds is counted until the finger is lifted (onLift) or the maximum is
 * reached (onOver, after which the lift is not reported). The ring around it shows the progress
 * set with setProgress against setMax.
 */
public class RecordedButton extends View {

    public interface OnGestureListener {
        void onClick();

        void onLongClick();

        void onLift();

        void onOver();
    }

    /**
     * Polling period in milliseconds. The count itself is computed from uptime, so late ticks do
     * not make it drift.
     */
    private static final int TICK = 50;

    private OnGestureListener listener;
    /**
     * Shared by the timer and the ring: ticker stops at max milliseconds, and onDraw scales
     * progress against the same value.
     */
    private int max = 10 * 1000;
    private float progress;
    private long downTime;
    private long startTime;
    private int timeCount;
    private boolean recording;
    /**
     * Set when the timer reached max during the current press. It suppresses the click on the
     * following up and is cleared at that up.
     */
    private boolean over;
    /**
     * Created with the constructing thread's looper, so both runnables run on the thread that
     * built the view.
     */
    private final Handler handler = new Handler();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    public RecordedButton(Context context) {
        super(context);
        init();
    }

    public RecordedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint.setColor(Color.WHITE);
        ringPaint.setColor(Color.rgb(0xff, 0xd7, 0x31));
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Milliseconds held since the recording started.
     */
    public int getTimeCount() {
        return timeCount;
    }

    /**
     * Ends the count and empties the ring.
     */
    public void finishRecord() {
        recording = false;
        // Stops the polling, so timeCount keeps its last value; no listener is called.
        handler.removeCallbacks(ticker);
        progress = 0;
        invalidate();
    }

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Runs only if the finger is still down after the long-press timeout, because up and
            // cancel remove this runnable.
            recording = true;
            over = false;
            timeCount = 0;
            startTime = SystemClock.uptimeMillis();
            if (listener != null) {
                listener.onLongClick();
            }
            handler.postDelayed(ticker, TICK);
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            // Recomputed from startTime on every tick, e.g. a tick at 10030 ms with max 10000 is
            // clamped to 10000 and ends the count.
            timeCount = (int) (SystemClock.uptimeMillis() - startTime);
            if (timeCount >= max) {
                timeCount = max;
                recording = false;
                over = true;
                if (listener != null) {
                    listener.onOver();
                }
            } else {
                // Reposted only while under max. The recording check above ends the chain after
                // finishRecord or a lift.
                handler.postDelayed(ticker, TICK);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = SystemClock.uptimeMillis();
                // The hold starts only after this delay; an up before it is a click candidate.
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                // A hold is in progress: polling stops and the final held time is taken now, which
                // can exceed the last tick by up to 50 ms.
                if (recording) {
                    recording = false;
                    handler.removeCallbacks(ticker);
                    timeCount = (int) (SystemClock.uptimeMillis() - startTime);
                    if (listener != null) {
                        listener.onLift();
                    }
                } else if (!over && event.getAction() == MotionEvent.ACTION_UP
                        && SystemClock.uptimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    // A click needs an up (not a cancel), no timed-out hold, and a press shorter
                    // than the long-press timeout, e.g. a 200 ms tap with a 500 ms timeout.
                    if (listener != null) {
                        listener.onClick();
                    }
                }
                // Cleared here so a time-out only affects the press it happened in.
                over = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The disc leaves a one-stroke gap inside the ring: its radius is half the size minus two
        // strokes, e.g. size 120 gives stroke 10 and radius 40.
        canvas.drawCircle(cx, cy, size / 2 - stroke * 2, circlePaint);
        if (progress > 0 && max > 0) {
            ringPaint.setStrokeWidth(stroke);
            // The ring's rect is inset by half a stroke, so the stroke's outer edge touches the
            // square bounds.
            ringRect.set(cx - size / 2 + stroke / 2, cy - size / 2 + stroke / 2,
                    cx + size / 2 - stroke / 2, cy + size / 2 - stroke / 2);
            // The sweep starts at 12 o'clock and progress above max is capped, so 5000 of 10000
            // sweeps 180 degrees.
            canvas.drawArc(ringRect, -90, 360 * Math.min(progress, max) / max, false, ringPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending runnables keeps them from calling listeners after the view has left
        // the window.
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
