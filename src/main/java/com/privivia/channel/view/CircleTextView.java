/*
 * TextView that paints a filled circle behind its text and keeps itself square. The circle's color
 * lives in paint, not in the view background.
 */
package com.privivia.channel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privivia.channel.R;

public class CircleTextView extends TextView {
    private Context context;
    private Paint paint = new Paint();
    /**
     * Set on the canvas before drawing so the circle's edge is anti-aliased.
     */
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @SuppressLint("ResourceAsColor")
    public CircleTextView(Context context) {
        super(context);
        this.context = context;
        paint.setColor(this.context.getResources().getColor(R.color.app_color));
        paint.setAntiAlias(true);
    }

    @SuppressLint("ResourceAsColor")
    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint.setColor(this.context.getResources().getColor(R.color.app_color));
        paint.setAntiAlias(true);
    }

    /**
     * Unlike the other two constructors, this one leaves paint at Paint's default color and does
     * not call setAntiAlias.
     */
    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides take the larger measured side, so 40x24 becomes 40x40.
        int width = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(width, width);
    }

    @Override
    public void setBackgroundColor(int color) {
        paint.setColor(color);
    }

    public void setNotifiText(int num) {
        setText("" + num);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // Centered at half the width and height, with a radius of half the larger side, so on the
        // square view the circle touches every edge. It is drawn before super.draw so the text
        // lies on top.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.max(getWidth(), getHeight()) / 2, paint);
        super.draw(canvas);
    }
}
