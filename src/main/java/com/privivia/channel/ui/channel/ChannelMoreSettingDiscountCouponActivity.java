/*
 * Shows the coupon settings screen for the channel named by the launching Intent's channel_id
 * extra. onCreate inflates the layout, then initViews reads the extra, finds the two action rows
 * and registers a receiver; setupTitle sets the title bar; bindClickListeners wires the rows. The
 * configuration row opens DiscountCouponConfigurationActivity with the channel id. The record row
 * opens a coupon list page in MerchantsWebViewActivity, built from the channel id and the current
 * access token. Any of three broadcast actions closes the screen.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;

/**
 * 更多设置-优惠券
 */
public class ChannelMoreSettingDiscountCouponActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private String channelId;

    private TextView configView;//配置
    private TextView recordView;//核销记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_setting_discount_coupon_activity);

        initViews();
        setupTitle();
        bindClickListeners();
    }

    private void initViews() {
        Intent intent = getIntent();
        // If the extra is absent, channelId is null. It is then forwarded as a null extra, and
        // string concatenation writes it into the URL as the text null.
        this.channelId = intent.getStringExtra("channel_id");
        configView = (TextView) findViewById(R.id.discount_coupon_configuration);
        recordView = (TextView) findViewById(R.id.discount_coupon_cancel_after_verification_records);
        // The other more-setting screens listen for these same three actions, so a single
        // broadcast of any one of them closes every such screen that is currently registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_Sign_inSetting");
        intentFilter.addAction("action_zhuawawa_inSetting");
        intentFilter.addAction("action_stop_more_setting");
        registerReceiver(receiver, intentFilter);
    }

    private void setupTitle() {
        setTitleLeftIcon(R.drawable.back);
        setTitleText("\u597d\u518d\u6765\u4f18\u60e0\u5238");
    }

    private void bindClickListeners() {
        configView.setOnClickListener(this);
        recordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.discount_coupon_configuration:
                // Only channel_id is forwarded. Unlike the activity screen, no role or coordinates
                // are passed.
                startActivity(new Intent(this, DiscountCouponConfigurationActivity.class).putExtra("channel_id", channelId));
                break;
            case R.id.discount_coupon_cancel_after_verification_records:
                // The token is read at tap time, so it follows the current login, and getAccount()
                // must be non-null at that moment. This page's query carries only channelId and
                // CHANNEL_TOKEN.
                openWebView("https://api.portal.example/pd/pindao/page/merchant/coupon_list.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken());
                break;
            default:
                break;
        }
    }

    /**
     * Passes both the URL and channel_id to MerchantsWebViewActivity.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);

        startActivity(intent);
    }

    /**
     * These overrides satisfy the base class and do nothing here. getController returns null, so
     * no presenter backs this screen.
     */
    @Override
    public Object getParam(int position) {
        return null;
    }

    @Override
    public void onResult(Object object, int position) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * Created at construction, then registered in initViews. Any of the three filtered actions
     * finishes the screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收广播的逻辑处理
            String action = intent.getAction();
            if ("action_Sign_inSetting".equals(action)
                    || "action_zhuawawa_inSetting".equals(action)
                    || "action_stop_more_setting".equals(action)) {
                ChannelMoreSettingDiscountCouponActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initViews. If onCreate never reached initViews, this call
        // throws.
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
