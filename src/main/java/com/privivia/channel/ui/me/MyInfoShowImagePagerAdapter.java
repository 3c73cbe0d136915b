/*
 * Pager adapter for the avatar viewer: it yields one PhotoPageView per thumbnail and loads the
 * thumbnail and full URL at the same index. Pages removed by the pager are queued and reused by
 * later instantiateItem calls instead of creating new views.
 */
package com.privivia.channel.ui.me;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.privivia.channel.view.PhotoPageView;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MyInfoShowImagePagerAdapter extends PagerAdapter {

	private Queue viewCache = new LinkedList();
	private List urls;
	private MyInfoShowImageActivity activity;
	private List thumbUrls;

	public MyInfoShowImagePagerAdapter(List urls, List thumbUrls,
			MyInfoShowImageActivity context) {
		this.urls = urls;
		this.activity = context;
		this.thumbUrls = thumbUrls;
	}

	public void updateData(List urls, List thumbUrls) {
		this.urls = urls;
		this.thumbUrls = thumbUrls;
	}

	@Override
	public int getCount() {
		// The page count follows thumbUrls, so urls must be at least as long or urls.get throws.
		return thumbUrls == null ? 0 : thumbUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object arg1) {
		// Each page view is itself returned as the item key, so identity comparison is enough.
		return view == arg1;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		PhotoPageView page;
		// A recycled page is reused when available, and its image is replaced by the loadImage
		// call below.
		if (viewCache != null && !viewCache.isEmpty()) {
			page = (PhotoPageView) viewCache.poll();
		} else {
			page = createPageView();
		}
		((ViewPager) container).addView(page);
		String url = (String) urls.get(position);
		String thumbUrl = (String) thumbUrls.get(position);
		Log.d("MyInfoShowImagePagerAdapter",position + "==========" + thumbUrl);
		page.loadImage(thumbUrl, url);
		return page;
	}

	private PhotoPageView createPageView() {
		return new PhotoPageView(activity);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		viewCache.add(object);
	}

}
