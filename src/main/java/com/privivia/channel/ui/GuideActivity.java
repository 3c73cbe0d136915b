/*
 * Intro pager showing one full-screen image per drawable in guideImageIds, four in all. onCreate
 * looks up the views and builds the page views before the pager gets its adapter. Pager clicks are
 * then routed to onClick. Pressing the begin button saves the current version code in the
 * APP_SETTING preferences, opens the login or main screen, and finishes.
 */
package com.privivia.channel.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.adapter.ViewPagerAdapter;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.GuideViewPager;

import java.util.ArrayList;

/**
 * 引导页
 *
 */
public class GuideActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {


    /**
     * The order here is the page order, and the page count equals the array length.
     */
    private static final int[] guideImageIds = {R.drawable.w01,
            R.drawable.w02, R.drawable.w03, R.drawable.w04};

    private GuideViewPager viewPager;

    private ViewPagerAdapter adapter;

    private ArrayList<View> pageViews;

    private LinearLayout indicatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        initViews();
        populatePages();
        bindListeners();
    }

    private void initViews() {
        indicatorLayout = (LinearLayout) findViewById(R.id.ll_iv);
        pageViews = new ArrayList<View>();
        viewPager = (GuideViewPager) findViewById(R.id.viewpager);
        // The adapter wraps pageViews while the list is still empty; populatePages fills it before
        // calling setAdapter.
        adapter = new ViewPagerAdapter(pageViews);
        // Keeps two pages on each side of the current one alive, so with four pages few are ever
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    private void bindListeners() {
        // Clicks that GuideViewPager reports through setClickListener arrive in onClick, which
        // acts only on R.id.btn_begin.
        viewPager.setClickListener(this);
    }

    private void populatePages() {
        ImageView iv;
        // A single params object is shared by every page view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        for (int i = 0; i < guideImageIds.length; i++) {
            iv = new ImageView(this);
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(guideImageIds[i]);

            pageViews.add(iv);
        }

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
        ImageView iv;
        // The indicator dots are the existing children of ll_iv, and each one is cast to
        // ImageView. The dot at the selected index gets the selected drawable and all others the
        // plain one. For example, selecting page 2 marks the third dot.
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            iv = (ImageView) indicatorLayout.getChildAt(i);
            if (i == arg0) {
                iv.setBackgroundResource(R.drawable.icon_circle_select);
            } else {
                iv.setBackgroundResource(R.drawable.icon_circle);
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_begin:
                SharedPreferences sp = getSharedPreferences("APP_SETTING", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The key is spelled "VersonCode" exactly as written. commit writes synchronously,
                // so the value is stored before the next screen starts.
                editor.putInt("VersonCode", SystemUtils.getVersionCode());
                editor.commit();
                // When isAutoLogin is true, the next screen is LoginActivity; otherwise it is
                // MainFragmentActivity.
                if (SApplication.getInstance().isAutoLogin()) {
                    startActivity(new Intent(GuideActivity.this,
                            LoginActivity.class));
                } else {
                    startActivity(new Intent(GuideActivity.this,
                            MainFragmentActivity.class));
                }
                // Finishing removes the guide, so back from the next screen does not return here.
                finish();
                break;
        }

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int requestCode) {
        return null;
    }

    @Override
    public void onResult(Object data, int state) {

    }
}
