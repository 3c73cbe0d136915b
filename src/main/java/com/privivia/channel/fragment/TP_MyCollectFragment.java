/*
 * Shows the user's favorited channels in a swipe-menu list, loaded page by page from
 * PindaoApi.getFavoriteSameTopicList into a SameChannelListAdapter. initData runs initViews,
 * setupData and initListener in that order, because setupData needs the views and the listeners
 * need the adapter. Scrolling to the bottom asks for the next page, and a
 * "tp_collect_my_same_channel" broadcast reloads from page 1. Swiping a row offers a delete item
 * that, after a confirm dialog, unfavorites the channel, drops the row and broadcasts the new
 * total. Tapping a row joins the channel and opens TP_ChannelDetailActivity, after storing
 * myCollect in prefs so that this fragment's receiver acts on the withdraw broadcast only while
 * that value stands.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SameChannelListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.bean.TP_SameChannelListBean;
import com.privivia.channel.bean.TP_SameRequest;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;
import com.privivia.channel.utils.samechannel.SameChannelJoiner;
import com.privivia.channel.view.swipemenulistview.SwipeMenu;
import com.privivia.channel.view.swipemenulistview.SwipeMenuCreator;
import com.privivia.channel.view.swipemenulistview.SwipeMenuItem;
import com.privivia.channel.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

public class TP_MyCollectFragment extends BaseHomeFragment implements View.OnClickListener {

    private Context context;
    private SwipeMenuListView swipeListView;
    private SameChannelListAdapter adapter;

    public TP_MyCollectFragment() {
    }

    public TP_MyCollectFragment(Context context) {
        this.context = context;
    }

    public static TP_MyCollectFragment newInstance(Context context) {
        return new TP_MyCollectFragment(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tp_my_collect_ftagment;
    }

    @Override
    protected void initData() {
        initViews();
        setupData();
        initListener();
    }

    private void initViews() {
        swipeListView = (SwipeMenuListView) findView(R.id.tp_my_collect_channel);
        emptyTip = (TextView) findView(R.id.tip);
    }

    /**
     * Registers the receiver before the first load so a collect or withdraw broadcast sent while
     * the page is loading is not missed. From API 33 (TIRAMISU) a dynamically registered receiver
     * must declare whether it is exported, and RECEIVER_NOT_EXPORTED keeps out broadcasts from
     * other apps; the registration is undone in onDestroy.
     */
    private void setupData() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("baiduMap_get_address");
        mFilter.addAction("tp_with_draw_my_same_channel");
        mFilter.addAction("tp_collect_my_same_channel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(refreshReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, mFilter);
        }
        prepareLoading(false);
        adapter = new SameChannelListAdapter(getActivity());
        adapter.setListener(this);
        swipeListView.setAdapter(adapter);

        // The first load passes refresh = true, so it replaces the adapter's items rather than
        // appending to them.
        loadCollectList(pageIndex, pageSize, true);
    }

    private TP_SameChannelListBean listData;
    private ArrayList<TP_SameChannelBean> channelBeans;
    /**
     * The last page that arrived successfully; it starts at 1 and is reset to 1 by the collect
     * broadcast.
     */
    private int pageIndex = 1;
    private int pageSize = 10;

    /**
     * Fetches one page. On success pageIndex becomes the page just received, and the rows replace
     * the adapter's contents when refresh is true or are appended otherwise. On failure nothing
     * changes, so pageIndex still names the last good page.
     */
    private void loadCollectList(final int page, int size, final boolean refresh) {

        PindaoApi.getFavoriteSameTopicList(page, size, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                // Example: with pageIndex 2, loadMore asks for page 3, and pageIndex becomes 3
                // only here, once that page has arrived.
                pageIndex = page;
                listData = (TP_SameChannelListBean) obj;
                channelBeans = (ArrayList<TP_SameChannelBean>) listData.getList();
                if (refresh) {
                    adapter.setItems(channelBeans);
                } else {
                    adapter.addItems(channelBeans);
                }
                // A load only ever hides the tip; an empty page leaves it as it was.
                if (channelBeans.size() > 0){
                    emptyTip.setVisibility(View.GONE);
                }
                // The server's total goes out as a string extra, e.g. a total of 23 is sent as
                // "23", so the tab showing the count can update.
                SApplication.getInstance().sendBroadcast(
                        new Intent("tp_update_my_same_channel_tab").putExtra("num", "" + listData.getTotal()));
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    @Override
    protected void initListener() {

        // Every row gets the same single menu item, 67 dp wide after AppUtils.dpToPxDefault
        // converts it to pixels, so the menu index seen in the click listener is always 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteCollectItem = new SwipeMenuItem(
                        getActivity());
                deleteCollectItem
                        .setBackground(new ColorDrawable(Color.rgb(0xFF, 59, 48)));
                deleteCollectItem.setWidth(AppUtils.dpToPxDefault(67));
                deleteCollectItem.setTitle("删除");
                deleteCollectItem.setTitleSize(17);
                deleteCollectItem.setTitleColor(0xffffffff);
                menu.addMenuItem(deleteCollectItem);
            }
        };
        swipeListView.setMenuCreator(creator);
        swipeListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                        // Index 0 is the delete item built by the creator above, the only one it
                        // adds.
                        switch (index) {
                            case 0:
                                confirmDelete(position);
                                break;
                        }
                    }
                });

        swipeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checks only when scrolling stops, so a fling past the end triggers at most one
                // request.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        // 当滑到底部时自动加载
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            loadMore();
                        } else if (view.getFirstVisiblePosition() == 0) {

                        }
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops a tap that AppUtils.isRapidRepeat(400) reports as a repeat, so a double
                // tap does not send two join requests.
                if (!AppUtils.isRapidRepeat(400)) {
                    ListView l = (ListView) parent;
                    TP_SameChannelBean bean = (TP_SameChannelBean) adapter.getItem(position);
                    // Kept in a field because the withdraw broadcast, arriving later, hands this
                    // id to SameChannelJoiner.
                    selectedChannelId = bean.getChannelId();
                    openChannel(selectedChannelId);
                }
            }
        });
    }

    /**
     * Only pages forward once a response has arrived and the server says more remain. pageIndex
     * moves only when the page arrives, so a failed page is asked for again on the next scroll to
     * the bottom.
     */
    private void loadMore() {
        if (listData != null && !listData.isLastPage()) {
            loadCollectList(pageIndex + 1, pageSize, false);
        }
    }

    /**
     * Asks for confirmation, then unfavorites the row at position. The bean is read before the
     * request starts, and the same position is removed from the adapter when the server agrees. A
     * failed request only hides the loading indicator, so the row stays.
     */
    private void confirmDelete(final int position) {
        new PlainTwoButtonDialog(getActivity(), "确定删除收藏的同频频道？").show(new PlainTwoButtonDialog.Callback() {
            @Override
            public void onConfirm() {
                // listData is non-null only after a page has arrived, so a delete before any page
                // has loaded does nothing.
                if (listData != null) {
                    // The position comes from the adapter, so the item is read from the adapter,
                    // which holds every loaded page.
                    selectedBean = (TP_SameChannelBean) adapter.getItem(position);
                    showLoading();
                    PindaoApi.unfavoriteSameTopic(selectedBean.getChannelId(), new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            hideLoading();
                            adapter.removeItem(position);
                            // Lowers the stored total by one instead of refetching, e.g. 23
                            // becomes 22, and that figure is what the broadcast below sends.
                            listData.setTotal(listData.getTotal() - 1);
                            if (channelBeans.size() > 0){
                                emptyTip.setVisibility(View.GONE);
                            }else {
                                emptyTip.setVisibility(View.VISIBLE);
                            }
                            SApplication.getInstance().sendBroadcast(
                                    new Intent("tp_update_my_same_channel_tab").putExtra("num", "" + listData.getTotal()));
                        }

                        @Override
                        public void onFailure(Object obj) {
                            hideLoading();
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public Object getParam(int taskId) {
        return null;
    }

    @Override
    public void onResult(Object object, int taskId) {

    }

    /**
     * The filter registered in setupData admits only named actions, so getAction is not null here.
     * A withdraw broadcast is passed on only if prefs still hold myCollect, the value openChannel
     * stores; the collect broadcast reloads page 1 and replaces the list.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("tp_with_draw_my_same_channel")) {
                if (SApplication.prefs.getInt("tp_same_channel",0) == TP_SameRequest.myCollect) {
                    new SameChannelJoiner(getActivity(), selectedChannelId, 2, intent);
                }
            } else if (action.equals("tp_collect_my_same_channel")) {
                pageIndex = 1;
                loadCollectList(pageIndex, pageSize, true);
            }
        }
    };

    /**
     * Shows the loading indicator and records myCollect in prefs before the join request, so the
     * receiver can tell that this screen opened the channel. Both success and failure hide the
     * indicator.
     */
    private void openChannel(String channelId) {
        showLoading();
        SApplication.putInt("tp_same_channel", TP_SameRequest.myCollect);
        PindaoApi.joinSameTopic(0, channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                // The user may have left the screen before the join came back.
                if (getActivity() == null) {
                    return;
                }
                TP_ChannelBean bean = (TP_ChannelBean) obj;
                openChannelDetail(bean);
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
            }
        });
    }

    /**
     * Builds the detail screen's intent from the join response. The channel id goes in under both
     * "id" and "channel_id", "is_top" is true only when the top flag equals 2, and the whole bean
     * travels under "tp_same_channel". The caller has already checked that an activity is
     * attached.
     */
    private void openChannelDetail(final TP_ChannelBean bean) {
        Intent intent = new Intent(getActivity(), TP_ChannelDetailActivity.class);
        intent.putExtra("id", bean.getChannelId());
        intent.putExtra("name", bean.getChannelName());
        intent.putExtra("num", bean.getPersonNum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", bean.getChannelId());
        intent.putExtra("is_top", bean.getTopFlag() == 2);

        intent.putExtra("tp_same_channel",bean);

        startActivity(intent);
        // Called right after startActivity so that these animations apply to that transition.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in setupData and runs while getActivity still returns the
        // host activity.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Hidden by any non-empty page load and shown again only by a delete.
     */
    private TextView emptyTip;
    /**
     * The row being unfavorited, read from the adapter when the delete is confirmed.
     */
    private TP_SameChannelBean selectedBean;
    private Handler handler4 = new Handler();
    private String selectedChannelId;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
