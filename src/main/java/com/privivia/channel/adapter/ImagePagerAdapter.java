/*
 * Drives a full-screen preview pager that lives in the host activity's layout. showImage must run
 * first: it takes the urls from the listener, finds the pager once and hooks its page callback,
 * attaches this adapter and fades the pager in at the chosen page. hideImage resets the zoom and
 * hides the pager. currentPosition is shared by showImage, the page callback and hideImage, so the
 * close report names the last page shown.
 */
package com.privivia.channel.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.privivia.channel.R;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen zoomable preview of a post's pictures in the host's pager (R.id.expanded_image).
 * The pictures come from the host's getParam(138); the host is told 132 with the page when the
 * preview opens, 134 with the page on every swipe and 133 when it closes. Each page's id is its
 * position, so the host can find the current PhotoView by the pager's current item.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private ResultHandler listener;
    /**
     * Found in the first showImage, which needs the context to be an Activity whose layout holds
     * it. hideImage relies on an earlier showImage having set it.
     */
    private ViewPager pager;
    /**
     * Refilled on every showImage; getCount follows it.
     */
    private List<String> urls = new ArrayList<String>();
    private int currentPosition;

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void showImage(View thumbnail, int position) {
        urls.clear();
        // The listener must answer 138 with a list of url strings.
        urls.addAll((List<String>) listener.getParam(138));
        // The page listener is added only the first time, so repeated opens don't stack duplicate
        // 134 reports.
        if (pager == null) {
            pager = (ViewPager) ((Activity) context).findViewById(R.id.expanded_image);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPosition = position;
                    listener.onResult(position, 134);
                }
            });
        }
        // Setting the adapter again makes the pager rebuild its pages for the new urls.
        pager.setAdapter(this);
        // Set before the jump, so closing before any swipe still reports the opening page.
        currentPosition = position;
        // false jumps straight to the page instead of scrolling through the pages in between.
        pager.setCurrentItem(position, false);
        pager.setVisibility(View.VISIBLE);
        // A 200 ms fade from transparent to opaque.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        pager.startAnimation(fadeIn);
        listener.onResult(position, 132);
    }

    public void hideImage(PhotoView photoView) {
        if (photoView != null) {
            // Resets the tapped page to normal zoom before the pager is hidden.
            photoView.setScale(1f);
        }
        pager.setVisibility(View.GONE);
        listener.onResult(currentPosition, 133);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PhotoView page = new PhotoView(context);
        page.setId(position);
        ImageLoader.loadImage(context, resolve(urls.get(position)), page);
        page.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A single tap on the picture closes the preview.
                hideImage(page);
            }
        });
        // The page is added full-size; destroyItem removes it again when the pager lets it go.
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Full urls and files still on the device are used as they are; other paths are relative to
     * the image host, as the hosts' thumbnails are.
     */
    private String resolve(String path) {
        // Example: a path starting with http, or a file that exists on the device, is returned
        // unchanged, and null passes through. Any other path gets the image host prefixed.
        if (path == null || path.startsWith("http") || new File(path).exists()) {
            return path;
        }
        return "http://image.example" + path;
    }
}
