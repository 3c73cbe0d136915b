/*
 * Shows the system notice list in a swipe-back screen with a back button in the title bar. All the
 * content comes from MessageNoticeSystemMsgFragment, so the screen has no presenter, its getParam
 * always returns null and onResult does nothing.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.fragment.MessageNoticeSystemMsgFragment;

/**
 * 系统通知：hosts MessageNoticeSystemMsgFragment, which marks the notices read as it shows them.
 */
public class ChannelSystemMessageActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setTitleText(getString(R.string.title_system_message));
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores the earlier instance, and adding another one would stack two lists in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_fragment_container, MessageNoticeSystemMsgFragment.newInstance(this))
                    .commit();
        }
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
     * There is no presenter; the fragment does its own loading.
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
