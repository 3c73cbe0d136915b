/*
 * Shows a channel's activity list, paged from PindaoApi, with an optional sign-in header above it,
 * and reacts to broadcasts, taps, presenter results and returning screens. initData builds the
 * adapter, the header and the ActivityPresenter2, then initListener registers the broadcast
 * receiver and the pull-down and pull-up callbacks. reloadList resets paging and requests both the
 * sign-in summary and the first page; each reply separately calls updateEmptyState, which chooses
 * between the empty view, the bare list and the filled sign-in header. Results come back through
 * onResult as integer action codes, and values are supplied through getParam. selectedActivite
 * holds the item that the latest action refers to, and onActivityResult applies what the sign-in
 * scanner (request 2) and the detail screen (request 3) return.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ActivityPresenter2;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ActiviteListAdapter;
import com.privivia.channel.adapter.AnimatedBaseAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ActiviteBean_New;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.SignInBean;
import com.privivia.channel.bean.SignInSuccessBean;
import com.privivia.channel.bean.SignTicketInfoBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.channel.ActivityDetailActivity;
import com.privivia.channel.ui.channel.ChannelCreateActivities;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.SignInGiftActivity;
import com.privivia.channel.ui.dialog.SignDialog;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.ActivityStackHelper;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.share.DynamicPopup;
import com.privivia.channel.utils.share.ListPopup;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.SignInView;
import com.privivia.channel.view.WidgetListView;
import com.privivia.channel.view.html.HtmlImageGetter;
import com.code.scan.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment") public class ActiviteFragment_New extends BaseHomeFragment implements View.OnClickListener {

    private WidgetListView listView;
    private ActiviteListAdapter adapter;
    private View emptyView, progressBar;
    private ImageView sendButton;
    private ActivityPresenter2 presenter;
    public static int defaultListType = 0;
    /**
     * ActiviteBean delivered by result codes -7 and 105; onResume and the top toggle read it.
     */
    private ActiviteBean selectedBean;
    /**
     * Item the latest action targets; set by result codes 101, 106, 112, 139, 140, 141 and 176, by
     * confirmDelete and by openActiviteDetail, and read by getParam(-6) and by request 3 in
     * onActivityResult.
     */
    private ActiviteListBean selectedActivite;
    /**
     * Time a pull-down refresh started; result code -9 uses it to keep the spinner up for at least
     * one second, then resets it to 0 so the delay is applied only once.
     */
    private long refreshStartTime = 0;
    private WaveSwipeRefreshLayout refreshLayout;
    /**
     * Stays 0 until result code 168 delivers the role; roles 1, 2 and 3 get the send button and
     * the delete entry in the item menu.
     */
    private int userRole = 0;
    /**
     * Next page to request, starting at 1; it only advances after a successful page, and
     * reloadList resets it.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    /**
     * All pages loaded so far, in order; after each page the whole list is handed to the adapter
     * again.
     */
    private List<ActiviteListBean> activiteList = new ArrayList<>();
    private View signHeaderView;
    /**
     * With 0, initData builds the sign-in header and initListener wires its taps; the value is
     * also the list type passed to getActivityList.
     */
    private int listType = 0;
    private TextView signDayText;
    private TextView signStopTimeText;
    private View signTitleView;
    private SignInView signInView;
    private ImageView signImage;
    /**
     * Starts as an empty bean so updateEmptyState can call getSignId before the summary has
     * arrived; a successful summary replaces it.
     */
    private SignInBean signInInfo = new SignInBean();
    /**
     * Three groups of actions reload the list: refresh or success, sign-in or claw settings, and
     * the game action. The settings actions also refresh section 3 of the host
     * ChannelDetailActivity. The game action reloads only after a one-second delay through
     * handler3. Other registered actions arrive here but do nothing.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
                reloadList();
            }else if ("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS".equals(action))
            {
                reloadList();
            }
            else if ("action_Sign_inSetting".equals(action) || "action_zhuawawa_inSetting".equals(action))
            {
                reloadList();
                ((ChannelDetailActivity)getActivity()).refreshSection(3);
            }
            else if ("action_activite_game".equals(action))
            {
                handler3.sendEmptyMessageDelayed(1,1000);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    reloadList();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts the list over: page 1, no accumulated items, and the sign-in summary fetched again
     * along with the first page.
     */
    private void reloadList() {
        pageNum = 1;
        activiteList.clear();
        // Clearing the last-page flag is required, because loadActivities refuses to request once
        // the last response was marked as the last page, so a reload after reaching the end would
        // otherwise fetch nothing.
        if(lastActiviteBeanNew!=null){
            lastActiviteBeanNew.setLastPage(false);
        }
         loadSignInInfo();
        loadActivities();
    }

    /**
     * Keeps the given context; when the fragment is built through the no-argument constructor,
     * initData falls back to the host activity.
     */
    public static ActiviteFragment_New newInstance(Context context) {
        return new ActiviteFragment_New(context);
    }

    private Context context;
    private ActiviteBean_New lastActiviteBeanNew;

    public ActiviteFragment_New(Context context) {
        this.context = context;
    }

    public ActiviteFragment_New() {
    }

    @Override protected ChannelPresenter getController() {
        return presenter;
    }

    @Override protected int getLayoutId() {
        return R.layout.activities_fragment;
    }

    /**
     * Fills channelId from the host intent's "channel_id" extra only when it is still empty.
     */
    @Override protected void onBeforeInit() {
        if (AppUtils.isEmptyString(channelId)) {
            channelId = getActivity().getIntent().getStringExtra("channel_id");
        }
    }

    /**
     * Creates the presenter before the header so that queryRole can be called; the first sign-in
     * summary and the first page are requested here, and initListener later handles every later
     * load.
     */
    @Override protected void initData() {

        prepareLoading(true);
        listView = (WidgetListView) findView(R.id.EL_ActivitiesList);
        listView.setShowTime(false);
        progressBar = findView(R.id.ll_progressbar);
        emptyView = findView(R.id.tv_no);
        sendButton = (ImageView) findView(R.id.chat_send_activity);
        if (context == null) context = getActivity();
        adapter = new ActiviteListAdapter(context);
        // The "isTourist" flag from the saved bundle decides whether the adapter shows its "more"
        // control; it defaults to false.
        adapter.setShowMore(savedBundle.getBoolean("isTourist", false));
        adapter.setActionListener(this);
        listView.setAdapter(adapter);
        presenter = new ActivityPresenter2(this);
        // The header views exist only for list type 0; otherwise they stay null, which is why
        // updateEmptyState checks signTitleView before touching the header.
        if (listType == 0) {
            //签到头部视图
            signHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.view_signup, null);

            signTitleView = signHeaderView.findViewById(R.id.sign_in_title);

            signImage = (ImageView)signHeaderView.findViewById(R.id.iv_sign);
            signInView = (SignInView) signHeaderView.findViewById(R.id.sign_in_view);
            signDayText = (TextView) signHeaderView.findViewById(R.id.sign_in_day);
            signStopTimeText = (TextView) signHeaderView.findViewById(R.id.sign_in_stop_time);
            listView.addHeaderView(signHeaderView);

            //请求用户角色
            presenter.queryRole();
            loadSignInInfo();
        }
        refreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
        styleRefreshLayout(refreshLayout);

        loadActivities();
    }

    /**
     * 加载签到
     */
    private void loadSignInInfo() {
        // A success replaces signInInfo, while a failure keeps the previous summary; both outcomes
        // re-run updateEmptyState, and that call is what fills the header.
        PindaoApi.getUserCurrSignInSummary(channelId, new HttpCallbacks.ResponseListener() {
            @Override public void onSuccess(Object results) {
                signInInfo = (SignInBean) results;
                updateEmptyState();
            }

            @Override public void onFailure(Object results) {
                updateEmptyState();
            }
        });
    }

    /**
     * 显示签到数据
     */
    private void showSignIn(SignInBean bean) {
        // Fills the sign-in header from a summary: the button state, one label per allowed
        // sign-in, the prize marks, the end time and the current count.
        List<String> text = new ArrayList<>();
        List<Integer> satisfieds = new ArrayList<>();
        updateSignButton(bean);
        // One label per allowed sign-in, numbered from 1; for example maxTimes 3 gives "1次", "2次"
        // and "3次".
        for (int i = 0; i < bean.getMaxTimes(); i++) {
            text.add((i + 1) + "次");
        }

        // Each record's prizeSignNum marks a position that carries a prize on the sign-in track.
        for (SignInBean.UserSignRecListBean userSignRecListBean : bean.getUserSignRecList()) {
            satisfieds.add(userSignRecListBean.getPrizeSignNum());
        }
        if (!AppUtils.isEmptyString(bean.getEndDateTime())) {
            String endTime = AppUtils.formatDate(AppUtils.parseDateTime(bean.getEndDateTime()));
            signStopTimeText.setText(getString(R.string.type_signin_end_time, endTime));
        } else {
            signStopTimeText.setVisibility(View.GONE);
        }

        signInView.setSignInData(text);
        signInView.setSignInSign(satisfieds);
        signInView.setCurrentSignCount(bean.getUserCurrSignCnt());
        signTitleView.setVisibility(View.VISIBLE);
        showSignDays(bean.getUserCurrSignCnt());
    }

    /**
     * 更新是否签到标志
     * @param bean
     */
    private void updateSignButton(SignInBean bean) {
        // A value of 0 means not yet signed today, so the button stays tappable; any other value
        // disables it and shows the done image.
        if (bean.getSignedInToday() == 0)//今天是否已经签到
        {
            signImage.setEnabled(true);
            signImage.setImageResource(R.drawable.sign_selector);
        }
        else
        {
            signImage.setEnabled(false);
            signImage.setImageResource(R.drawable.sign_in_ok);
        }
    }

    /**
     * 显示签到天数
     */
    private void showSignDays(int number) {
        // The count is inserted as text into an HTML string resource and rendered with
        // HtmlImageGetter, so any image tags in the resource are loaded too.
        String text = getResources().getString(R.string.integral_sign_day, number + "");
        signDayText.setText(Html.fromHtml(text, new HtmlImageGetter(), null));
    }

    @Override protected void initListener() {
        // Every action added here is delivered to actionReceiver; onDestroy unregisters the same
        // receiver from the host activity.
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
        filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
        filter.addAction("com.privivia.channel.constant.ACTION_VOTE_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_TOP");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_UPLOADING");
        filter.addAction("action_Sign_inSetting");
        filter.addAction("action_zhuawawa_inSetting");
        filter.addAction("action_activite_game");
        getActivity().registerReceiver(actionReceiver, filter);
        sendButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Recording the start time lets result code -9 hold the spinner for at least a
                // second.
                refreshStartTime = System.currentTimeMillis();
                listView.setFootVisiable(View.GONE);
                reloadList();
            }
        });
        listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
            @Override
            public void onPullUp() {
                // Pull-up shows the loading footer and asks for the next page; loadActivities
                // hides the footer again, whether or not a request is sent.
                listView.setFootText(SApplication.getInstance().getString(R.string.tv_loading), false);
                listView.setFootVisiable(View.VISIBLE);
                loadActivities();
            }
        });

        if (listType == 0) {
            signImage.setOnClickListener(this);
            if (signInView != null) {
                // Tapping a node looks for the first record whose prizeSignNum equals the tapped
                // position. A record already signed (isSigned 1) opens its ticket by userTicketId,
                // and any other opens the prize by signPrizeId. When no record matches, nothing
                // happens.
                signInView.setSignOnClickListener(new SignInView.SignClickListener() {
                    @Override public void onClick(int position) {
                        if (signInInfo != null) {
                            for (SignInBean.UserSignRecListBean userSignRecListBean : signInInfo.getUserSignRecList()) {
                                if (userSignRecListBean.getPrizeSignNum() == position)
                                {
                                    if (userSignRecListBean.getIsSigned() == 1) {
                                        signIn(userSignRecListBean.getUserTicketId(), 1);
                                    } else {
                                        signIn(userSignRecListBean.getSignPrizeId() + "", 0);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载活动
     */
    private void loadActivities() {
        // Requests a page only before the first response or while the last response was not the
        // last page. On success it appends the page, shows the whole list, re-checks the empty
        // state and advances pageNum. For example, with pageSize 10, after two pages pageNum is 3
        // and the list holds up to 20 items. A failure only stops the spinners, so the next pull
        // retries the same page.
        if(lastActiviteBeanNew == null || !lastActiviteBeanNew.isLastPage()){
            PindaoApi.getActivityList(listType, channelId, pageNum, pageSize, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object results) {
                    lastActiviteBeanNew = (ActiviteBean_New) results;
                    activiteList.addAll(lastActiviteBeanNew.getActiviteList());
                    progressBar.setVisibility(View.GONE);
                    setMetaballVisible(View.GONE);
                    adapter.setActivities(activiteList);
                    updateEmptyState();
                    pageNum++;
                    finishLoading();
                }

                @Override
                public void onFailure(Object results) {
                    finishLoading();
                }
            });
        }else {
            // Past the last page no request is made; the footer is simply hidden.
            listView.setFootVisiable(View.GONE);
        }
    }

    /**
     * Ends both loading indicators: the pull-down spinner if it is running, and the pull-up
     * footer.
     */
    private void finishLoading() {

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        listView.setFootVisiable(View.GONE);
    }

    /**
     * There are three cases. With no items and signId 0, the empty view shows and the header title
     * is hidden. With items and signId 0, only the list shows. With any other signId, the header
     * is shown and filled through showSignIn, whether or not there are items. The null check on
     * signTitleView keeps showSignIn from running when no header was built.
     */
    private void updateEmptyState() {
        if (activiteList.size() == 0 && signInInfo.getSignId() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (signTitleView != null) {
                signTitleView.setVisibility(View.GONE);
            }
        } else if (activiteList.size() > 0 && signInInfo.getSignId() == 0) {
            emptyView.setVisibility(View.GONE);
            if (signTitleView != null) {
                signTitleView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (signTitleView != null) {
                signTitleView.setVisibility(View.VISIBLE);
                showSignIn(signInInfo);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (adapter != null && selectedBean != null) {
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initListener.
        getActivity().unregisterReceiver(actionReceiver);
    }

    @Override protected AnimatedBaseAdapter getHeaderAdapter() {
        return adapter;
    }

    @Override public void onClick(View v) {
        // A repeated tap arriving too quickly is dropped before any branch runs.
        if (AppUtils.isRapidClick()) return;

        switch (v.getId()) {
            case R.id.chat_send_activity:
                // Only roles 1, 2 and 3 get the send popup: its image choice opens the create
                // screen and its video choice opens the add-vote page.
                if (userRole == 1 || userRole == 2 || userRole == 3) {
                    DynamicPopup.getInstance().show(getContext(), refreshLayout, 2, new DynamicPopup.SendChoiceListener() {
                        @Override public void onImageChosen() {
                            openCreateActivite();
                        }

                        @Override public void onVideoChosen() {
                            openAddVote();
                        }
                    });
                }
                break;
            case R.id.iv_sign:
                // Signing in needs channel details with both coordinates, and the user must be
                // within the host's validDistance of that point; otherwise a toast asks the user
                // to join on site.
                ChannelDetailBean channelDetailBean = ((ChannelDetailActivity) getActivity()).getChannelDetail();
                if (channelDetailBean != null && !AppUtils.isEmptyString(channelDetailBean.getLocaltionLat()) && !AppUtils.isEmptyString(channelDetailBean.getLocationLon())
                        && AppUtils.isNearby(Double.parseDouble(channelDetailBean.getLocaltionLat()), Double.parseDouble(channelDetailBean.getLocationLon()),
                        ((ChannelDetailActivity) getActivity()).validDistance)) {
                    if (signInInfo != null) {
                        // Once the count has reached the maximum, no scan is opened; for example,
                        // with maxTimes 5 and a current count of 5 only the done toast appears.
                        if (signInInfo.getUserCurrSignCnt() >= signInInfo.getMaxTimes()) {//达标即可

                            SApplication.showToastText(getString(R.string.type_mission_accomplished));
                            return;
                        }
                    }
                    openSignCapture();
                } else {
                    SApplication.showToast(R.string.toast_join_site_sign);
                }

                break;
            case R.id.re_game:
                Toast.makeText(getActivity(), "aaa", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns are handled; request 2 comes from openSignCapture and request 3
        // from openActiviteDetail.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // The scanner returns a SignInSuccessBean under the "is_sign" key.
                    SignInSuccessBean bean = (SignInSuccessBean) data.getSerializableExtra("is_sign");
                    if (bean.getIsWinPrize() == 1)//中奖
                    {
                        // Every record with the won signPrizeId is marked as signed and given the
                        // new ticket id, so that a later tap on its node opens the ticket instead
                        // of the prize; the won ticket is then opened right away.
                        for (int i = 0; i < signInInfo.getUserSignRecList().size();i++)
                        {
                            String recPrizeId = signInInfo.getUserSignRecList().get(i).getSignPrizeId();

                            String resultPrizeId  = bean.getSignPrizeId();
                            if (signInInfo.getUserSignRecList().get(i).getSignPrizeId().equals(bean.getSignPrizeId()))
                            {
                                signInInfo.getUserSignRecList().get(i).setIsSigned(1);
                                signInInfo.getUserSignRecList().get(i).setUserTicketId(bean.getUserTicketId());
                            }
                        }

                        signIn(bean.getUserTicketId(), 1);
                    }

                    // The summary is updated locally instead of being fetched again; for example,
                    // a count of 2 becomes 3, the button is disabled and the day text and track
                    // are redrawn.
                    signInInfo.setUserCurrSignCnt(signInInfo.getUserCurrSignCnt() + 1);
                    signInInfo.setSignedInToday(1);//签到状态变化
                    updateSignButton(signInInfo);
                    showSignDays(signInInfo.getUserCurrSignCnt());
                    signInView.refreshSignState();
                    // A sign-in that won a prize opens the prize above; any other shows the sign dialog.
                    if (bean.getIsWinPrize() != 1) {
                        showSignDialog();
                    }
                    break;
                case 3:
                    // openActiviteDetail stored this bean in SApplication before launching the
                    // detail screen, so it carries any counts that changed there.
                    ActiviteBean news = SApplication.getInstance().getActivite();
                    if (news != null) {
                        boolean topped = data.getBooleanExtra("com.privivia.channel.constant.ACTION_ACTIVITY_TOP", false);
                        // A topped item makes the whole list reload; otherwise only the praise,
                        // comment and read counts are copied into the selected row and the adapter
                        // redraws that position.
                        if (topped) {
                            reloadList();
                        } else {
                            selectedActivite.setPraiseNum(news.getPraiseNum());
                            selectedActivite.setCommentNum(news.getCommentNum());
                            selectedActivite.setReadNum(news.getReadNum());
                            adapter.setActivity(selectedActivite.getPosition(), selectedActivite);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sends the channel id and role; coordinates are added only when the locally stored channel
     * has a latitude greater than 0.
     */
    private void openCreateActivite() {
        Intent intent = new Intent(getContext(), ChannelCreateActivities.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("role", userRole);
        ChannelBean bean = ChannelDatabase.getInstance().queryChannel(channelId);
        if (bean != null && bean.getLocaltionLat() > 0) {
            intent.putExtra("latitude", bean.getLocaltionLat());
            intent.putExtra("longitude", bean.getLocationLon());
        }
        startActivity(intent);
    }

    /**
     * Opens the add-vote web page in WebviewActivity, with the channel id and the URL-encoded
     * access token in the query.
     */
    private void openAddVote() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("url",
                "https://h5.channel-app.example/addvote?channelId=" + channelId + "&channel_token="
                        + URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken()));
        intent.putExtra("name", getString(R.string.title_addvote_activity));
        intent.putExtra("isVote", true);
        startActivity(intent);
    }

    /**
     * With type 1, the id is a ticket id and the ticket info is fetched; with any other type, the
     * id is a prize id and the prize info is fetched. Both paths hide the loading indicator on
     * either outcome, then open the gift screen or show a failure toast.
     */
    private void signIn(String signId, int type) {
        if (type == 1) //已中奖
        {
            showLoading();
            PindaoApi.getUserSignInTicketInfo(signId, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object res) {
                    hideLoading();
                    SignTicketInfoBean bean = (SignTicketInfoBean) res;
                    openSignGift(bean);
                }

                @Override
                public void onFailure(Object res) {
                    hideLoading();
                    SApplication.showToastText("加载失败");
                }
            });
        } else {
            showLoading();
            PindaoApi.getSignInPrizeInfo(signId, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object res) {
                    hideLoading();
                    SignTicketInfoBean bean = (SignTicketInfoBean) res;
                    openSignGift(bean);
                }

                @Override
                public void onFailure(Object res) {
                    hideLoading();
                    SApplication.showToastText("加载失败");
                }
            });
        }

    }

    /**
     * The sign dialog: the times signed, the sign-in's name and end, and the next prize's picture.
     */
    private void showSignDialog() {
        // Built from the local signInInfo, so it reflects the count that onActivityResult has just
        // incremented.
        SignDialog signDialog = new SignDialog(getActivity());
        // A sign day of 0 is shown as 1.
        int day = signInInfo.getUserCurrSignCnt();
        signDialog.setSignDay(day == 0 ? 1 : day);
        String endTime = AppUtils.isEmptyString(signInInfo.getEndDateTime()) ? ""
                : getString(R.string.type_signin_end_time, AppUtils.formatDate(AppUtils.parseDateTime(signInInfo.getEndDateTime())));
        signDialog.setTitleAndTip(signInInfo.getSignName(), endTime);
        String picture = null;
        // The picture comes from the first record whose prizeSignNum is greater than the current
        // count; for example, with a count of 3 and records at 2, 5 and 7, the picture for 5 is
        // used. With no such record, the picture is null.
        for (SignInBean.UserSignRecListBean rec : signInInfo.getUserSignRecList()) {
            if (picture == null && rec.getPrizeSignNum() > day) {
                picture = rec.getPrizeImg();
            }
        }
        signDialog.setPicture(picture);
        signDialog.show();
    }

    /**
     * Started from the host activity and not for a result, so its outcome never reaches
     * onActivityResult.
     */
    private void openSignGift(SignTicketInfoBean bean) {
        Intent intent = new Intent(getContext(), SignInGiftActivity.class);
        intent.putExtra("extra_bean", bean);
        getActivity().startActivity(intent);
    }


    /**
     * Code -2 gives the channel id, -6 the selected item, -10 the role and -11 the saved
     * "list_type" (default 0); any other code gives null.
     */
    @Override public Object getParam(int action) {
        Object object = null;
        switch (action) {
            case -2:
                object = channelId;
                break;
            case -6:
                object = selectedActivite;
                break;
            case -10:
                object = userRole;
                break;
            case -11:

                object = savedBundle.getInt("list_type", 0);
                break;
        }
        return object;
    }

    @Override
    public void onResult(Object result, int action) {
        switch (action) {
            // Hides the loading indicators and re-checks the empty state; code -9 also ends here.
            case -1:
                progressBar.setVisibility(View.GONE);
                setMetaballVisible(View.GONE);
                List<ActiviteListBean> list = (List<ActiviteListBean>) result;
                updateEmptyState();
                break;
            case -7:
                // Stamps the click time, then asks the presenter to toggle the top flag from its
                // current value.
                selectedBean = (ActiviteBean) result;
                selectedBean.setClickDate(new Date());
                presenter.toggleTop(selectedBean.isTop());
                break;
            case -9:
                // The elapsed time is meaningful only when a pull-down set refreshStartTime. For
                // example, a reply after 300 ms makes a background thread sleep 700 ms, then post
                // back through handler to stop the spinner and run code -1. Without a pull-down
                // start, code -1 runs at once.
                final long time = System.currentTimeMillis() - refreshStartTime;
                if (refreshStartTime > 0) {
                    refreshStartTime = 0;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (time < 1000) {
                                try {
                                    Thread.sleep(1000 - time);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                    onResult(result, -1);
                                }
                            });
                        }
                    }).start();
                } else {
                    onResult(result, -1);
                }
                break;
            case -13:
                ActiviteListBean bean = (ActiviteListBean) result;
                loadGameStatus(bean);
                break;
            case -15:
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case -17:
                openVoteDetail((ActiviteListBean) result);
                break;
            // Codes 1 and 3 start and end the loading indicator.
            case 1:
                showLoading();
                break;
            case 3:
                hideLoading();
                break;
            case 101:
                // Replaces the adapter row at the item's own position with the updated item.
                hideLoading();
                selectedActivite = (ActiviteListBean) result;
                adapter.setActivity(selectedActivite.getPosition(), selectedActivite);
                break;
            case 102:
                if (refreshLayout != null) refreshLayout.setRefreshing(false);
                break;
            case 103:
                hideLoading();
                break;
            case 105:
                selectedBean = (ActiviteBean) result;
                hideLoading();
                adapter.notifyDataSetChanged();
                break;

            case 106:
                // Removes the row at the item's stored position; confirmDelete also routes here
                // for items whose state is not 0.
                selectedActivite = (ActiviteListBean) result;
                adapter.removeActivity(selectedActivite.getPosition());
                hideLoading();
                break;
            case 107:
                // Clears every loading indicator, including the pull-up footer, and re-checks the
                // empty state.
                hideLoading();
                progressBar.setVisibility(View.GONE);
                setMetaballVisible(View.GONE);
                listView.setFootVisiable(View.GONE);
                updateEmptyState();

                break;
            case 112:
                // The result array carries the item first and is passed whole to the circle popup,
                // together with the role and the host's tourist flag.
                Object[] objs = (Object[]) result;
                selectedActivite = (ActiviteListBean) objs[0];
                int type = (Integer) getParam(-11);
                PopupManager pm = new PopupManager(getActivity());
                pm.showCirclePopup(refreshLayout, objs, this, userRole, getActivity().getIntent().getBooleanExtra("isTourist", false), selectedActivite.getActivityType(),
                        "点赞");

                break;
            case 119:
                // A non-empty list hides the loading and empty views and shows the refresh layout;
                // the footer is hidden in all cases.
                List<?> activities = (List<?>) result;
                if (activities != null && !activities.isEmpty()) {
                    progressBar.setVisibility(View.GONE);
                    setMetaballVisible(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                listView.setFootVisiable(View.GONE);

                break;
            case 121:
                // Marks the item with state 1 and redraws it at once; a background thread then
                // looks it up in ChannelDatabase. With no stored record, the presenter refreshes.
                // With a record whose message id the presenter does not already hold, its stored
                // thumbnails are uploaded.
                final ActiviteBean activite = (ActiviteBean) result;
                activite.setState(1);
                adapter.notifyDataSetChanged();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActiviteBean bean = ChannelDatabase.getInstance().queryActivity(activite.getMessageId());
                        if (bean == null) {
                            presenter.refresh();
                        } else {
                            if (!presenter.checkMsgIdExists(activite.getMessageId())) {
                                presenter.uploadThumbnails(ChannelDatabase.getInstance().queryDynamic(3, activite.getMessageId()), bean);
                            }
                        }
                    }
                }).start();
                break;
            case 139:
                selectedActivite = (ActiviteListBean) result;
                openActiviteDetail(selectedActivite);
                break;
            case 140:
                selectedActivite = (ActiviteListBean) result;
                presenter.togglePraise(selectedActivite.isPraise());
                break;
            case 141:
                selectedActivite = (ActiviteListBean) result;
                openActiviteDetail(selectedActivite);
                break;
            case 142:
                Object[] params = (Object[]) result;
                // The array holds the item, then the state, then the view.
                confirmDelete((View) params[2], (ActiviteListBean) params[0], (int) params[1]);
                break;
            case 168:
                // The role arrives as text and is parsed to an int; it then decides whether the
                // send button shows.
                userRole = Integer.parseInt(result.toString());
                updateSignEntry();
                break;
            case 176:
                selectedActivite = (ActiviteListBean) result;
                showActiviteMenu(selectedActivite);
                break;
        }
    }

    /**
     * Roles 1 to 3, and the item's creator, get delete and praise (menu type 1); everyone else
     * gets praise only (type 2). For type 1, popup position 1 asks to confirm deletion and
     * position 2 praises; for type 2, any position praises. Praise is sent only if the item is not
     * praised yet, otherwise a toast is shown. Deletion runs only on dialog button 1 for an item
     * in state 0.
     */
    private void showActiviteMenu(final ActiviteListBean activite) {
        final String[] titles;
        int type;
        if (userRole == 2 || userRole == 1 || userRole ==3) {
            titles = new String[] { "删除", "点赞" };
            type = 1;
        } else {
            if (SApplication.getInstance().getAccount().getId().equals(activite.getCreatorId())) {
                titles = new String[] { "删除", "点赞" };
                type = 1;
            } else {
                titles = new String[] { "点赞" };
                type = 2;
            }
        }
        ListPopup.getInstance().show(context, refreshLayout, titles, type, new ListPopup.TabClickListener() {

            @Override
            public void onClick(int pos, int type) {
                if (type == 1) {
                    if (pos == 1) {
                        AppUtils.showConfirmDialog(getActivity(), R.string.dialog_msg_delete_vote, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1 && activite.getState() == 0) {
                                    presenter.deleteActivity();
                                }
                            }
                        });
                    } else if (pos == 2) {
                        if (!activite.isPraise()) {
                            presenter.togglePraise(activite.isPraise());
                        } else {
                            SApplication.showToast(R.string.toast_praise);
                        }
                    }
                } else {
                    if (!activite.isPraise()) {
                        presenter.togglePraise(activite.isPraise());
                    } else {
                        SApplication.showToast(R.string.toast_praise);
                    }
                }
            }
        });
    }

    private void loadGameStatus(final ActiviteListBean activite) {
        // The reply is a JSON string; optInt gives 0 when gameStatus is missing, so such a game
        // counts as ended. A parse error is only logged, and a request failure does nothing.
        PindaoApi.queryGameStatus(activite.getGameId(), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object results) {
                try {
                    JSONObject json = new JSONObject((String) results);
                    int status = json.optInt("gameStatus"); //1 开始，其他为结束
                    handleGameStatus(status, activite);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object results) {

            }
        });
    }

    /**
     * A started game that is not on site (isSite 0) opens directly. An on-site game opens only
     * when the channel has both coordinates and the user is within validDistance, and shows a
     * toast when farther away; without coordinates nothing happens. Any other status offers a
     * dialog whose listener opens the game's award list with the encoded access token.
     */
    private void handleGameStatus(int status, final ActiviteListBean activite) {
        if (status == 1) {//开始
            if (activite.getIsSite() == 0)//非现场游戏
            {
                openGameWebView(activite);
            } else {
                ChannelDetailBean channelDetailBean = ((ChannelDetailActivity) getActivity()).getChannelDetail();
                if (channelDetailBean != null && (!AppUtils.isEmptyString(channelDetailBean.getLocaltionLat())) && (!AppUtils.isEmptyString(channelDetailBean.getLocationLon()))) {
                    if (AppUtils.isNearby(Double.parseDouble(channelDetailBean.getLocaltionLat()), Double.parseDouble(channelDetailBean.getLocationLon()),
                            ((ChannelDetailActivity) getActivity()).validDistance)) {
                        openGameWebView(activite);

                    } else {

                        SApplication.showToastText("请到现场参与游戏");
                    }
                }
            }
        } else {
            AppUtils.showDialogWithMessages(getActivity(), R.string.dialog_game_end, "前往查看", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String awardUrl =
                            "https://api.channel-app.example/pd/pindao/page/award_list/award_list.html?gameId=" + activite.getGameId() + "&CHANNEL_TOKEN=" + URLEncoder.encode(
                                    SApplication.getInstance().getAccount().getAccessToken());
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("url", awardUrl);
                    intent.putExtra("name", "全部中奖纪录");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Clears the ActivityStackHelper stack, then opens the scanner in sign-in mode with the
     * channel id and validDistance; its result arrives as request 2 in onActivityResult.
     */
    public void openSignCapture() {

        ActivityStackHelper.getInstance(getActivity()).clear();
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("is_sign", true);
        intent.putExtra("id", channelId);
        intent.putExtra("validDistance", ((ChannelDetailActivity) getActivity()).validDistance);
        startActivityForResult(intent, 2);


    }

    /**
     * Shows the send button for roles 1, 2 and 3 and hides it for every other role.
     */
    private void updateSignEntry() {
        if (userRole == 1 || userRole == 2 || userRole == 3) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the state, then chooses the message by activity type: 2 is a vote, 3 is a game, and
     * anything else uses the default. On button 1 the item and its view are kept; an item in state
     * 0 is deleted through the presenter, and any other state is only removed from the list
     * through code 106.
     */
    private void confirmDelete(final View view, final ActiviteListBean activite, int state) {
        this.state = state;
        int msgRes = R.string.dialog_msg_delete_activite;
        switch (activite.getActivityType()) {
            case 2:
                msgRes = R.string.dialog_msg_delete_vote;
                break;
            case 3:
                msgRes = R.string.dialog_msg_delete_game;
                break;
        }
        AppUtils.showConfirmDialog(getActivity(), msgRes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        selectedActivite = activite;
                        placeholderView = view;
                        if (selectedActivite.getState() == 0) {
                            presenter.deleteActivity();
                        } else {
                            onResult(selectedActivite, 106);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Passes the ids, role, host name, tourist flag and validDistance, and stores a converted
     * ActiviteBean in SApplication so that request 3 can read the counts back when the screen
     * returns.
     */
    private void openActiviteDetail(ActiviteListBean activite) {
        selectedActivite = activite;
        Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
        intent.putExtra("isTourist", getActivity().getIntent().getBooleanExtra("isTourist", false));
        intent.putExtra("activite_id", activite.getActivityId());
        intent.putExtra("channel_id", channelId);
        intent.putExtra("name", getActivity().getIntent().getStringExtra("name"));
        intent.putExtra("user_role", userRole);
        intent.putExtra("ACTIVITE_LIST_BEAN", selectedActivite);
        intent.putExtra("validDistance", ((ChannelDetailActivity) getActivity()).validDistance);
        SApplication.getInstance().setActivite(toActiviteBean(activite));
        startActivityForResult(intent, 3);
        getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    /**
     * Integer flags equal to 1 become true for advance and top, and the join count is stored as
     * the apply count.
     */
    private ActiviteBean toActiviteBean(ActiviteListBean activite) {
        ActiviteBean bean = new ActiviteBean();
        bean.setId(activite.getActivityId());
        bean.setTitle(activite.getActivityName());
        bean.setAdavance(activite.getApplyFlag() == 1);
        bean.setTop(activite.getTopFlag() == 1);
        bean.setPraiseNum(activite.getPraiseNum());
        bean.setCommentNum(activite.getCommentNum());
        bean.setReadNum(activite.getReadNum());
        bean.setApplyNum(activite.getJoinNum());
        bean.setCreatorId(activite.getCreatorId());
        bean.setCreateTime(activite.getCreateTime());

        bean.setPraise(activite.isPraise());
        bean.setUrl(activite.getUrl());
        bean.setChannelId(activite.getChannelID());
        bean.setState(activite.getState());

        return bean;
    }

    /**
     * Passes the item's URL and game id, plus the channel id and the host's name, to
     * GameWebViewActivity.
     */
    private void openGameWebView(ActiviteListBean activite) {
        Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
        intent.putExtra("type", "game");
        intent.putExtra("channel_id", channelId);
        intent.putExtra("url", (activite.getUrl()));
        intent.putExtra("ACTIVITE_game_id", activite.getGameId());
        intent.putExtra("name", getActivity().getIntent().getStringExtra("name"));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    /**
     * Appends the encoded access token to the item's URL with "&", as one more query parameter.
     */
    private void openVoteDetail(ActiviteListBean activite) {
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("url",
                activite.getUrl() + "&CHANNEL_TOKEN=" + URLEncoder.encode(SApplication.getInstance().getAccount().getAccessToken()));
        intent.putExtra("name", "投票详情");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }
}
