/*
 * Paints CompoundButton's checked state itself as a track and a thumb, after removing the default
 * button drawable and background. The setChecked override adds a redraw, so the track colour and
 * the thumb's side follow every state change, whether it comes from code or from a tap. The
 * default size is 50 by 30 dp.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.privivia.channel.R;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap flips it before the click
 * listener runs, so the listener reads the new state from isChecked().
 */
public class SwitchView extends CompoundButton {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchView(Context context) {
        super(context);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With the button drawable and background removed, onDraw is the only thing painted.
        setButtonDrawable(null);
        setBackground(null);
        // CompoundButton toggles only on a click, so the view has to be clickable.
        setClickable(true);
        thumbPaint.setColor(Color.WHITE);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track keeps a 5:3 ratio and fits inside the view: on 100x30 it is 50 wide and 30
        // high, on 40x30 it is 40 wide and 24 high.
        float height = Math.min(getHeight(), getWidth() / 5f * 3);
        float width = height / 3 * 5;
        // The track is aligned to the right edge and centred vertically.
        float left = getWidth() - width;
        float top = (getHeight() - height) / 2;
        track.set(left, top, left + width, top + height);
        trackPaint.setColor(isChecked() ? getResources().getColor(R.color.app_color) : 0xffdddddd);
        canvas.drawRoundRect(track, height / 2, height / 2, trackPaint);
        // The thumb's radius is 2 dp less than half the track height. It sits at the right end
        // when checked and at the left end when not.
        float radius = height / 2 - 2 * getResources().getDisplayMetrics().density;
        float cx = isChecked() ? track.right - height / 2 : track.left + height / 2;
        canvas.drawCircle(cx, top + height / 2, radius, thumbPaint);
    }
}
