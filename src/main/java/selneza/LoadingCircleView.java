/*
 * Draws a circular progress indicator: a white disc, a gray disc inset by half the stroke, and a
 * white pie wedge that starts at the top and sweeps clockwise by sweepAngle. When repeat is false,
 * a second gray disc covers the middle of the wedge so only a ring-shaped arc shows. setProgress
 * sets the angle directly, while setRepeat restarts a SweepAnimation that grows the angle over the
 * duration and restarts itself at the end. All geometry uses the measured width, so the view is
 * expected to be square.
 */
package selneza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LoadingCircleView extends View {
    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 puts the start of the arc at 12 o'clock.
     */
    private float startAngle=-90F;
    private float sweepAngle=0;

    private int strokeWidth=0;
    /**
     * When true, onDraw shows the full pie wedge and SweepAnimation frames update the angle; when
     * false, the inner gray disc is drawn and animation frames return early.
     */
    private boolean repeat=false;
    private int duration=2000;
    private Paint outerPaint;
    private Paint ringPaint;
    private Paint arcPaint;

    public LoadingCircleView(Context context) {
        super(context);
        initView();
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel; for example, 3dp at density
     * 2.75 gives 8.25 + 0.5 = 8.75, which becomes 8.
     */
    public  int dipToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    private void initView(){
        animation=new SweepAnimation();
        animation.setDuration(duration);
        strokeWidth=dipToPx(getContext(),3);
        outerPaint=new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(Color.WHITE);

        ringPaint=new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(Color.GRAY);

        arcPaint=new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getMeasuredWidth()/2,getMeasuredWidth()/2,getMeasuredWidth()/2,outerPaint);
        canvas.drawCircle(getMeasuredWidth()/2,getMeasuredWidth()/2,getMeasuredWidth()/2-strokeWidth/2,ringPaint);
        // Radii for width 100 and stroke 8: white disc 50, gray disc 46, wedge 42, inner gray disc
        // 34, which leaves an 8px white band of arc.
        RectF oval = new RectF(strokeWidth,
                strokeWidth, getMeasuredWidth()-strokeWidth,getMeasuredWidth()-strokeWidth);
        canvas.drawArc(oval,startAngle,sweepAngle,true,arcPaint);

        // The inner disc has radius half-width minus twice the stroke, so the visible arc is one
        // stroke wide.
        if (!repeat) {
            canvas.drawCircle(getMeasuredWidth()/2,getMeasuredWidth()/2,getMeasuredWidth()/2-strokeWidth*2,ringPaint);
        }
    }
    private SweepAnimation animation;

    /**
     * Clears any running animation and starts SweepAnimation again from time zero; the animation's
     * own last frame calls this to loop.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        if (animation != null) {
            clearAnimation();
        }
        startAnimation(animation);

    }

    /**
     * Each unit is 3.6 degrees, so 0..100 maps to 0..360; for example, 25 gives a 90-degree
     * quarter arc. Values are not clamped.
     */
    public void setProgress(int progress,boolean repeat){
        this.repeat = repeat;
        sweepAngle= (float) (3.6*progress);
        invalidate();
    }


    // Sweeps the arc from 0 to 360 degrees, then restarts itself while repeat is set
    private class SweepAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The final frame at 1.0 does not draw; it restarts the animation through setRepeat
            // instead, so the sweep loops while repeat is set.
            if (!repeat) {
                return;
            }
            if (interpolatedTime < 1.0f) {
                // Halfway through the duration, 0.5 gives a 180-degree sweep.
                sweepAngle = (float) 360 * interpolatedTime;
                invalidate();
            } else {
                setRepeat(repeat);
            }
        }
    }
}
