/*
 * Shows a vote settings screen whose one button opens a web page for adding a vote to the channel
 * given in the "channel_id" extra, with the account's access token attached. onCreate inflates the
 * layout, reads the extra, registers a broadcast receiver, sets the title and wires the click
 * listener. The receiver stays registered until onDestroy. Any of three app broadcasts closes the
 * screen, including the one the coupon configuration screen sends after it starts granting
 * vouchers.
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
import com.privivia.channel.ui.webview.WebviewActivity;

import java.net.URLEncoder;

public class ChannelMoreSettingVoteActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private TextView voteButton;
    private String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_setting_vote_activity);

        initView();
        initTitle();
        bindListeners();
    }

    private void initView() {
        channelId = getIntent().getStringExtra("channel_id");
        voteButton = (TextView)findViewById(R.id.vote_configuration);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_Sign_inSetting");
        filter.addAction("action_zhuawawa_inSetting");
        filter.addAction("action_stop_more_setting");
        // Paired with unregisterReceiver in onDestroy. The receiver is an instance field
        // initialized when the object is constructed, so it already exists when onCreate reaches
        // this call.
        registerReceiver(receiver, filter);
    }

    private void initTitle() {
        setTitleLeftIcon(R.drawable.back);
        setTitleText("投票");
    }

    private void bindListeners() {
        voteButton.setOnClickListener(this);
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter drives this screen, so this base-class hook returns null, and onResult and
        // getParam below do nothing.
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {

    }

    @Override
    public Object getParam(int what) {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the screen when a click on the title's left view reaches this listener.
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.vote_configuration:
                openVoteWebPage();
                break;
        }
    }

    private void openVoteWebPage() {
        Intent intent = new Intent(this, WebviewActivity.class);
        // The access token is URL-encoded and the channel id is appended as it is. For example,
        // channel id 42 gives "?channelId=42&channel_token=" followed by the encoded token.
        String vote_url = "https://h5.example/addvote" + "?channelId=" + channelId + "&channel_token=" + URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken());
        intent.putExtra("url", vote_url);
        intent.putExtra("name", getString(R.string.title_addvote_activity));
        // The "isVote" flag is passed along with the address and the page title from the string
        // resource.
        intent.putExtra("isVote", true);
        startActivity(intent);
        // Sets the slide-in and scale-out animation pair for the transition that was just started,
        // so it has to follow startActivity.
        overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in initView. Unregistering a receiver that was never
        // registered throws, so the two calls must stay paired.
        unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter already limits delivery to these three actions, so every broadcast this
            // receiver gets closes the screen.
            if("action_Sign_inSetting".equals(action) || "action_zhuawawa_inSetting".equals(action) || "action_stop_more_setting".equals(action)){
                finish();
            }
        }

    };
}
