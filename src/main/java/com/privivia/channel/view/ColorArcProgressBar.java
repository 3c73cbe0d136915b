/*
 * Draws a gauge whose coloured arc length follows currentValue, a number kept between 0 and 100.
 * setCurrentValues animates currentValue over one second from wherever it is now, and each
 * animation step redraws the view. onSizeChanged builds the sweep gradient around the new centre.
 * onDraw works out the track, the arc and the centred number from the current size.
 */
package com.privivia.channel.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270-degree gauge: a grey track and a coloured arc (green to yellow to red) that runs from the
 * last value to the one given to setCurrentValues, out of a maximum of 100. The value is written
 * in the middle.
 */
public class ColorArcProgressBar extends View {
    /**
     * Angles count clockwise from three o'clock, so the gauge starts at 135 (lower left) and its
     * 270-degree sweep ends at 45 (lower right), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final float MAX_VALUE = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * The colours are spread evenly round the full circle; ending on green again means there is no
     * colour jump where the gradient wraps.
     */
    private final int[] colors = {Color.GREEN, Color.YELLOW, Color.RED, Color.GREEN};
    private float currentValue;
    private ValueAnimator animator;

    public ColorArcProgressBar(Context context) {
        super(context);
        init();
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(0xffe5e5e5);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(8 * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCurrentValues(float value) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        float target = Math.max(0, Math.min(MAX_VALUE, value));
        if (animator != null) {
            animator.cancel();
        }
        // Starting from currentValue rather than 0 means a target set in the middle of an
        // animation carries on from the value drawn now, once the old animator is cancelled.
        animator = ValueAnimator.ofFloat(currentValue, target);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 160dp square by default; resolveSize keeps an exact size from the layout and
        // caps the request to an at-most limit.
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SweepGradient gradient = new SweepGradient(w / 2f, h / 2f, colors, null);
        // The gradient starts at three o'clock; turning it makes it start where the arc starts.
        Matrix matrix = new Matrix();
        matrix.setRotate(START_ANGLE - 5, w / 2f, h / 2f);
        gradient.setLocalMatrix(matrix);
        arcPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = trackPaint.getStrokeWidth();
        // The oval is inset by one stroke width on each side so the stroke is not cut at the
        // edges: a 320px square with a 16px stroke gives a 288px oval at (16, 16).
        float size = Math.min(getWidth(), getHeight()) - 2 * stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // The coloured sweep is proportional to the value: 50 gives 270 * 50 / 100 = 135 degrees.
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * currentValue / MAX_VALUE, false, arcPaint);
        // ascent is negative and descent positive, so taking off half their sum moves the baseline
        // down until the middle of the text sits at the middle of the view.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(Math.round(currentValue)), getWidth() / 2f, baseline, textPaint);
    }
}
