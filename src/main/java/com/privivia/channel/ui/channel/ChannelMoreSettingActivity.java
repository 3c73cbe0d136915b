/*
 * Menu screen that opens the merchant setting pages. Every entry starts its page with
 * putExtras(getIntent()), so whatever the channel screen sent, including channelMessage, reaches
 * each page. Two entries are hidden from the start depending on those extras. The screen finishes
 * when action_stop_more_setting arrives, and it has no presenter: getController returns null,
 * while getParam and onResult do nothing.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;

/**
 * 更多设置：商家的活动、优惠券、游戏、签到、投票设置的入口。
 * 收到的 extras（channel_id、role、is_top 等）原样交给各设置页面。
 */
public class ChannelMoreSettingActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    /**
     * 角色的 extra 名（int；-1 表示由各页面自己判断）
     */
    public static final String ROLE_KEY = "role";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_more_setting);
        setTitleText("更多设置");
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.more_setting_activity).setOnClickListener(this);
        findViewById(R.id.more_setting_coupon).setOnClickListener(this);
        findViewById(R.id.more_setting_game).setOnClickListener(this);
        findViewById(R.id.more_setting_sign_in).setOnClickListener(this);
        findViewById(R.id.more_setting_vote).setOnClickListener(this);
        findViewById(R.id.more_setting_channel_info).setOnClickListener(this);
        findViewById(R.id.more_setting_manage).setOnClickListener(this);
        findViewById(R.id.more_setting_code).setOnClickListener(this);
        findViewById(R.id.more_setting_transfer).setOnClickListener(this);
        findViewById(R.id.more_setting_manual).setOnClickListener(this);
        // 频道信息需要频道详情（channelMessage），转让只对超级管理员（角色 1）
        findViewById(R.id.more_setting_channel_info).setVisibility(getIntent().hasExtra("channelMessage") ? View.VISIBLE : View.GONE);
        // A missing role extra defaults to -1 and hides the entry too; for example, role 2 from
        // the channel screen hides it and role 1 shows it.
        findViewById(R.id.more_setting_transfer).setVisibility(getIntent().getIntExtra(ROLE_KEY, -1) == 1 ? View.VISIBLE : View.GONE);
        IntentFilter filter = new IntentFilter("action_stop_more_setting");
        // Not exported from Android 13 on, with the call without flags before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View view) {
        // Stays null for a view id not in the switch, and then nothing is started.
        Class<?> target = null;
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                // Returns early, so the back button never reaches the launch code below.
                return;
            case R.id.more_setting_activity:
                target = ChannelMoreSettingActivateyActivity.class;
                break;
            case R.id.more_setting_coupon:
                target = ChannelMoreSettingDiscountCouponActivity.class;
                break;
            case R.id.more_setting_game:
                target = ChannelMoreSettingGameActivity.class;
                break;
            case R.id.more_setting_sign_in:
                target = ChannelMoreSettingSignInActivity.class;
                break;
            case R.id.more_setting_vote:
                target = ChannelMoreSettingVoteActivity.class;
                break;
            case R.id.more_setting_channel_info:
                target = ChannelMessageModifyActivity.class;
                break;
            case R.id.more_setting_manage:
                target = ChannelManageActivity.class;
                break;
            case R.id.more_setting_code:
                target = ChannelCodeActivity.class;
                break;
            case R.id.more_setting_transfer:
                target = ChannelSuperAdminTransferActivity.class;
                break;
            case R.id.more_setting_manual:
                target = OperationManualActivity.class;
                break;
        }
        if (target != null) {
            Intent intent = new Intent(this, target);
            // putExtras(Intent) copies every extra of the launching intent, including ROLE_KEY and
            // channelMessage when present.
            intent.putExtras(getIntent());
            startActivity(intent);
        }
    }

    /**
     * 设置完成后（action_stop_more_setting）与各设置页面一起关闭
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter holds only this one.
            if ("action_stop_more_setting".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stays registered while setting pages cover this screen, so the broadcast still reaches
        // it then; it is removed only here.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public Object getParam(int flag) {
        // This screen offers no parameters to anyone asking.
        return null;
    }

    @Override
    public void onResult(Object result, int flag) {
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter backs this screen.
        return null;
    }
}
