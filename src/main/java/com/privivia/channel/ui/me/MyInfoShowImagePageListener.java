/*
 * Writes the selected page back into the activity's position field and updates the indicator text;
 * the other two callbacks do nothing.
 */
package com.privivia.channel.ui.me;

import android.support.v4.view.ViewPager;

/**
 * Keeps MyInfoShowImageActivity's current page and its "(n/total)" indicator in step with the
 * pager.
 */
class MyInfoShowImagePageListener implements ViewPager.OnPageChangeListener {

	private MyInfoShowImageActivity activity;

	MyInfoShowImagePageListener(MyInfoShowImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.position = position;
		// Position is zero-based, so page 0 of 5 thumbnails shows "(1/5)".
		activity.pageIndicator.setText("(" + (position + 1) + "/"
				+ activity.thumbUrls.size() + ")");
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
