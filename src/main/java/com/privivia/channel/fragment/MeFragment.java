/*
 * Shows the signed-in user's "me" page: title, avatar, counts of followed channels, activities,
 * dynamics and lottery tickets, and entries that open other screens. onCreateView inflates the
 * layout, binds views, starts loading through refreshData, and then wires the click handlers and a
 * broadcast receiver. Channel, activity and dynamic counts come back asynchronously through
 * onResult from a ChannelListTask that holds this fragment as its callback target. The gift count
 * and the user summary go through PindaoApi callbacks instead. Broadcasts from elsewhere in the
 * app reload single counts or the title and avatar, and pull-to-refresh reruns refreshData.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelListTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.UserSummaryInfoBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.ui.channel.ChannelListActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.me.MyActivitiesActivity;
import com.privivia.channel.ui.me.MyDynamicActivity;
import com.privivia.channel.ui.me.MyFeedbackActivity;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.ui.me.MyWalletActivity;
import com.privivia.channel.ui.me.SettingActivity;
import com.privivia.channel.ui.me.TwoCodeActivity;
import com.privivia.channel.ui.webview.ChannelApplyServicesWebView;
import com.privivia.channel.ui.webview.ChannelMerchantServicesWebView;
import com.privivia.channel.ui.webview.DredgeChannelWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.utils.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONObject;

/**
 * 我-基本信息、设置、我的频道、申请频道、联系我们
 */
public class MeFragment extends BaseHomeFragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of the fragment. newInstance overwrites it, and
     * onDestroy sets it back to null.
     */
    private static MainFragmentActivity mainActivity;
    private static Context context;

    private View rootView;
    /**
     * Count labels written from onResult. giftCountText is also written by loadGiftCount, and
     * channelCountText by the channel-number broadcast.
     */
    private TextView dynamicCountText, activityCountText, channelCountText,
            giftCountText;
    private ImageView qrCodeView;
    private RelativeLayout inviteMerchantLayout;

    /**
     * Last successful getUserSummary response. It stays null until the first success, and
     * updateUserInfo reads it.
     */
    private UserSummaryInfoBean userSummary;
    /**
     * Replaced with a new task on every refreshData, so the receiver and getController always use
     * the latest one.
     */
    private ChannelListTask dataLoader;
    private ImageView avatarView;

    private WaveSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown until the apply entry is first tapped. The state is kept in the
     * "extra_me_fragment_apply" preference.
     */
    private ImageView applyRedDot;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    /**
     * The cast means a context that is not a MainFragmentActivity throws ClassCastException. Each
     * call replaces both static fields for all instances.
     */
    public static MeFragment newInstance(Context ctx) {
        MeFragment f = new MeFragment();
        context = ctx;
        mainActivity = (MainFragmentActivity) ctx;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_me_layout, container,
                false);
        // Views must be bound before refreshData, whose callbacks write to them. initListener also
        // uses inviteMerchantLayout and qrCodeView, which are set here.
        initViews();
        refreshData();
        initListener();
        return rootView;
    }

    @Override
    protected void initData() {

    }

    private void initViews() {
        dynamicCountText = (TextView) rootView.findViewById(R.id.tv_dynamic);
        activityCountText = (TextView) rootView.findViewById(R.id.tv_activity);
        channelCountText = (TextView) rootView.findViewById(R.id.tv_channel);
        giftCountText = (TextView) rootView.findViewById(R.id.tv_gift_count);
        qrCodeView = (ImageView) rootView.findViewById(R.id.iv_twocode);
        avatarView = (ImageView) rootView.findViewById(R.id.me_photo_iv);
        inviteMerchantLayout = (RelativeLayout) rootView
                .findViewById(R.id.invite_merchant_services);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) rootView
                .findViewById(R.id.main_swipe);
        applyRedDot = (ImageView) rootView.findViewById(R.id.me_fragment_apply_channel_red);
        // The default of true means the red dot shows until onClick for my_apply stores false.
        if (SApplication.prefs.getBoolean("extra_me_fragment_apply", true)) {
            applyRedDot.setVisibility(View.VISIBLE);
        }
        styleRefreshLayout(swipeRefreshLayout);
    }

    private void refreshData() {
        // Accounts whose id starts with "device_" get no title here. Others show the nickname, or
        // the id when the nickname is empty. A later successful loadUserSummary replaces this with
        // the summary's nickname.
        if (!SApplication.getInstance().getAccount().getId().startsWith("device_")) {
            if (!AppUtils.isEmptyString(SApplication.getInstance().getAccount().getNickName())) {
                showTitle(SApplication.getInstance().getAccount().getNickName());
            } else {
                showTitle(SApplication.getInstance().getAccount().getId());
            }
        }

        // The new task reports back to this fragment. Each load below finishes asynchronously and
        // arrives in onResult under its own update code.
        dataLoader = new ChannelListTask(this);
        dataLoader.setSilent(true);
        dataLoader.loadChannels();
        dataLoader.loadApplyCount();
        dataLoader.loadDynamicCount();
        //劲抽奖
        loadGiftCount();

        loadUserSummary();
    }

    @Override
    protected void initListener() {
        rootView.findViewById(R.id.ll_gift).setOnClickListener(this);
        rootView.findViewById(R.id.my_pindao).setOnClickListener(this);
        rootView.findViewById(R.id.ll_activity).setOnClickListener(this);
        rootView.findViewById(R.id.ll_dynamic).setOnClickListener(this);
        rootView.findViewById(R.id.my_tucao).setOnClickListener(this);
        rootView.findViewById(R.id.my_setting).setOnClickListener(this);
        rootView.findViewById(R.id.my_apply).setOnClickListener(this);
        rootView.findViewById(R.id.rl_info_main).setOnClickListener(this);
        rootView.findViewById(R.id.rl_my_wallet).setOnClickListener(this);
        rootView.findViewById(R.id.invite_open_channel).setOnClickListener(this);
        inviteMerchantLayout.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);

        // The actions are matched one by one in actionReceiver.onReceive.
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_MYINFO_CHANGE");
        filter.addAction("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_COUNT_CHNAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_GIFT_COUNT_CHNAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
        //动态、生活圈更新
        filter.addAction("action_dynamic_or_lifecircle");
        filter.addAction("action_delete_dynamic");
        filter.addAction("action_update_channel_num");
        // On API 33 and above the receiver is registered as not exported. Below that, only senders
        // holding this package's INTERNAL_BROADCAST permission can deliver to it. Either way it is
        // registered on the host activity, and onDestroy unregisters it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(actionReceiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }

        // Pull-to-refresh reruns the whole refreshData. The spinner is stopped only in
        // loadUserSummary's two callbacks.
        swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    /**
     * Dispatches each received action to the matching reload. Some actions refresh a single count,
     * others the title or the avatar.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
                String accountId = intent.getStringExtra("userId");
                // Reacts only when the user leaving the channel is the current account. In that
                // case the channel list reloads through loadChannelsByMode, together with the
                // apply and dynamic counts.
                if (SApplication.getInstance().getAccountId().equals(accountId)) {
                    dataLoader.loadChannelsByMode();
                    dataLoader.loadApplyCount();
                    dataLoader.loadDynamicCount();
                }
            } else if ("com.privivia.channel.constant.ACTION_MYINFO_CHANGE".equals(action)) {
                loadUserSummary();
            } else if (!"com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL".equals(action)) {
                if ("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE".equals(action)) {
                    // An activity-count change is answered with loadApplyCount. Its result reaches
                    // onResult like the other task loads.
                    dataLoader.loadApplyCount();
                } else if ("com.privivia.channel.constant.ACTION_DYNAMIC_COUNT_CHNAGE".equals(action)) {
                    dataLoader.loadDynamicCount();
                } else if ("com.privivia.channel.constant.ACTION_GIFT_COUNT_CHNAGE".equals(action)) {
                    loadGiftCount();
                } else if ("com.privivia.channel.constant.ACTION_MODIFY_MYINFO".equals(action)) {//修改个人信息，更新标题、头像
                    // Type 1 shows the "data" extra as the title. Types 5 to 7 reload the avatar
                    // from the account's stored icon, not from the intent. Any other type, or a
                    // missing one (-1), is ignored.
                    switch (intent.getIntExtra("type", -1)) {
                        case 1:
                            showTitle(intent.getStringExtra("data"));
                            break;
                        case 5:
                        case 6:
                        case 7:
                            String userIcon = SApplication.getInstance().getAccount().getUserIcon();
                            loadAvatar(userIcon);
                            break;
                        default:
                            break;
                    }
                } else if ("action_dynamic_or_lifecircle".equals(action)) {
                    DynamicCircleBean bean = (DynamicCircleBean) intent.getSerializableExtra("extra_bean");
                    // Only a bean in state 0 triggers a dynamic count reload. A broadcast without
                    // "extra_bean" is ignored.
                    if (bean != null && bean.getState() == 0) {
                        dataLoader.loadDynamicCount();
                    }
                } else if ("action_delete_dynamic".equals(action)) {
                    dataLoader.loadDynamicCount();
                } else if ("action_update_channel_num".equals(action)) {
                    // Only type 0 updates the label, and 0 is also the default when the extra is
                    // missing. For example, with no type extra and num 12, the label shows "12". A
                    // missing num shows "0".
                    int type = intent.getIntExtra("type", 0);
                    int updateNum = intent.getIntExtra("num", 0);
                    if (type == 0) {//显示关注频道数量
                        channelCountText.setText("" + updateNum);
                    }

                }

            }
        }
    };

    /**
     * 抽奖数量刷新
     */
    private void loadGiftCount() {
        // The response is parsed as a JSON string. optString gives an empty string when
        // "ticketCnt" is absent, parse errors are only logged, and on failure the label keeps its
        // old value.
        PindaoApi.queryUserTicketCount(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                try {
                    JSONObject json = new JSONObject((String) data);
                    giftCountText.setText(json.optString("ticketCnt"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object data) {
            }
        });
    }

    /**
     * Returns null for every paramType.
     */
    @Override
    public Object getParam(int paramType) {
        return null;
    }

    @Override
    public void onResult(Object data, int updateCode) {
        // Code 2 carries a list, and the label shows its size, so a list of 3 channels shows "3".
        // Codes -3, -4 and -5 show the value's text in the activity, dynamic and gift labels.
        // Other codes are ignored.
        switch (updateCode) {
            case 2:
                ArrayList channelBeanArrayList = (ArrayList) data;
                channelCountText.setText("" + channelBeanArrayList.size());
                break;
            case -3:
                activityCountText.setText("" + data.toString());
                break;
            case -4:
                dynamicCountText.setText("" + data.toString());
                break;
            case -5:
                giftCountText.setText("" + data.toString());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_gift:
                openLottery();
                break;
            case R.id.rl_info_main:
                openPersonDetail();
                break;
            case R.id.my_pindao:
                openChannelList();
                break;
            case R.id.ll_activity:
                openActivities();
                break;
            case R.id.ll_dynamic:
                openMyDynamic();
                break;
            case R.id.rl_my_wallet:
                openWallet();
                break;
            case R.id.my_apply:
                openApplyChannel();
                // Hides the dot and stores false, so initViews keeps it hidden on later visits.
                applyRedDot.setVisibility(View.GONE);
                SApplication.putBoolean("extra_me_fragment_apply", false);
                break;
            case R.id.my_tucao:
                openFeedback();
                break;
            case R.id.iv_twocode:
                openTwoCode();
                break;
            case R.id.my_setting:
                openSetting();
                break;
            case R.id.invite_merchant_services:
                openMerchantServices();
                break;
            case R.id.invite_open_channel:
                // Opens the channel-invite page with type 1 and a fixed query flag marking the app
                // as the caller.
                Intent intent = new Intent(getActivity(), DredgeChannelWebViewActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("url", "https://api.service.example/pd/pindao/page/merchant/invite_apply.html?isApp=1");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every launch from this fragment, including all the open methods, goes through this override
     * and gets the same custom transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    private void openMyDynamic() {
        Intent intent = new Intent(getActivity(), MyDynamicActivity.class);
        intent.putExtra("list_type", 1);
        startActivity(intent);
    }

    private void openPersonDetail() {
        Intent intent = new Intent(getActivity(), MyPersonDetailActivity.class);
        startActivity(intent);
    }

    private void openFeedback() {
        Intent intent = new Intent(getActivity(), MyFeedbackActivity.class);
        startActivity(intent);
    }

    private void openChannelList() {
        Intent intent = new Intent(getActivity(), ChannelListActivity.class);
        startActivity(intent);
    }

    private void openWallet() {
        Intent intent = new Intent(getActivity(), MyWalletActivity.class);
        startActivity(intent);
    }

    private void openTwoCode() {
        Intent intent = new Intent(getActivity(), TwoCodeActivity.class);
        startActivity(intent);
    }

    private void openApplyChannel() {
        try {
            Intent intent = new Intent(getActivity(), ChannelApplyServicesWebView.class);
            // The query carries the access token, the account id, the province, city and area
            // names encoded as UTF-8, and the raw channel coordinates. Any exception while
            // building it is logged, and no screen opens.
            intent.putExtra("url", "https://api.service.example/pd/pindao/page/merchant/apply.html?CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken() + "&linkmanAccountId=" + SApplication.getInstance().getAccount().getId() + "&provinceName=" + URLEncoder.encode(SApplication.getInstance().getProvince(), "utf-8") + "&cityName=" + URLEncoder.encode(SApplication.getInstance().getCity(), "utf-8") + "&areaName=" + URLEncoder.encode(SApplication.getInstance().getArea(), "utf-8") + "&localtionLon=" + SApplication.getInstance().getChannelLongitude() + "&localtionLat=" + SApplication.getInstance().getChannelLatitude());
            intent.putExtra("is_apply", true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMerchantServices() {
        try {
            Intent intent = new Intent(getActivity(), ChannelMerchantServicesWebView.class);
            // Builds the same query parameters as openApplyChannel. Here an exception is swallowed
            // without logging, and no screen opens.
            intent.putExtra("url", "https://api.service.example/pd/pindao/page/merchant_services/channelApplyHome.html?CHANNEL_TOKEN="
                    + SApplication.getInstance().getAccount()
                    .getAccessToken() + "&linkmanAccountId="
                    + SApplication.getInstance().getAccount().getId() + "&provinceName="
                    + URLEncoder.encode(SApplication.getInstance()
                    .getProvince(), "utf-8")
                    + "&cityName="
                    + URLEncoder.encode(SApplication.getInstance().getCity(),
                    "utf-8")
                    + "&areaName="
                    + URLEncoder.encode(SApplication.getInstance().getArea(),
                    "utf-8") + "&localtionLon="
                    + SApplication.getInstance().getChannelLongitude()
                    + "&localtionLat="
                    + SApplication.getInstance().getChannelLatitude());
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void openLottery() {
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        // Only the token is encoded, using the one-argument URLEncoder.encode with the platform's
        // default charset.
        intent.putExtra("url", "https://api.service.example/pd/pindao/page/lottery/lottery.html?CHANNEL_TOKEN=" + URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken()));
        intent.putExtra("name", getString(R.string.title_my_gif));
        startActivity(intent);
    }

    private void openActivities() {
        Intent intent = new Intent(getActivity(), MyActivitiesActivity.class);
        intent.putExtra("list_type", 1);
        startActivity(intent);
    }

    private void openSetting() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the current task, which is null until refreshData has run once.
     */
    @Override
    protected ChannelPresenter getController() {
        return dataLoader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the same activity the receiver was registered on, then clears the
        // static fields set by newInstance.
        getActivity().unregisterReceiver(actionReceiver);
        mainActivity = null;
        context = null;
    }

    /**
     * Needs userSummary to be set, which is why it is called only from loadUserSummary's success
     * callback.
     */
    private void updateUserInfo() {
        showTitle(userSummary.getNickName());
        loadAvatar(userSummary.getIcon());
    }

    private void showTitle(String title) {
        // getActivity is null once the fragment is detached, and then the title is skipped.
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity != null) {
            activity.setTitleText2(title);
        }
    }

    private void loadUserSummary() {
        PindaoApi.getUserSummary(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                // The refresh spinner is stopped on both success and failure. On success the QR
                // code URL is saved, the icon is stored both on the in-memory account and in the
                // local database, and then the title and avatar are updated.
                swipeRefreshLayout.setRefreshing(false);
                userSummary = (UserSummaryInfoBean) data;
                SApplication.getInstance().saveTwoCode(userSummary.getQrCodeUrl());
                SApplication.getInstance().getAccount().setUserIcon(userSummary.getIcon());
                ChannelDatabase2.getInstance().updateUserIcon(userSummary.getIcon());
                updateUserInfo();
            }

            @Override
            public void onFailure(Object data) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadAvatar(String url) {
        // Loads the image into the avatar view at a target size of 140 by 140.
        ImageLoader.loadImage(getActivity(), url, avatarView, 140, 140);
    }
}
