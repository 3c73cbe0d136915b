/*
 * Shows the newest story channels: the first fills a header card with its cover, channel icon,
 * name and member count, and the rest go to a HotSpotsRecyclerAdapter, with the whole list
 * reloaded on pull-to-refresh. Taps on the header and results that the adapter reports through
 * onResult share two paths. Joining a channel needs the chat room join to succeed before
 * PindaoApi.joinStoryChannel runs, and then opens the channel detail screen. Playing a story
 * checks the network type and may ask first before opening the video pager. hotSpotBean holds the
 * header's story and is replaced by each successful load.
 */
package com.privivia.channel.ui.smalltownstory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.privivia.channel.R;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.HotSpotsRecyclerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoadUtils;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.NetworkUtils;
import com.privivia.channel.utils.ToastUtils;

import java.util.ArrayList;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class XC_TodayHotSpotsActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private HotSpotsRecyclerAdapter adapter;
    private View titleView;
    private LinearLayout emptyView;
    private ImageView coverImage, senderIcon, hotChatButton, playButton;
    private TextView timeView, memberNumView;
    private WaveSwipeRefreshLayout swipeLayout;
    private XC_SmallTownStoryBean hotSpotBean;
    private RelativeLayout hotSpotLayout;
    /**
     * Vertical scrolling is turned off in the layout manager, so the RecyclerView does not scroll
     * its rows itself.
     */
    LinearLayoutManager layoutManager =  new LinearLayoutManager(this) {

        @Override
        public boolean canScrollVertically() {
            return  false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must come before setupTitleBar, because setupTitleBar starts the first load,
        // whose callback uses the views and adapter built in initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xc_activity_today_hot_spots);
        initViews();
        setupTitleBar();
        setupListeners();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.hot_spots_recyclerView);
        titleView = findViewById(R.id.xc_hot_spots_title);
        emptyView = (LinearLayout) findViewById(R.id.hot_spots_null);
        swipeLayout = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
        coverImage = (ImageView) findViewById(R.id.xc_hot_spots_img);
        senderIcon = (ImageView) findViewById(R.id.xc_hot_spots_sender_icon);
        hotChatButton = (ImageView) findViewById(R.id.xc_today_hot_spots_hot_chat);
        playButton = (ImageView) findViewById(R.id.xc_hot_spots_play);
        timeView = (TextView) findViewById(R.id.xc_hot_spots_time);
        memberNumView = (TextView) findViewById(R.id.xc_today_hot_spots_member_num);
        hotSpotLayout = (RelativeLayout) findViewById(R.id.xc_hot_spots_rl);
        adapter = new HotSpotsRecyclerAdapter(this, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        styleRefresh(swipeLayout);
    }

    private void setupTitleBar() {
        setTitleBarBackground(R.color.color_f9b52e);
        setTitleWithColor(getString(R.string.xc_today_hot),R.color.white);
        setLeftButtonImage(R.drawable.samell_town_story_back_white);
        loadHotSpots();
    }

    private void setupListeners() {
        hotChatButton.setOnClickListener(this);
        hotSpotLayout.setOnClickListener(this);
        swipeLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHotSpots();
            }
        });

    }
    public void styleRefresh(WaveSwipeRefreshLayout mWaveSwipeRefreshLayout) {
        mWaveSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_757575), getResources().getColor(R.color.color_757575));
        mWaveSwipeRefreshLayout.setWaveColor(getResources().getColor(R.color.color_f0f0f0));
        // The wave can be pulled down at most a third of the screen height, for example 640 on a
        // screen height of 1920.
        mWaveSwipeRefreshLayout.setMaxDropHeight(SApplication.screenHeight/3);
    }
    private void loadHotSpots() {
        // The result is cast without a check; a non-empty list shows the header and list, an empty
        // one leaves every view's visibility as it was, and the refresh indicator is stopped on
        // success and failure alike.
        PindaoApi.queryNewlyStoryChannels(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                ArrayList<XC_SmallTownStoryBean> newlyList = (ArrayList<XC_SmallTownStoryBean>) obj;
                if (newlyList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The first story is shown as the header, the rest go to the list
                    hotSpotBean = newlyList.get(0);
                    bindHotSpot();
                    // With six stories, for example, the first is bound to the header and removed,
                    // and the other five go to the adapter, so the header story is not repeated in
                    // the list.
                    newlyList.remove(0);
                    adapter.setStories(newlyList);
                }
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Object obj) {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    private void bindHotSpot() {
        // The cover URL is the video path with the size suffix for 400 appended, and the channel
        // icon is loaded at 400 by 400.
        ImageLoadUtils.loadImage(this, hotSpotBean.getVideoPath() + ImageLoadUtils.sizeSuffix(400), coverImage, 4);
        ImageLoadUtils.loadSizedImage(this, hotSpotBean.getChannelImg(), 400, 400, senderIcon, 4);
        // timeView shows the channel name, not a time.
        timeView.setText(hotSpotBean.getChannelName());
        // The count is turned into a string because setText with an int would look up a string
        // resource by that id.
        memberNumView.setText(hotSpotBean.getPersonNum() + "");
    }

    @Override
    public Object getParam(int key) {
        return null;
    }

    @Override
    public void onResult(Object result, int key) {
        // Keys come from the adapter: 101 joins the given story's channel, 102 plays it, and any
        // other key is ignored.
        switch (key){
            case 101:
                joinChannel(((XC_SmallTownStoryBean)result).getChannelId());
                break;
            case 102:
                playHotVideo((XC_SmallTownStoryBean)result);
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // The header card plays hotSpotBean's video and the hot-chat button joins its channel,
        // both using the story from the latest successful load.
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.xc_hot_spots_rl:
                playHotVideo(hotSpotBean);
                break;
            case R.id.xc_today_hot_spots_hot_chat:
                joinChannel(hotSpotBean.getChannelId());
                break;
        }
    }

    private void joinChannel(final String channelId) {
        // The chat room join runs first; if it returns false, a toast is shown and the server is
        // never called, and a failed server call does nothing.
        if (!ChatMessageSender.joinRoom(channelId)) {
            ToastUtils.show("加入失败");
            return;
        }
        PindaoApi.joinStoryChannel(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                XC_SmallTownStoryBean mBean = (XC_SmallTownStoryBean) obj;
                openChannelDetail(mBean);
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    private void openChannelDetail(XC_SmallTownStoryBean mBean) {
        // The channel id goes under both "id" and "channel_id", the member count as a string under
        // "num", chattype is fixed at 2 and the whole bean goes under "tp_same_channel".
        Intent intent = new Intent(this, XC_ChannelDetailActivity.class);
        intent.putExtra("id", mBean.getChannelId());
        intent.putExtra("name", mBean.getChannelName());
        intent.putExtra("num", "" + mBean.getPersonNum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", mBean.getChannelId());
        intent.putExtra("tp_join_in", mBean.getJoinIn());
        intent.putExtra("tp_same_channel", mBean);
        startActivity(intent);
    }

    private void playHotVideo(final XC_SmallTownStoryBean bean) {
        // A story with no videos does nothing; network type 1 opens the pager at once, types 2 to
        // 4 ask first, and any other type shows a network error toast.
        if(bean.getVideoList().size() > 0) {
            switch (NetworkUtils.getNetworkType(BMapManager.getContext())) {
                case 1:
                    openVideoPager(bean);
                    break;
                case 2:
                case 3:
                case 4:
                    showWifiWarning(bean);
                    break;
                default:
                    SApplication.showToastRes(R.string.toast_network_exception);
                    break;
            }
        }
    }
    private void showWifiWarning(final XC_SmallTownStoryBean bean) {
        AppUtils.showDialogWithMessages(this,
                R.string.type_wifi_title, "继续播放", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Only which equal to 1 opens the pager; any other value does nothing.
                        switch (which) {
                            case 1:
                                openVideoPager(bean);
                                break;
                            default:
                                break;
                        }
                    }
                }, new int[0]);
    }

    private void openVideoPager(XC_SmallTownStoryBean bean) {
        // The pager is started from the map SDK's context and gets the story under "extra_bean".
        Intent intent = new Intent(BMapManager.getContext(), ListViewViewpagerActivity.class);
        intent.putExtra("extra_bean",bean);
        startActivity(intent);
    }
}
