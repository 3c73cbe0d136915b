/*
 * VideoView that takes the size its parent's measure specs give instead of fitting the video's
 * aspect ratio, so the video fills that whole area.
 */
package com.privivia.channel.ui.smalltownstory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class WrapVideoView extends VideoView {

	public WrapVideoView(Context context) {
		super(context);
		requestFocus();
	}

	public WrapVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the spec size for EXACTLY and AT_MOST, and the current width or
		// height for UNSPECIFIED.
		setMeasuredDimension(getDefaultSize(getWidth(), widthMeasureSpec), getDefaultSize(getHeight(), heightMeasureSpec));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
