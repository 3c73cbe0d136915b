/*
 * Hosts DynamicFragment in a container, with a HackyViewPagerView overlay for pictures. The
 * fragment gets this activity both as host and as image-click listener, so a tap on a picture in
 * the list lands in onImageClick, which loads the URL list into the pager and opens it at the
 * tapped position. Back closes an open picture first and leaves the page only when none is
 * showing.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.fragment.DynamicFragment;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.NineGridImageView;

import java.util.List;

/**
 * 我的动态：hosts DynamicFragment with the "list_type" extra (MeFragment sends 1); a tapped picture
 * opens in the full-screen pager above the list.
 */
public class MyDynamicActivity extends SwipeBackFragmentActivity implements View.OnClickListener,
        HackyViewPagerView.PagerCallback, NineGridImageView.OnImageClickListener {
    private HackyViewPagerView viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_dynamic);
        setTitleText(getString(R.string.title_my_dynamic));
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        viewPager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
        viewPager.setPagerCallback(this);
        // Only on first creation; after a recreate the restored fragment is kept instead of adding
        // a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_fragment_container,
                            DynamicFragment.newInstance(this, this, getIntent().getIntExtra("list_type", 1)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses that isRapidRepeat(400) reports as repeats are ignored, so a quick double
        // press does not both close the picture and leave the page.
        if (AppUtils.isRapidRepeat(400)) return;
        // An open picture is closed first.
        if (!viewPager.closeIfShowing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onImageClick(int position, ImageView imageView, List<String> urls) {
        // The list is set before showImage so that position indexes the new URLs; this overload
        // opens from a single view.
        viewPager.setList(urls);
        viewPager.showImage(position, imageView);
    }

    @Override
    public void onImageClick(int position, ImageView[] imageViews, List<String> urls) {
        // Overload for several views, as from a grid; again the list is replaced before the images
        // are shown.
        viewPager.setList(urls);
        viewPager.showImages(position, imageViews);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }
}
