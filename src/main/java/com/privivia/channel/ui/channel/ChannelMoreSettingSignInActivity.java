/*
 * Shows the sign-in settings screen for the channel named by the launching Intent's channel_id
 * extra. onCreate inflates the layout, then initViews finds the views and registers a receiver,
 * setupTitleAndText fills the title and two help texts from HTML string resources, and
 * bindClickListeners wires four action rows. Each row opens a different web page in
 * MerchantsWebViewActivity, built at tap time from the channel id, the current access token and
 * the account id. Any of three broadcast actions closes the screen, and onDestroy unregisters the
 * receiver.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;

/**
 * 更多设置-签到
 */
public class ChannelMoreSettingSignInActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private String channelId;
    private TextView intendedUseView;//适用场景
    private TextView attentionView;//注意事项
    private TextView configView;//配置
    private TextView configRecordView;//配置记录
    private TextView particularsView;//具体项目
    private TextView recordView;//核销记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_setting_sign_in_activity);

        initViews();
        setupTitleAndText();
        bindClickListeners();
    }

    private void initViews() {
        Intent intent = getIntent();
        // If the extra is absent, channelId is null, and every URL built in onClick then contains
        // the text null.
        this.channelId = intent.getStringExtra("channel_id");
        intendedUseView = (TextView) findViewById(R.id.sign_in_intended_use_01);
        attentionView = (TextView) findViewById(R.id.sign_in_matters_need_attention_04);
        configView = (TextView) findViewById(R.id.sign_in_configuration);
        configRecordView = (TextView) findViewById(R.id.sign_in_configuration_record);
        particularsView = (TextView) findViewById(R.id.sign_in_particulars);
        recordView = (TextView) findViewById(R.id.sign_in_cancel_after_verification_records);
        // The game, coupon and activity screens use the same three actions, so one broadcast
        // closes all of them that are registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_Sign_inSetting");
        intentFilter.addAction("action_zhuawawa_inSetting");
        intentFilter.addAction("action_stop_more_setting");
        registerReceiver(receiver, intentFilter);
    }

    private void setupTitleAndText() {
        setTitleLeftIcon(R.drawable.back);
        setTitleText("\u7b7e\u5230");
        // Html.fromHtml renders the markup in these resources as styled text.
        intendedUseView.setText(Html.fromHtml(getString(R.string.sign_in_intended_use_01)));
        attentionView.setText(Html.fromHtml(getString(R.string.sign_in_matters_need_attention_04)));
    }

    private void bindClickListeners() {
        configView.setOnClickListener(this);
        configRecordView.setOnClickListener(this);
        particularsView.setOnClickListener(this);
        recordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the four action rows get this listener in bindClickListeners. The title-bar case
        // acts only if that view is also wired here.
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.sign_in_configuration:
                // All four sign-in pages share a query of channelId, CHANNEL_TOKEN and userId,
                // with no json parameter. The token and id are read when the row is tapped, and
                // getAccount() must be non-null at that time.
                openWebView("https://api.portal.example/pd/pindao/page/sign/sign_set.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId());
                break;
            case R.id.sign_in_configuration_record:
                openWebView("https://api.portal.example/pd/pindao/page/sign/sign_config.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId());
                break;
            case R.id.sign_in_particulars:
                openWebView("https://api.portal.example/pd/pindao/page/sign/sign_det.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId());
                break;
            case R.id.sign_in_cancel_after_verification_records:
                openWebView("https://api.portal.example/pd/pindao/page/merchant/sign_record_total.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId());
                break;
            default:
                break;
        }
    }

    /**
     * These overrides satisfy the base class and do nothing here. getController returns null.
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
     * Created at construction and registered in initViews. Any of the three filtered actions
     * finishes this screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收广播的逻辑处理
            String action = intent.getAction();
            if ("action_Sign_inSetting".equals(action)
                    || "action_zhuawawa_inSetting".equals(action)
                    || "action_stop_more_setting".equals(action)) {
                ChannelMoreSettingSignInActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initViews. If that registration never happened, this call
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * Sends both the full URL and a separate channel_id extra to MerchantsWebViewActivity.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);
        startActivity(intent);
    }
}
