/*
 * A GridView whose vertical overscroll limit is always a fixed 100 dp, converted to pixels from
 * the display metrics at construction. This value replaces the one the framework passes to
 * overScrollBy.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.GridView;

/**
 * 纵向允许超出拖动范围的GridView
 */
public class BounceGridView extends GridView {

	private Context mContext;
	
	/**
	 * 设置gridView拖动范围
	 */
	private int overScrollHeight;

	public BounceGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		computeOverScrollHeight();
	}

	public BounceGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		computeOverScrollHeight();
	}

	private void computeOverScrollHeight() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		// Example: density 2.0 gives 200 pixels of vertical bounce.
		overScrollHeight = (int) (metrics.density * 100.0f);
	}

	/**
	 * Only maxOverScrollY is replaced; the horizontal limit and all other arguments pass through
	 * unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {
		// 使用固定的纵向超出拖动范围
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, overScrollHeight,
				isTouchEvent);
	}
}
