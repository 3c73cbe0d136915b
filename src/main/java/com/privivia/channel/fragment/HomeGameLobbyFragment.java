/*
 * Shows a game lobby: a cycling pager of game records above a list of games, both filled from a
 * single queryNearGame request. The request runs on creation, when the retry button is pressed,
 * and when the action_zhuawawa_inSetting broadcast arrives; a failure only shows the network error
 * layout. onResult handles item actions by code. 101 opens a merchant web page for the game's
 * channel. 102 joins the channel room and the game on the server, then opens the game web view.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.GameLobbyAdapter;
import com.privivia.channel.adapter.OrientationViewPagerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.HomeGameLobbyBean;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.webview.ChannelMerchantServicesWebView;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.view.PressButton;
import com.privivia.channel.view.viewPager.CyclerViewPager;

public class HomeGameLobbyFragment extends BaseHomeFragment implements View.OnClickListener {

    /**
     * Static, and overwritten by every newInstance call. The adapters and the layout manager use
     * it, so it must be set before the fragment is created.
     */
    private static Context appContext;
    private CyclerViewPager titleViewPager;
    private RecyclerView gameList;
    private LinearLayout titleLayout;
    private RelativeLayout emptyLayout;
    private GameLobbyAdapter gameAdapter;
    private int refreshCount = 0;
    private LinearLayout networkErrorLayout;
    private PressButton loadButton;
    private long refreshInterval = 1000;

    /**
     * Stores the context in the static appContext shared by all instances; initViews and each
     * successful load build their adapters from it.
     */
    public static HomeGameLobbyFragment newInstance(Context v) {
        HomeGameLobbyFragment homeGame = new HomeGameLobbyFragment();
        appContext = v;
        return homeGame;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_game_lobby;
    }

    @Override
    protected void initData() {
        initViews();
        initData3();
    }

    private void initViews() {

        gameList = (RecyclerView) findView(R.id.hgl_game_list);
        titleLayout = (LinearLayout) findView(R.id.hgl_title);
        emptyLayout = (RelativeLayout) findView(R.id.hgl_game_list_null);
        titleViewPager = (CyclerViewPager) findView(R.id.hgl_title_list);
        networkErrorLayout = (LinearLayout) findView(R.id.hg_newwork_error);
        loadButton = (PressButton) findView(R.id.hg_main_load_on);
        titleViewPager.setScrollDuration(1000);

        // Registered for two actions, but the receiver reloads only on action_zhuawawa_inSetting;
        // onDestroy undoes the registration.
        IntentFilter filterRefreshActivity = new IntentFilter("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
        filterRefreshActivity.addAction("action_zhuawawa_inSetting");
        getActivity().registerReceiver(refreshReceiver, filterRefreshActivity);

        gameAdapter = new GameLobbyAdapter(appContext, HomeGameLobbyFragment.this);
        gameList.setLayoutManager(layoutManager);
        gameList.setAdapter(gameAdapter);

    }

    private void initData3() {
        loadGameLobby();

    }

    @Override
    protected void initListener() {
        loadButton.setOnClickListener(this);
    }

    /**
     * Success hides the error layout, so a retry after a failure clears it. An empty records list
     * keeps the pager's previous adapter, and an empty games list swaps the list for the empty
     * layout.
     */
    private void loadGameLobby() {

            PindaoApi.queryNearGame(new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    HomeGameLobbyBean homeGameLobbyBean = (HomeGameLobbyBean) response;
                    networkErrorLayout.setVisibility(View.GONE);
                    if (homeGameLobbyBean.getGameRecordsList().size() > 0) {
                        OrientationViewPagerAdapter titleAdapter = new OrientationViewPagerAdapter(appContext, homeGameLobbyBean.getGameRecordsList());
                        titleViewPager.setAdapter(titleAdapter);

                    }

                    if (homeGameLobbyBean.getGameList().size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        gameList.setVisibility(View.VISIBLE);
                        gameAdapter.updateGames(homeGameLobbyBean.getGameList());
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        gameList.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Object obj) {
                    networkErrorLayout.setVisibility(View.VISIBLE);
                }
            });

    }


    /**
     * canScrollVertically returns false, so the game list never scrolls vertically by itself.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(appContext) {
        @Override
        public boolean canScrollVertically() {
            return false;
        }
    };

    /**
     * Passes the url as the only extra to the given activity class.
     */
    private void openWebView(String url, Class claz) {
        Intent intent = new Intent(getActivity(), claz);
        intent.putExtra("url", url);
        // The activity is started from the fragment's host activity.
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hg_main_load_on:
                loadGameLobby();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public Object getParam(int what) {
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {
        switch (what) {
            case 101:
                HomeGameLobbyBean.GameListBean lstBean = (HomeGameLobbyBean.GameListBean) obj;
                // Builds the merchant page address with the account's access token and the item's
                // channel id as query parameters.
                openWebView("https://api.app.example/pd/channel/page/merchant/merchant_details.html?CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken()
                                + "&channelId=" + lstBean.getChannelId(),
                        ChannelMerchantServicesWebView.class);
                break;
            case 102:
                HomeGameLobbyBean.GameListBean bean = ((HomeGameLobbyBean.GameListBean) obj);
                openGame(bean);
                break;
        }
    }

    /**
     * Joins the channel's chat room, then asks the server to add the current account to the game.
     * The game web view opens only on success, with the channel id, game page url, game id and
     * channel name; a failure just hides the loading indicator.
     */
    private void openGame(final HomeGameLobbyBean.GameListBean bean) {
        showLoading();
        ChatMessageSender.joinRoom(bean.getChannelId());
        PindaoApi.joinChannelGame(bean.getChannelId(), bean.getGameId(), SApplication.getInstance().getAccount().getId(),
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        hideLoading();
                        // The response can arrive after the fragment has detached, and then no
                        // activity exists to start from.
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
                        intent.putExtra("type", "game");
                        intent.putExtra("channel_id", bean.getChannelId());
                        intent.putExtra("url", "https://game.app.example/pd/zhuawawa/html/index.html");
                        intent.putExtra("ACTIVITE_game_id", bean.getGameId());
                        intent.putExtra("name", bean.getChannelName());
                        startActivity(intent);
                        // Applied straight after startActivity so it replaces the default
                        // transition for this launch.
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
                    }

                    @Override
                    public void onFailure(Object obj) {
                        hideLoading();

                    }
                });

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * Any other registered action is ignored here.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_zhuawawa_inSetting".equals(intent.getAction())) {
                loadGameLobby();
            }
        }
    };

}
