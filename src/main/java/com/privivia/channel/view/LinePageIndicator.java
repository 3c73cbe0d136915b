/*
 * Draws one short horizontal line per page of a bound ViewPager, centred in the padded area, with
 * the line at currentPage in the selected paint. setViewPager registers this view as the pager's
 * page-change listener, and onPageSelected or setCurrentItem update currentPage and redraw. The
 * page count is never stored: getPageCount reads it from the pager's adapter on each draw, so
 * refresh() only has to request a new layout and draw.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.privivia.channel.R;

/**
 * 页码指示器：每页一条短线，当前页的线高亮，居中排在一行
 */
public class LinePageIndicator extends View implements PageIndicator {
    /**
     * Null until setViewPager; while null the page count reads as 0 and nothing is drawn.
     */
    private ViewPager viewPager;
    private int currentPage;

    private final Paint paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lineWidth;
    private float gapWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes scale with screen density: at density 2 each line is 24 px long, gaps are 8 px and
        // strokes 4 px.
        lineWidth = 12 * density;
        gapWidth = 4 * density;
        paintUnselected.setStrokeWidth(2 * density);
        paintUnselected.setColor(getResources().getColor(R.color.gary));
        paintSelected.setStrokeWidth(2 * density);
        paintSelected.setColor(getResources().getColor(R.color.line_select_color));
    }

    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns here so the listener is not added twice; the old
        // pager, if any, loses the listener before the new one gains it.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // currentPage is set here as well as in onPageSelected, so the highlight moves as soon as
        // this call returns.
        currentPage = item;
        invalidate();
    }

    /**
     * 页数变化后重绘
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // 只有一页时不显示
        if (count <= 1) {
            return;
        }
        // Example: 3 pages of 24 px lines with 8 px gaps give 3*24 + 2*8 = 88 px; in a 200 px view
        // without padding left = (200 - 88) / 2 = 56, so the lines start at 56, 88 and 120.
        float totalWidth = count * lineWidth + (count - 1) * gapWidth;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float start = left + i * (lineWidth + gapWidth);
            canvas.drawLine(start, y, start + lineWidth, y, i == currentPage ? paintSelected : paintUnselected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one stroke plus vertical padding, at least the suggested minimum; width is
        // whatever the parent's spec allows.
        int height = (int) (paintSelected.getStrokeWidth() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Only selection changes move the highlight; scrolling does nothing, so it jumps from line to
     * line rather than sliding.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
