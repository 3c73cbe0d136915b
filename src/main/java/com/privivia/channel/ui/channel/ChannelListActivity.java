/*
 * Shows a list of channels in one of two modes, taken from the "type" extra, and opens a channel's
 * detail screen when a row is tapped. loadChannels builds an empty adapter and a ChannelListTask
 * for the mode, then asks the task to load. Rows come back through onResult with task 2, which
 * fills the adapter and broadcasts the new count. A receiver registered in bindListeners reloads
 * the list on an exit broadcast for the current account or on a location broadcast, and onDestroy
 * unregisters it. In mode 1 a tap first calls presenter.join() before the detail screen opens.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelListTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ChannelListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.utils.ActivityStackHelper;

import java.util.ArrayList;

public class ChannelListActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ChannelListTask presenter;

    private ChannelListAdapter adapter;

    /**
     * Row last tapped. onItemClick sets it before join or openChannelDetail runs, so both the
     * detail intent and getParam(-1) read it.
     */
    private ChannelBean selectedChannel;

    private int type;                    // 0 热门频道 1 关注的频道

    /**
     * Handles two actions. An exit broadcast reloads the whole list, but only when its "userId"
     * extra equals the signed-in account id. A location broadcast reruns the current task's load
     * without rebuilding the adapter.
     */
    BroadcastReceiver exitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
                String userId = intent.getStringExtra("userId");
                if (SApplication.getInstance().getAccountId().equals(userId)) {
                    loadChannels();
                }
            } else if ("com.privivia.channel.constant.ACTION_LOCATION".equals(action)) {
                presenter.loadChannelsByMode();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_more);
        type = getIntent().getIntExtra("type", 0);
        initTitle();
        loadChannels();
        bindListeners();
    }

    private void initTitle() {

        // Only modes 0 and 1 get a title. Any other value leaves the title bar text unset, though
        // the back image is still applied.
        switch (type) {
            case 0:
                setTitleBar(R.string.title_channelist, true);
                break;
            case 1:
                setTitleBar(R.string.title_attition_channelist, true);
                break;
        }

        setLeftButtonImage(R.drawable.back);

    }

    private void loadChannels() {
        // A latitude of zero or below counts as no known position, so location is started. The
        // load below still runs at once, and the location broadcast later triggers another load.
        if (SApplication.getInstance().getChannelLatitude() <= 0) {
            ActivityStackHelper.getInstance(this).startLocation();

        }
        ListView listView = (ListView) findViewById(R.id.lv_channel);
        // Starts empty; rows arrive through onResult with task 2.
        adapter = new ChannelListAdapter(this, new ArrayList<ChannelBean>(), R.layout.fragment_home_channel_listview_item);
        listView.setAdapter(adapter);

        showLoading();
        // Each call creates a new task and a new adapter, so a reload from the exit broadcast
        // replaces both instead of reusing them.
        presenter = new ChannelListTask(this);
        presenter.setMode(type);
        presenter.loadChannelsByMode();

    }

    private void bindListeners() {
        ListView listView = (ListView) findViewById(R.id.lv_channel);
        listView.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_LOCATION");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, filter);
        }
    }

    /**
     * Does nothing when no row has been tapped. The id is sent under both "id" and "channel_id",
     * the chat type is fixed at 2, and "isTourist" is true only in the followed-channel mode.
     */
    private void openChannelDetail() {
        if (selectedChannel != null) {
            Intent intent = new Intent(ChannelListActivity.this, ChannelDetailActivity.class);
            intent.putExtra("id", selectedChannel.getId());
            intent.putExtra("name", selectedChannel.getName());
            intent.putExtra("num", selectedChannel.getPersonnum());
            intent.putExtra("chattype", 2);
            intent.putExtra("channel_id", selectedChannel.getId());
            intent.putExtra("isTourist", type == 1);
            intent.putExtra("is_attention_channel", false);
            startActivity(intent);
        }

    }

    @Override
    public Object getParam(int requestCode) {
        Object param = null;
        switch (requestCode) {
            case -1:
                param = selectedChannel.getId();
                break;
            case -2:
                param = getIntent().getIntExtra("type", 0);
                break;
            default:
                break;
        }
        return param;
    }

    @Override
    public void onResult(Object data, int taskIdentify) {
        dismissLoading();
        switch (taskIdentify) {
            case 108:
                dismissLoading();
                openChannelDetail();
                break;
            case 110:
                dismissLoading();
                openChannelDetail();
                break;
            case 109:
                dismissLoading();
                break;
            case 1:
                showLoading();
                break;
            case 2:
                dismissLoading();
                ArrayList<ChannelBean> channels = (ArrayList<ChannelBean>) data;
                adapter.replaceItems(channels);
                sendUpdateNumBroadcast(channels.size());
                break;

            default:
                break;
        }
    }

    /**
     * 发送频道数目更新广播
     */
    private void sendUpdateNumBroadcast(int channelNum) {
        // Tags the count with the list mode, so 12 followed channels send type 1 and num 12.
        Intent t = new Intent("action_update_channel_num");
        t.putExtra("type", type);
        t.putExtra("num", channelNum);
        sendBroadcast(t);
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedChannel = adapter.getItem(position);
        // Followed channels go through join first; the detail screen opens when task 108 or
        // 110 reports back.
        if (type == 1) {
            presenter.join();
        } else {
            openChannelDetail();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

}
