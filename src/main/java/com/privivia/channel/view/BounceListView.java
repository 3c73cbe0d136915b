/*
 * Lets the list be dragged vertically past its ends by up to 100 density-independent pixels.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BounceListView extends ListView {
	private Context context;
	private int overScrollDistance;

	public BounceListView(Context context) {
		super(context);
		this.context = context;
		computeOverScroll();
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		computeOverScroll();
	}

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		computeOverScroll();
	}

	/**
	 * Converts 100 dp to pixels: at density 2.0 that is 200 px.
	 */
	private void computeOverScroll() {
		float density = context.getResources().getDisplayMetrics().density;
		overScrollDistance = (int) (density * 100);
	}

	/**
	 * Replaces the caller's vertical overscroll limit with the computed distance; all other
	 * arguments pass through unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				overScrollDistance, isTouchEvent);
	}
}
