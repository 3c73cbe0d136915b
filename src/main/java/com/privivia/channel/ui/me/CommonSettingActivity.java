/*
 * Shows a settings menu whose only entry opens SettingVideoActivity, plus a back button that
 * closes the page. It has no presenter, so getParam, onResult and getController do nothing.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;

/**
 * 通用设置：视频自动播放
 */
public class CommonSettingActivity extends SwipeBackActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);
        initTitleBar(R.string.title_common_setting, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.tv_set_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.tv_set_video:
                // Started without extras or a request code, so nothing comes back from the video
                // settings page.
                startActivity(new Intent(this, SettingVideoActivity.class));
                break;
        }
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int what) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
