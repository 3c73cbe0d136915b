/*
 * Hosts a loading animation whose drawing and animating are handed to a BaseIndicator, chosen by
 * an integer type read from XML attributes. The view owns the shared Paint and passes it, with the
 * canvas, to the indicator on each draw. The animation starts once after the first layout. It
 * stops whenever the view leaves the window and starts again when the view is attached again.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.privivia.channel.R;

public class AVLoadingIndicatorView extends View {

    /**
     * Default height in dp
     */
    private static final int DEFAULT_HEIGHT = 50;

    /**
     * Picked once by initIndicator and bound to this view; drawing, starting and stopping all go
     * through it.
     */
    BaseIndicator indicator;
    Paint paint;
    int indicatorType;

    int indicatorColor;


    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.AVLoadingIndicatorView);
        // Attributes are read by their index within the styleable. With no type attribute the type
        // is 13, which maps to BarIndicator; a missing color falls back to the literal default.
        indicatorType = typedArray.getInt(0, 13);
        indicatorColor = typedArray.getColor(1, 0xffff0000);
        typedArray.recycle();
        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Runs only after the paint exists and indicatorType has been read, because the chosen
        // indicator is bound to this view straight away.
        initIndicator();
    }


    /**
     * Only the paint changes here; the new color shows on the next draw pass.
     */
    public void setmIndicatorColor(int color) {
        indicatorColor = color;
        paint.setColor(color);
    }

    private void initIndicator() {
        // Type codes map to classes: 11 BallTrajectoryIndicator, 13 BarIndicator, 18
        // DelayedBarIndicator, 22 CircleIndicator, 23 RoundRectCircleIndicator.
        switch (indicatorType) {
            case 11:
                indicator = new BallTrajectoryIndicator();
                break;
            case 13:
                indicator = new BarIndicator();
                break;
            case 18:
                indicator = new DelayedBarIndicator();
                break;
            case 22:
                indicator = new CircleIndicator();
                break;
            case 23:
                indicator = new RoundRectCircleIndicator();
        }
        indicator.setView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides default to 50 dp, so the view is square unless the parent imposes a size.
        int width = measureDimension(dpToPx(DEFAULT_HEIGHT), widthMeasureSpec);
        int height = measureDimension(dpToPx(DEFAULT_HEIGHT), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the default at the parent's size, and
     * UNSPECIFIED keeps the default. For example, at density 3 the default is 150 px, and AT_MOST
     * 100 gives 100.
     */
    private int measureDimension(int size, int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int realSize = size;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                realSize = specSize;
                break;
            case MeasureSpec.AT_MOST:
                realSize = Math.min(size, specSize);
                break;
        }
        return realSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    private boolean started;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The started flag lets only the first layout start the animation, however often layout
        // runs afterwards.
        if (!started) {
            started = true;
            startAnimation();
        }
    }

    /**
     * The endlessly repeating animators would keep a detached view alive: they stop on detach and
     * start again when the view comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first layout nothing starts here; onLayout makes the first start.
        if (started) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        indicator.stopAnimation();
    }

    void drawIndicator(Canvas canvas) {
        indicator.draw(canvas, paint);
    }


    void startAnimation() {
        indicator.startAnimation();
    }

    /**
     * Convert dp to pixel
     */
    private int dpToPx(int dp) {
        // The result is truncated toward zero, so 50 dp at density 2.75 gives 137 px.
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

}
