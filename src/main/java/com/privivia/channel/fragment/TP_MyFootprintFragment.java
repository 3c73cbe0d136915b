/*
 * Shows the channels the user has joined in a plain ListView, filled by a single
 * getJoinedSameTopicList request for page 1 with 20 rows; nothing asks for further pages. initData
 * runs initViews, setupData and initListener in that order, since each step uses what the one
 * before it set up. Tapping a row joins the channel and opens TP_ChannelDetailActivity after
 * storing mySameChannel in prefs, and the receiver acts on the withdraw broadcast only while that
 * value stands. The receiver registered in setupData is unregistered in onDestroy.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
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
import com.privivia.channel.utils.samechannel.SameChannelJoiner;

import java.util.ArrayList;

public class TP_MyFootprintFragment extends BaseHomeFragment implements View.OnClickListener {

    private Context context;

    public TP_MyFootprintFragment() {
    }

    public TP_MyFootprintFragment(Context context) {
        this.context = context;
    }

    public static TP_MyFootprintFragment newInstance(Context context) {
        return new TP_MyFootprintFragment(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tp_my_footprint_ftagment;
    }

    @Override
    protected void initData() {
        initViews();
        setupData();
        initListener();
    }

    private void initViews() {
        listView = (ListView) findView(R.id.tp_my_footprint_list);
        emptyTip = (TextView) findView(R.id.tip);
    }

    /**
     * From API 33 a dynamically registered receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
     */
    private void setupData() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("baiduMap_get_address");
        mFilter.addAction("tp_with_draw_my_same_channel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(refreshReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, mFilter);
        }
        prepareLoading(false);
        adapter = new SameChannelListAdapter(getActivity());
        adapter.setListener(this);
        listView.setAdapter(adapter);

        loadFootprintList(pageIndex, pageSize);

    }

    private TP_SameChannelListBean channelListBean;
    private ArrayList<TP_SameChannelBean> channelBeans;
    private int pageIndex = 1;
    private int pageSize = 20;

    /**
     * Each successful response replaces the adapter's items, and pageIndex is never advanced. A
     * failure changes nothing, so the list keeps whatever it last showed.
     */
    private void loadFootprintList(int page, int size) {

        PindaoApi.getJoinedSameTopicList(page, size, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                channelListBean = (TP_SameChannelListBean) obj;
                channelBeans = (ArrayList<TP_SameChannelBean>) channelListBean.getList();
                adapter.setItems(channelBeans);
                // An empty result leaves the tip as the layout set it; nothing here makes it
                // visible.
                if (channelBeans.size() > 0){
                    emptyTip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    @Override
    protected void initListener() {

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops a tap that AppUtils.isRapidRepeat(400) reports as a repeat, so one row is
                // not joined twice.
                if (!AppUtils.isRapidRepeat(400)){
                    TP_SameChannelBean bean = (TP_SameChannelBean) adapter.getItem(position);
                    // Kept in a field because a withdraw broadcast received later passes this id
                    // to SameChannelJoiner.
                    selectedChannelId = bean.getChannelId();
                    openChannel(selectedChannelId);
                }
            }
        });

    }

    @Override
    public Object getParam(int taskId) {
        return null;
    }

    @Override
    public void onResult(Object object, int taskId) {
        switch (taskId) {

        }
    }

    private String selectedChannelId;

    /**
     * The withdraw action is acted on only if prefs still hold mySameChannel, the value this
     * fragment's openChannel stores. So when both this screen and the collect screen are alive,
     * only the one that opened the channel passes the broadcast on.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("tp_with_draw_my_same_channel")) {
                if (SApplication.prefs.getInt("tp_same_channel",0) == TP_SameRequest.mySameChannel) {
                    new SameChannelJoiner(getActivity(), selectedChannelId, 2, intent);
                }
            }
        }
    };

    /**
     * Stores mySameChannel in prefs before the join request so the receiver can recognise this
     * screen as the opener. Both success and failure hide the loading indicator.
     */
    private void openChannel(String channelId) {
        showLoading();
        SApplication.putInt("tp_same_channel", TP_SameRequest.mySameChannel);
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
     * Fills the detail screen's intent from the join response: the channel id goes in under both
     * "id" and "channel_id", "is_top" is true only for a top flag of 2, and the bean travels whole
     * under "tp_same_channel".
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
        // Called right after startActivity so these animations apply to that transition.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }




    private ListView listView;
    private SameChannelListAdapter adapter;

    private TextView emptyTip;

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in setupData, before the fragment is torn down.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
}
