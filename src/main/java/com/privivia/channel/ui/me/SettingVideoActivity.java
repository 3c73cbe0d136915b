/*
 * Picks one of three stored video playback options. Each row saves 0, 1 or 2 through SApplication
 * and then calls refreshSelection, so the checkmark always follows the value read back from
 * app.getVideo.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;

/**
 * 无线局域网视频观看
 *
 */
public class SettingVideoActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView allText;
    private TextView wifiText;
    private TextView closeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_video);
        initViews();
        setListeners();
    }

    private void initViews() {
        initTitleBar(R.string.title_set_video, true);
        allText = (TextView) findView(R.id.tv_all);
        wifiText = (TextView) findView(R.id.tv_wifi);
        closeText = (TextView) findView(R.id.tv_close);
        refreshSelection();
    }

    private void setListeners() {
        findViewById(R.id.rl_all).setOnClickListener(this);
        findViewById(R.id.rl_wifi).setOnClickListener(this);
        findViewById(R.id.rl_close).setOnClickListener(this);
    }

    /**
     * Puts icon_selected on the right of the text matching the stored value (0 all, 1 wifi, 2
     * close) and clears the other two. Any other value leaves every drawable as it was.
     */
    private void refreshSelection() {
        int saveType = app.getVideo();
        switch (saveType) {
            case 0 :
                allText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.icon_selected, 0);
                wifiText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                closeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 1 :
                allText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                wifiText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.icon_selected, 0);
                closeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 2 :
                allText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                wifiText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                closeText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.icon_selected, 0);
                break;
        }
    }

    @Override
    public Object getParam(int dataId) {
        return null;
    }

    @Override
    public void onResult(Object event, int command) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.rl_all:
                // Saves first and then refreshes, so the checkmark shows what was stored rather
                // than simply what was tapped.
                SApplication.getInstance().saveVideo(0);
                refreshSelection();
                break;
            case R.id.rl_wifi:
                SApplication.getInstance().saveVideo(1);
                refreshSelection();
                break;
            case R.id.rl_close:
                SApplication.getInstance().saveVideo(2);
                refreshSelection();
                break;
        }
    }
}
