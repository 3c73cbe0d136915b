/*
 * Draws a bar that grows from zero to the full view width over maxTime milliseconds after
 * startProgress. Each onDraw measures the elapsed uptime and posts the next frame, so no timer or
 * animator is involved; the only state is startTime and running. The colour switches once elapsed
 * reaches minRecordertime. stopProgress clears running, so the next draw paints nothing and
 * schedules no further frames.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Recording progress bar: startProgress fills it from the left over maxTime milliseconds, in the
 * low colour until minRecordertime has passed and in the progress colour after; stopProgress
 * empties it.
 */
public class RecoderProgress extends View {
    /**
     * Length of the bar in milliseconds. onDraw divides by it, so it has to stay positive.
     */
    private int maxTime = 60000;
    private int minRecordertime = 1000;
    private int lowMinTimeProgressColor = 0xfffc2828;
    private int progressColor = 0xffffd731;
    /**
     * Uptime at startProgress. Uptime is read on both sides, so wall-clock changes do not affect
     * the elapsed time.
     */
    private long startTime;
    private boolean running;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecoderProgress(Context context) {
        super(context);
    }

    public RecoderProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinRecordertime(int minRecordertime) {
        this.minRecordertime = minRecordertime;
    }

    public void setLowMinTimeProgressColor(int color) {
        this.lowMinTimeProgressColor = color;
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
    }

    public void startProgress() {
        startTime = SystemClock.uptimeMillis();
        running = true;
        invalidate();
    }

    public void stopProgress() {
        running = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap_content height gets a thin 4dp bar.
        int height = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        // Width comes from the parent's spec or the suggested minimum. Only the height is resolved
        // against the 4dp default, e.g. 4 * 2.0 + 0.5 gives 8 px at density 2.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Clamping keeps the bar at full width and stops further frames, e.g. 70 s into a 60 s bar
        // it simply stays full.
        if (elapsed >= maxTime) {
            elapsed = maxTime;
        }
        paint.setColor(elapsed < minRecordertime ? lowMinTimeProgressColor : progressColor);
        // Width scales linearly: at 15000 ms of 60000 on a 400 px view the rect ends at x = 100.
        // Dividing by a float keeps the long product from truncating to 0.
        canvas.drawRect(0, 0, getWidth() * elapsed / (float) maxTime, getHeight(), paint);
        // Redraws until the bar is full; stopProgress ends it earlier.
        if (elapsed < maxTime) {
            postInvalidateOnAnimation();
        }
    }
}
