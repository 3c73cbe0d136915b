/*
 * Shows a prize description from the desc intent extra under a fixed title. When
 * AppUtils.isEmptyString judges the extra empty, the text view keeps whatever text the layout
 * gives it. There is no presenter, data loading or result handling.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.utils.AppUtils;

/**
 * 奖品说明
 */
public class PrizeDescActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    //===============================================================================控件区
    private TextView descView;
    //===============================================================================初始化区


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_desc);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        setTitleText("奖品说明");
        String prizeDesc = getIntent().getStringExtra("desc");
        descView = (TextView) findViewById(R.id.prize_desc);
        if (!AppUtils.isEmptyString(prizeDesc)) {
            descView.setText(prizeDesc);
        }
    }

    /**
     * Nothing to load, since all content comes from the intent in initViews.
     */
    private void initData() {

    }

    private void bindListeners() {

    }

    //=============================================================================事件监听区

    @Override
    public void onClick(View v) {
        // Only the title's left view is handled, and it closes the screen. bindListeners registers
        // nothing here.
        switch (v.getId()) {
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
        return null;
    }

    @Override
    public Object getParam(int nums) {
        return null;
    }

    @Override
    public void onResult(Object var, int pos) {

    }

    @Override
    protected void onDestroy() {
        // Adds nothing beyond the base class teardown.
        super.onDestroy();
    }
}
