/*
 * ListView that measures itself at its full content height, for use inside a scrolling parent.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class InnerListView extends ListView {

	public InnerListView(Context context) {
		super(context);
	}

	public InnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A very large bound that still fits in the size bits of a MeasureSpec; with AT_MOST,
		// ListView sizes itself to all its rows and ignores the parent's height spec.
		int newHeight = 0x1FFFFFFF;

		heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		return;
	}

}
