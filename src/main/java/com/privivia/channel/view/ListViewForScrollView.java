/*
 * ListView that measures to the full height of its rows, for nesting inside a scrolling parent.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewForScrollView extends ListView {

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ListViewForScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
	}
    @Override   
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
		// Integer.MAX_VALUE >> 2 fits in a MeasureSpec's size bits, and using it with AT_MOST
		// replaces the parent's height limit.
		int expandSpec = MeasureSpec.makeMeasureSpec(  
		                Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);  
		super.onMeasure(widthMeasureSpec, expandSpec);  
	}  
}
