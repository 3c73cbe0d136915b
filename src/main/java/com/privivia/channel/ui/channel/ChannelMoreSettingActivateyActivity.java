/*
 * Shows the activity settings screen for the channel named by the launching Intent's channel_id
 * and role extras. onCreate inflates the layout and then runs three steps in order: initViews
 * reads the extras, finds the views and registers a receiver; setupTitleAndText fills the help
 * texts; bindClickListeners wires the two action rows. The configuration row opens
 * ChannelCreateActivities, and the record row opens a web page in MerchantsWebViewActivity. Any of
 * three broadcast actions closes the screen, and onDestroy unregisters the receiver registered in
 * initViews.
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
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;

/**
 * 更多设置-活动界面
 */
public class ChannelMoreSettingActivateyActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private String channelId;
    private int role;
    private TextView intendedUseView;//适用场景
    private TextView functionalView;//功能解释
    private TextView configView;//配置
    private TextView recordView;//核销记录


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_setting_activate_activity);

        initViews();
        setupTitleAndText();
        bindClickListeners();
    }

    private void initViews() {
        Intent intent = getIntent();
        this.channelId = intent.getStringExtra("channel_id");
        // role falls back to 5 when the launching Intent carries no role extra.
        this.role = intent.getIntExtra("role", 5);

        intendedUseView = (TextView) findViewById(R.id.activate_intended_use_01);
        functionalView = (TextView) findViewById(R.id.activate_functional_interpretation_04);
        configView = (TextView) findViewById(R.id.activate_configuration);
        recordView = (TextView) findViewById(R.id.activate_cancel_after_verification_record);
        // This registration pairs with the unregisterReceiver call in onDestroy. The two must stay
        // balanced, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_Sign_inSetting");
        intentFilter.addAction("action_zhuawawa_inSetting");
        intentFilter.addAction("action_stop_more_setting");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Must run after initViews, because it writes into the TextViews found there.
     */
    private void setupTitleAndText() {
        setTitleLeftIcon(R.drawable.back);
        setTitleText("\u6d3b\u52a8");
        // Html.fromHtml turns the markup in the string resources into styled text, so tags inside
        // a resource render as styling instead of showing literally.
        intendedUseView.setText(Html.fromHtml(getString(R.string.activate_intended_use_01)));
        functionalView.setText(Html.fromHtml(getString(R.string.activate_functional_interpretation_04)));
    }

    private void bindClickListeners() {
        configView.setOnClickListener(this);
        recordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // bindClickListeners wires only the configuration and record rows to this listener. The
        // title-bar case therefore acts only if that view is also given this listener.
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.activate_configuration:
                openChannelCreate();
                break;
            case R.id.activate_cancel_after_verification_record:
                // The access token and user id are read at click time, so they reflect the current
                // login. getAccount() must not be null here.
                openWebView("https://api.portal.example/pd/pindao/page/merchant/activity_record_total.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId() + "&json={new:1}");
                break;
            default:
                break;
        }
    }

    /**
     * Coordinates are forwarded only when ChannelDatabase finds the channel and its latitude is
     * above 0. If the record is missing, or the latitude is 0 or below, no latitude or longitude
     * extras are sent, and the target receives only channel_id and role.
     */
    private void openChannelCreate() {
        Intent intent = new Intent(this, ChannelCreateActivities.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("role", this.role);
        ChannelBean channelPara = ChannelDatabase.getInstance().queryChannel(channelId);
        if (channelPara != null && channelPara.getLocaltionLat() > 0) {
            intent.putExtra("latitude", channelPara.getLocaltionLat());
            intent.putExtra("longitude", channelPara.getLocationLon());
        }
        startActivity(intent);
    }

    /**
     * getParam, onResult and getController are required by the base class and do nothing on this
     * screen. getController returns null, so no presenter backs it.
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
     * Created by the field initializer when the activity object is constructed, so it already
     * exists when initViews registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收广播的逻辑处理
            String action = intent.getAction();
            // The filter already limits delivery to these three actions. The check repeats them,
            // so any one of them finishes the screen and every other action is ignored.
            if ("action_Sign_inSetting".equals(action)
                    || "action_zhuawawa_inSetting".equals(action)
                    || "action_stop_more_setting".equals(action)) {
                ChannelMoreSettingActivateyActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Each page opened here receives channel_id as a separate extra, besides the full URL that
     * already embeds the channel id.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);

        startActivity(intent);
    }
}
