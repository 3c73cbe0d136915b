/*
 * Draws a row of page-indicator dots over an auto-scrolling pager. Each draw pass first lets the
 * pager draw its pages. It then paints one filled circle per page near the bottom edge, using the
 * selected color for the current page and the gray color for the others. When the adapter is an
 * ImagePageAdapter, the dot count comes from its getRealCount, and the current index is mapped
 * through its toRealPosition instead of using the raw values.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ImagePageAdapter;

public class ADAutoScrollViewPager extends AutoScrollViewPager {
    private int unselectedColor;

    private int selectedColor;
    /**
     * Shared by every dot; drawDots switches its color for each circle.
     */
    private Paint paint = new Paint();

    public ADAutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        selectedColor = getResources().getColor(R.color.line_select_color);
        unselectedColor = getResources().getColor(R.color.gary);
    }

    public void setCount(int count) {
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The dots are drawn after super.draw so they sit on top of the page content.
        drawDots(canvas);
    }

    private void drawDots(Canvas canvas) {
        PagerAdapter adapter = getAdapter();
        int count = 0;
        int position = getCurrentItem();
        if (adapter != null) {
            if (adapter instanceof ImagePageAdapter) {
                count = ((ImagePageAdapter) adapter).getRealCount();
                position = ((ImagePageAdapter) adapter).toRealPosition(position);
            } else
                count = adapter.getCount();
        }

        if (count == 0)
            return;

        canvas.save();
        // The pager's canvas is offset by its scroll position, so translating by the scroll keeps
        // the dots fixed on screen while the pages slide; restore undoes the translation.
        canvas.translate(getScrollX(), getScrollY());

        int viewDensity = (int) (getContext().getResources().getDisplayMetrics().density * 11);
        int space = viewDensity + getResources().getDimensionPixelSize(R.dimen.space_3);
        int pageWidth = viewDensity / 2;
        // Example: density 2 gives viewDensity 22 and pageWidth 11; with width 720 and 3 pages,
        // left is (720 - 66) / 2 = 327, so dot i is centred at 327 + space * i + 11.
        int left = (getWidth() - viewDensity * count) / 2;
        int top = getHeight() - getResources().getDimensionPixelSize(R.dimen.space_10);
        int radius = getResources().getDimensionPixelSize(R.dimen.space_035);

        for (int i = 0; i < count; i++) {
            // Check if this is the current page
            if (position == i) {
                paint.setColor(selectedColor);
                canvas.drawCircle(left + space * i + pageWidth, top, radius, paint);
                continue;
            }

            // Draw with standard color
            paint.setColor(unselectedColor);
            canvas.drawCircle(left + space * i + pageWidth, top, radius, paint);
        }
        canvas.restore();
    }
}
