/*
 * View that animates a horizontal line along its top edge, growing outward from the screen's
 * horizontal center to the full screen width over durationMillis. setStop(false) starts the
 * animation and setStop(true) resets it. Each onDraw advances progress by the elapsed time and
 * asks for another frame until progress reaches 1. It then reports completion to the listener with
 * code 2.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.privivia.channel.R;
import com.privivia.channel.callback.ResultHandler;

public class LineScrollView extends View {

    private Paint linePaint;
    private float progress;
    private long durationMillis = 7000;
    private float lineStartX;
    private float lineEndX;
    /**
     * Read once from the default display; the line positions use the screen width, not the view's
     * width.
     */
    private int screenWidth;

    private boolean stopped = true;
    private long lastFrameTime = 0;
    private long currentTime = 0;

    private long startTime = 0;

    private ResultHandler listener;

    public LineScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(context.getResources().getColor(R.color.color_ffd731));
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.line_height));

        WindowManager wmMgr = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wmMgr.getDefaultDisplay().getWidth();

        lineStartX = screenWidth / 2.0f;
        lineEndX = screenWidth / 2.0f;
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public void setMaxTime(long time) {
        durationMillis = time;
    }

    /**
     * While the animation runs, onDraw overwrites both ends on every frame from progress.
     */
    public void setLineLength(float lineLength) {
        lineStartX = screenWidth / 2.0f - lineLength / 2.0f;
        lineEndX = screenWidth / 2.0f + lineLength / 2.0f;
    }

    public void setStop(boolean stop) {
        this.stopped = stop;
        if (stop)
            reset();
        invalidate();
    }

    private void reset() {
        progress = 0.0f;
        lastFrameTime = 0;
        currentTime = 0;
        startTime = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (stopped) {
            // Draws a zero-length line, so nothing visible appears while stopped.
            canvas.drawLine(0.0F, 0.0F, 0.0F, 0.0F, linePaint);
        } else {

            currentTime = System.currentTimeMillis();

            // The first running frame only starts the clock, and progress stays at 0.
            if (lastFrameTime == 0) {
                startTime = currentTime;
                lastFrameTime = currentTime;
            } else {
                if (progress < 1.0f) {
                    // Adds the elapsed fraction; at the default 7000 ms, 70 ms between frames adds
                    // 0.01.
                    progress += (float) (currentTime - lastFrameTime)
                            / (float) durationMillis;
                    if (progress > 1.0f) {
                        progress = 1.0f;
                    }
                }
                lastFrameTime = currentTime;

            }
            setLineLength(screenWidth * progress);

            canvas.drawLine(lineStartX, 0.0F, lineEndX, 0.0F, linePaint);
            if (progress < 1.0f) {
                // Keeps redrawing until the line is full, after which no further frame is
                // requested here.
                invalidate();
            } else {
                if (listener != null) {
                    // Fires on the draw that finds progress full, and again on any later draw
                    // while the view is still running.
                    listener.onResult(null, 2);
                }
            }
        }
    }

    public long getTimeCount() {
        // Milliseconds since the first running frame. It keeps counting after completion until
        // setStop(true) resets startTime, and it is 0 before that first frame.
        return startTime != 0 ? System.currentTimeMillis() - startTime : 0;
    }
}
