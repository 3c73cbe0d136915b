/*
 * Animates one progress value from 0 to 2 and draws from it: the first half grows a circle from
 * twelve o'clock, and the second half traces the check mark inside it. Every
 * setVisibility(VISIBLE) cancels any running animation and starts again from 0, and the listener
 * is told when the animation starts and ends. After the end, progress stays at 2, so the full
 * circle and check remain drawn.
 */
package com.privivia.channel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.privivia.channel.R;

/**
 * Draws a circle and then a check mark inside it, stroke by stroke. Drawing starts each time the
 * view is set VISIBLE; the listener hears the start and the end of the drawing.
 */
public class DrawCheckMarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path checkPath = new Path();
    private final Path drawnPath = new Path();
    /**
     * 0..1 draws the circle, 1..2 draws the check mark; below 0 nothing is drawn yet.
     */
    private float progress = -1;
    private ValueAnimator animator;
    private CheckMarkListener listener;

    public DrawCheckMarkView(Context context) {
        super(context);
        init();
    }

    public DrawCheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawCheckMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.app_color));
    }

    public void setListener(CheckMarkListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // This runs on every call with VISIBLE, even when the view is already visible, so calling
        // it again replays the drawing.
        if (visibility == VISIBLE) {
            startDrawing();
        }
    }

    private void startDrawing() {
        if (animator != null) {
            // Cancelling a ValueAnimator also ends it, so the listener hears onCheckMarkEnd for
            // the interrupted run before the new run's start.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 2);
        // The 800ms cover the whole range from 0 to 2, so the circle and the check share that time
        // between them.
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onCheckMarkStart(DrawCheckMarkView.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onCheckMarkEnd(DrawCheckMarkView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first start nothing is drawn, not even the ring.
        if (progress < 0) {
            return;
        }
        float stroke = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        // The ring's sweep stops at a full turn: progress 0.5 draws 180 degrees, and anything from
        // 1 upward draws 360.
        canvas.drawArc(oval, -90, 360 * Math.min(progress, 1f), false, paint);
        if (progress > 1) {
            checkPath.reset();
            // The three points are fractions of the inset square, so the check mark scales with
            // the view.
            checkPath.moveTo(left + size * 0.27f, top + size * 0.52f);
            checkPath.lineTo(left + size * 0.45f, top + size * 0.70f);
            checkPath.lineTo(left + size * 0.75f, top + size * 0.35f);
            PathMeasure measure = new PathMeasure(checkPath, false);
            float length = measure.getLength();
            // The check mark path has two segments; PathMeasure walks both as one contour.
            drawnPath.reset();
            // Only the first (progress - 1) share of the path length is copied. At progress 1.5,
            // half the length is drawn, which already runs past the corner into the second, longer
            // stroke.
            measure.getSegment(0, length * (progress - 1), drawnPath, true);
            canvas.drawPath(drawnPath, paint);
        }
    }

    /**
     * Both callbacks receive this view.
     */
    public interface CheckMarkListener {
        void onCheckMarkStart(View view);

        void onCheckMarkEnd(View view);
    }
}
