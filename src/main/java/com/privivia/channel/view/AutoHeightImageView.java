/*
 * Sizes the image view so its height follows the drawable's aspect ratio at whatever width the
 * parent offers.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 自动按照宽度计算高度
 */
public class AutoHeightImageView extends ImageView {

    public AutoHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHeightImageView(Context context) {
        super(context);
    }

    public AutoHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // The width is taken from the spec size in any mode, and the height rounds up: width
            // 300 with a 400 by 200 drawable gives a height of 150.
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, (int) Math.ceil((float) size * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth()));
        } else {
            // Without a drawable, normal ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
