/*
 * Shows the game settings screen for the channel named by the launching Intent's channel_id and
 * channelId_name extras. onCreate inflates the layout and then, in order, finds the views and
 * registers a receiver, fills the title and five help texts from HTML string resources, and wires
 * four action rows. The configuration row opens GameConfigurationActivity. The other three rows
 * open web pages in MerchantsWebViewActivity whose URLs carry the channel id, the current access
 * token, the account id and a fixed json parameter. Any of three broadcast actions closes the
 * screen.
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
 * 更多设置-抓娃娃
 */
public class ChannelMoreSettingGameActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private String channelId, channelName;
    private TextView intendedUseView;//适用场景
    private TextView functionalView;//功能解释
    private TextView attentionView1, attentionView2, attentionView3;//注意事项
    private TextView configView;//配置
    private TextView configRecordView;//配置记录
    private TextView recordView;//核销记录
    private TextView dataView;//运营数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_setting_game_activity);

        initViews();
        setupTitleAndText();
        bindClickListeners();

    }

    private void initViews() {
        Intent intent = getIntent();
        this.channelId = intent.getStringExtra("channel_id");
        // The name arrives under the key channelId_name and is forwarded under that same key in
        // openGameConfiguration, so both screens must keep this spelling.
        this.channelName = intent.getStringExtra("channelId_name");

        intendedUseView = (TextView) findViewById(R.id.game_intended_use_01);
        functionalView = (TextView) findViewById(R.id.game_functional_interpretation_02);
        // Three separate views each receive one attention text in setupTitleAndText. Each has its
        // own resource id, both here and in the string resources.
        attentionView1 = (TextView) findViewById(R.id.game_matters_need_attention_01);
        attentionView2 = (TextView) findViewById(R.id.game_matters_need_attention_02);
        attentionView3 = (TextView) findViewById(R.id.game_matters_need_attention_03);
        configView = (TextView) findViewById(R.id.game_configuration);
        configRecordView = (TextView) findViewById(R.id.game_configuration_record);
        recordView = (TextView) findViewById(R.id.game_cancel_after_verification_record);
        dataView = (TextView) findViewById(R.id.game_operational_data);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_Sign_inSetting");
        intentFilter.addAction("action_zhuawawa_inSetting");
        intentFilter.addAction("action_stop_more_setting");
        registerReceiver(receiver, intentFilter);
    }

    private void setupTitleAndText() {
        setTitleLeftIcon(R.drawable.back);
        setTitleText("\u6293\u5a03\u5a03");
        // Html.fromHtml renders markup inside each string resource as styled text instead of
        // showing the tags.
        intendedUseView.setText(Html.fromHtml(getString(R.string.game_intended_use_01)));
        functionalView.setText(Html.fromHtml(getString(R.string.game_functional_interpretation_02)));
        attentionView1.setText(Html.fromHtml(getString(R.string.game_matters_need_attention_01)));
        attentionView2.setText(Html.fromHtml(getString(R.string.game_matters_need_attention_02)));
        attentionView3.setText(Html.fromHtml(getString(R.string.game_matters_need_attention_03)));
    }

    private void bindClickListeners() {
        configView.setOnClickListener(this);
        configRecordView.setOnClickListener(this);
        recordView.setOnClickListener(this);
        dataView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the four action rows are wired to this listener in bindClickListeners. The
        // title-bar case acts only if that view is also given this listener.
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.game_configuration:
                // From this row, isCreate is always true and the game id is null.
                openGameConfiguration(true, null);
                break;
            case R.id.game_configuration_record:
                // The three web rows differ only in page path. Each reads the token and account id
                // when tapped, so the values follow the current login, and getAccount() must be
                // non-null at that time.
                openWebView("https://api.portal.example/pd/pindao/page/award_list/manageList_v2.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId() + "&json={new:1}");
                break;
            case R.id.game_cancel_after_verification_record:
                openWebView("https://api.portal.example/pd/pindao/page/merchant/game_record_total.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId() + "&json={new:1}");
                break;
            case R.id.game_operational_data:
                openWebView("https://api.portal.example/pd/pindao/page/merchant/operation_data.html?channelId=" + channelId
                        + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                        + "&userId=" + SApplication.getInstance().getAccountId() + "&json={new:1}");
                break;
            default:
                break;
        }

    }

    /**
     * In create mode the Intent carries is_create, channel_id and channelId_name only. When
     * isCreate is false, the game id is added under the key geme_id, which the target must read
     * with the same key. For example, openGameConfiguration(false, "7") sends is_create false plus
     * geme_id "7".
     */
    private void openGameConfiguration(boolean isCreate, String gameId) {
        Intent intent = new Intent(this, GameConfigurationActivity.class);
        intent.putExtra("is_create", isCreate);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channelId_name", channelName);
        if (!isCreate) {
            intent.putExtra("geme_id", gameId);
        }
        startActivity(intent);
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
     * Created at construction, before initViews registers it. Any of the three filtered actions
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
                ChannelMoreSettingGameActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initViews. The two calls must stay paired.
        super.onDestroy();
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
