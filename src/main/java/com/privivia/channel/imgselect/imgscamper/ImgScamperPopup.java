/*
 * Opens a full-screen popup with a swipeable image pager and a current/total counter. show builds
 * the window, the adapter and the page listener in one pass. setDirPrefix affects the adapter only
 * if it is called before show, and setCurrentIndex moves the pager only after show has run.
 */
package com.privivia.channel.imgselect.imgscamper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.view.HackyViewPager;
import com.shizhefei.view.largeimage.LargeImageView;

import java.util.List;

public class ImgScamperPopup {

    private Context context;
    private PopupWindow popupWindow;
    private HackyViewPager viewPager;
    private ImgScamperAdapter adapter;
    /**
     * Stored on every call but applied to the pager only when setCurrentIndex runs after show.
     */
    private int currentIndex = 0;
    private TextView positionText;
    private int imageCount = 0;
    private String dirPrefix = "";

    public ImgScamperPopup(Context context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    public void show(View contentView, List<String> imagePaths) {
        View view = LayoutInflater.from(context).inflate(R.layout.img_select_img_scamper, null);
        viewPager = (HackyViewPager) view.findViewById(R.id.img_scamper);
        positionText = (TextView) view.findViewById(R.id.tv_position);
        // Focusable popup that fills the window and is shown at the bottom of the given view's
        // window.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.ChatpopWindowAnim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        // The counter starts at 1/N because the pager opens on page 0. With no images it reads
        // 1/0.
        imageCount = imagePaths.size();
        positionText.setText("1/" + imageCount);
        adapter = new ImgScamperAdapter(context, imagePaths);
        // Uses dirPrefix as it stands now. Later setDirPrefix calls do not reach this adapter.
        adapter.setPathPrefix(dirPrefix);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Pages are zero-based, so page 2 shows "3/N".
                positionText.setText(position + 1 + "/" + imageCount);
                // Walks the pager's child views and calls a(1.0f, 0, 0) on each LargeImageView
                // whose child index differs from the selected page index. An exception from one
                // child is printed and the loop goes on.
                int count = viewPager.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        continue;
                    }

                    View v = viewPager.getChildAt(i);
                    if (v != null) {
                        try {
                            if (v instanceof LargeImageView) {
                                ((LargeImageView) v).a(1.0f, 0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        if (viewPager != null && adapter != null) {
            viewPager.setCurrentItem(currentIndex);
            // Moves the pager, then asks the adapter to rebind its pages.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty prefix is stored as is, and any other prefix gets a trailing slash. The prefix must
     * not be null, since equals is called on it.
     */
    public void setDirPrefix(String prefix) {
        if (prefix.equals("")) {
            dirPrefix = prefix;
        } else {
            dirPrefix = prefix + "/";
        }
    }
}
