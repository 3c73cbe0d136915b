/*
 * Stacks a pager of zoomable pages and a bottom "n/total" label in a black frame that starts
 * hidden. open shows the frame at a chosen url index with a fresh adapter and makes the attached
 * activity full screen; given a laid-out thumbnail, it animates out from that thumbnail's bounds.
 * close clears full screen, fades out, and then hides the frame and drops the adapter. The url
 * list is held by reference and read live by the adapter and the label.
 */
package com.privivia.channel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen image viewer laid over a screen: zoomable pages of the urls given to setList, with
 * "n/total" at the bottom. It grows out of the tapped thumbnail, and a tap on a photo or the back
 * key (closeIfShowing) closes it. While it is open the attached activity is full screen.
 */
public class HackyViewPagerView extends FrameLayout {
    private HackyViewPager pager;
    private TextView indexText;
    private List<String> urls = new ArrayList<String>();
    private PagerCallback pagerCallback;
    private Activity activity;

    public HackyViewPagerView(Context context) {
        super(context);
        init(context);
    }

    public HackyViewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        // The frame stays hidden until open makes it visible; closeIfShowing tests this
        // visibility.
        setVisibility(GONE);
        pager = new HackyViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indexText = new TextView(context);
        indexText.setTextColor(Color.WHITE);
        int margin = (int) (20 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = margin;
        addView(indexText, params);
        // Keeps the label in step when the user swipes between pages.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex(position);
            }
        });
    }

    /**
     * The host's callback that opens this viewer; the viewer keeps it but does not call it.
     */
    public void setPagerCallback(PagerCallback callback) {
        pagerCallback = callback;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void setList(List<String> list) {
        // A null list becomes an empty one, and with an empty list open does nothing.
        urls = list == null ? new ArrayList<String>() : list;
    }

    public void showImage(int index, ImageView imageView) {
        open(index, imageView);
    }

    public void showImages(int index, ImageView[] imageViews) {
        // An index outside the array still opens the viewer, just without the grow animation.
        ImageView from = imageViews != null && index >= 0 && index < imageViews.length ? imageViews[index] : null;
        open(index, from);
    }

    /**
     * Closes the viewer if it is open; returns whether it was.
     */
    public boolean closeIfShowing() {
        // GONE and INVISIBLE both count as closed.
        if (getVisibility() != VISIBLE) {
            return false;
        }
        close();
        return true;
    }

    private void open(int index, View from) {
        if (urls.isEmpty()) {
            return;
        }
        // An index past either end is clamped: 5 with three urls opens the third page, and -1
        // opens the first.
        index = Math.max(0, Math.min(index, urls.size() - 1));
        // A new adapter on each open rebuilds the pages from the current list.
        pager.setAdapter(new PhotoAdapter());
        pager.setCurrentItem(index, false);
        updateIndex(index);
        setVisibility(VISIBLE);
        bringToFront();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Stops any fade left from an earlier close and restores full opacity before showing.
        animate().cancel();
        setAlpha(1f);
        // When this view has no width yet, such as before its first layout, the viewer just
        // appears without the grow animation.
        if (from != null && from.getWidth() > 0 && getWidth() > 0) {
            // Starts at the thumbnail's place and size and grows to fill this view.
            int[] fromPos = new int[2];
            int[] ownPos = new int[2];
            from.getLocationOnScreen(fromPos);
            getLocationOnScreen(ownPos);
            // The pivot is at the top-left corner so that scale and translation together place
            // that corner on the thumbnail's corner. For example, a 100x100 thumbnail at (40, 300)
            // over a 1080x1920 viewer at (0, 0) starts at scale 0.093 x 0.052, moved by (40, 300),
            // and then grows back to identity in 300ms.
            setPivotX(0);
            setPivotY(0);
            setScaleX((float) from.getWidth() / getWidth());
            setScaleY((float) from.getHeight() / getHeight());
            setTranslationX(fromPos[0] - ownPos[0]);
            setTranslationY(fromPos[1] - ownPos[1]);
            animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(300).start();
        }
    }

    private void close() {
        if (activity != null) {
            // Full screen is cleared at once, before the fade ends.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        animate().cancel();
        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Only after the fade does the frame hide; alpha is reset for the next open, and
                // clearing the adapter removes the pages.
                setVisibility(GONE);
                setAlpha(1f);
                pager.setAdapter(null);
            }
        }).start();
    }

    private void updateIndex(int position) {
        // Position 0 of three urls shows "1/3".
        indexText.setText((position + 1) + "/" + urls.size());
    }

    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // The page's id is its position, so findViewById(getCurrentItem()) finds it.
            photoView.setId(position);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A tap anywhere on a photo closes the viewer.
                    closeIfShowing();
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // dontAnimate shows the loaded image without a crossfade.
            Glide.with(container.getContext()).load(urls.get(position)).dontAnimate().into(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Implemented by the screens that host this viewer: an image at index of urls was tapped.
     */
    public interface PagerCallback {
        void onImageClick(int index, ImageView imageView, List<String> urls);
    }
}
