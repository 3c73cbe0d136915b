/*
 * Shows the merchant manual menu. Each of three images opens a web view activity, with the page
 * address in the url extra. The channel id read from the intent is forwarded to the manual and
 * video pages but not to the merchant services page. There is no presenter and no result handling.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.webview.ChannelMerchantServicesWebView;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;
import com.privivia.channel.ui.webview.VideoPlayWebViewActivity;

/**
 * 商户手册
 */
public class OperationManualActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    //===============================================================================外部数据区
    private String channelId;
    //===============================================================================控件区
    private ImageView playingMethodIcon, manualImage, manualVideo;
    //===============================================================================初始化区


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_manual);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        setTitleText("商户手册");
        // getStringExtra gives null when the launcher omits channel_id, and that null is forwarded
        // unchanged.
        channelId = getIntent().getStringExtra("channel_id");
        playingMethodIcon = (ImageView) findViewById(R.id.playing_method);
        manualImage = (ImageView) findViewById(R.id.img_operation_manual);
        manualVideo = (ImageView) findViewById(R.id.video_operation_manual);
    }

    private void initData() {

    }

    private void bindListeners() {
        playingMethodIcon.setOnClickListener(this);
        manualImage.setOnClickListener(this);
        manualVideo.setOnClickListener(this);
    }

    //==============================================================================内部功能区

    /**
     * 打开商户手册页面
     */
    private void openManualWebView(String url) {
        // The manual and video openers both send url and channel_id; only the target activity
        // differs.
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);
        startActivity(intent);
    }

    /**
     * 打开视频页面
     */
    private void openVideoWebView(String url) {
        Intent intent = new Intent(this, VideoPlayWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);
        startActivity(intent);
    }

    private void openMerchantServices() {
        // Only the url extra is passed here.
        Intent intent = new Intent(this, ChannelMerchantServicesWebView.class);
        intent.putExtra("url", "https://api.appsite.example/pd/pindao/page/merchant_services/operated_menu.html");
        startActivity(intent);
    }

    //=============================================================================事件监听区

    @Override
    public void onClick(View v) {
        // playing_method opens the manual page, img_operation_manual opens merchant services, and
        // video_operation_manual opens the video page. The title's left view closes the screen.
        switch (v.getId()) {
            case R.id.playing_method:
                openManualWebView("https://api.appsite.example/pd/pindao/page/merchant_services/sellerManual.html?hashead=1");
                break;
            case R.id.img_operation_manual:
                openMerchantServices();
                break;
            case R.id.video_operation_manual:
                openVideoWebView("https://api.appsite.example/pd/pindao/page/merchant_services/video.html");
                break;
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }


    //==========================================================================生命周期管理

    /**
     * 提供给基类，创建presenter。
     */
    @Override
    protected ChannelPresenter getController() {
        // No presenter is given to the base class.
        return null;
    }

    @Override
    public Object getParam(int nums) {
        return null;
    }

    @Override
    public void onResult(Object var, int pos) {

    }
}
