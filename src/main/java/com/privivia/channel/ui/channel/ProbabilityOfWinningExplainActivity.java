/*
 * Shows a fixed page of text about prize winning chances, with a hard-coded title. The screen has
 * no presenter, getParam always returns null and onResult ignores everything.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;

/**
 * 中奖概率说明：奖品设置页的概率说明文字
 */
public class ProbabilityOfWinningExplainActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probability_of_winning_explain);
        setTitleText("中奖概率说明");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    /**
     * There is no presenter; the page loads nothing.
     */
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
