/*
 * Wraps a ViewPager that fills this layout and feeds it from a list of image urls. setPages stores
 * the creator and the list and installs a fresh adapter. For each page the pager requests, a new
 * holder builds the view and loads the url at that index. Each page's click listener captures its
 * position and passes it to whichever item listener is set at tap time.
 */
package com.privivia.channel.view.convenient_banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner of pages, one per url, each built by a holder from the HolderCreator. Page changes go
 * to the OnPageChangeListener and taps to the BannerItemClickListener.
 */
public class ConvenientBanner extends FrameLayout {
    private ViewPager viewPager;
    private HolderCreator holderCreator;
    /**
     * Kept by reference, and the adapter reads its size and entries each time the pager asks.
     */
    private List<String> urls = new ArrayList<String>();
    private BannerItemClickListener itemClickListener;

    public ConvenientBanner(Context context) {
        super(context);
        init(context);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPages(HolderCreator creator, List<String> urls) {
        holderCreator = creator;
        this.urls = urls == null ? new ArrayList<String>() : urls;
        // A new adapter on every call makes the pager rebuild all pages from the new list.
        viewPager.setAdapter(new BannerAdapter());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This replaces any earlier page-change listener on the pager rather than adding another.
        viewPager.setOnPageChangeListener(listener);
    }

    public void setOnItemClickListener(BannerItemClickListener listener) {
        itemClickListener = listener;
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The creator's result is cast to BannerHolder, so the creator has to produce one.
            BannerHolder holder = (BannerHolder) holderCreator.createHolder();
            View page = holder.createView(container.getContext());
            holder.updateUI(container.getContext(), position, urls.get(position));
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The field is read at tap time, so a listener set after the pages were
                        // built still receives taps.
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is the only cleanup; the holder is not kept anywhere.
            container.removeView((View) object);
        }
    }
}
