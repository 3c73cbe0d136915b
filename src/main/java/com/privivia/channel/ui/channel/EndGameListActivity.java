/*
 * Shows the channel's ended games as a list loaded page by page, and offers the award records of a
 * game that is no longer running. The first page loads in onCreate. Scrolling down to the bottom
 * of the list loads the next page when no request is in flight. A tapped row arrives through
 * onResult and triggers a status query. For any status other than 1, a dialog offers to open the
 * award list page in a web view, with the access token encoded into the address.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.adapter.OverGameAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ActiviteBean_New;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.utils.AppUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EndGameListActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private RecyclerView gameListView;
    private OverGameAdapter adapter;
    /**
     * Guards against overlapping page requests; loadNextPage sets it and the request callbacks
     * clear it.
     */
    private boolean loading = false;
    /**
     * The most recently received page. It is null before the first load, and its last-page flag
     * stops further requests.
     */
    private ActiviteBean_New pageData;
    private String channelId;
    /**
     * The page the next load asks for; a page that arrives moves it on.
     */
    private int currentPage = 1;
    /**
     * Number of games requested per page.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_over_game_list);
        initView();
        initData();

        bindScrollListener();
    }

    private void initView() {
        setTitleText("已结束游戏");
        gameListView = (RecyclerView) findViewById(R.id.over_game_list);
        adapter = new OverGameAdapter(this, this);
        gameListView.setLayoutManager(new LinearLayoutManager(this));
        // The layout manager and adapter are set before the first page is requested, so addData
        // always has a list to fill.
        gameListView.setAdapter(adapter);
        channelId = getIntent().getStringExtra("channel_id");
    }

    private void initData() {
        loadNextPage();
    }

    private void bindScrollListener() {
        gameListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                View currentView = null;
                if (recyclerView != null && recyclerView.getChildCount() != 0) {
                    currentView = recyclerView.getChildAt(0);
                    int offset = currentView.getTop();

                }

                // Only downward scrolls count. dy greater than 0 together with
                // canScrollVertically(1) returning false means the list is at its bottom. For
                // example, flinging to the end with no request pending loads page currentPage.
                if (dy > 0) {
                    if (!loading && !recyclerView.canScrollVertically(1)) {
                        loadNextPage();
                    }
                }
            }
        });
    }

    private void loadNextPage() {
        // loading is set before the last-page check and is cleared when a request finishes. After
        // the last page it stays true and no further scroll loads are started.
        loading = true;
        if (pageData == null || !pageData.isLastPage()) {
            PindaoApi.getEndedGames(channelId, currentPage, pageSize, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object obj) {
                    loading = false;
                    // The new page replaces pageData, so its last-page flag governs the next call.
                    // Its games are then passed to addData.
                    pageData = (ActiviteBean_New) obj;
                    // The page number advances only on success, so a failed page is requested
                    // again on the next scroll to the bottom.
                    currentPage++;
                    adapter.addData(pageData.getActiviteList());
                }

                @Override
                public void onFailure(Object obj) {
                    loading = false;
                }
            });
        }
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter drives this screen, so this hook returns null, as does getParam.
        return null;
    }

    @Override
    public Object getParam(int what) {
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {
        switch (what) {
            // item click reported by the adapter
            case -13: {
                ActiviteListBean bean = (ActiviteListBean) obj;
                checkGameStatus((ActiviteListBean) obj);
                break;
            }
        }
    }

    private void checkGameStatus(final ActiviteListBean bean) {
        PindaoApi.queryGameStatus(bean.getGameId(), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject json = new JSONObject((String) obj);
                    // optInt returns 0 when the key is missing or not a number, and
                    // showAwardDialog treats 0 like any other status that is not 1.
                    int gameStatus = json.optInt("gameStatus");
                    //这里需要判断进入游戏的状态
                    showAwardDialog(gameStatus, bean);
                } catch (JSONException e) {
                    // A response that is not valid JSON only prints the stack trace; no dialog
                    // appears. A failed query also shows nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {

            }
        });

    }

    private void showAwardDialog(int gameStatus, final ActiviteListBean bean) {
        // Status 1 shows nothing; any other value, for example 0 or 2, shows the dialog.
        if (gameStatus != 1) {
            AppUtils.showDialogWithMessages(this, R.string.dialog_game_end, "前往查看", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Builds the award list address from the game id and the URL-encoded access
                    // token, then opens it in the web view with its title.
                    String serverUrl = "https://api.example/pd/pindao/page/award_list/award_list.html"+ "?gameId=" + bean.getGameId()+"&CHANNEL_TOKEN=" +URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken());
                    Intent award_intent = new Intent(EndGameListActivity.this, WebviewActivity.class);
                    award_intent.putExtra("url", serverUrl);
                    award_intent.putExtra("name", "全部中奖纪录");
                    startActivity(award_intent);
                }
            }, new int[0]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the screen when a click on the title's left view reaches this listener.
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }
}
