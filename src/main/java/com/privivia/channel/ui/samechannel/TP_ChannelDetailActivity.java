/*
 * Hosts one channel's detail screen: three pager pages (members, chat, dynamic) tied to a top tab
 * bar, opening on chat. Creation passes the channel id to the application, builds a
 * ChannelActionTask that loads the channel detail, wires the views, registers a broadcast
 * receiver, marks the chat read, joins the chat room and requests the user's role. The getParam
 * override answers integer-keyed queries from intent extras, the chat tab and the loaded distance.
 * The onResult override turns integer status codes into loading-dialog changes, detail updates,
 * exit cleanup or closing the screen. Destruction unregisters the receiver and, for tourist
 * visits, calls quitTourist on the presenter.
 */
package com.privivia.channel.ui.samechannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelActionTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.fragment.TP_ChatFragment;
import com.privivia.channel.fragment.TP_DynamicFragment;
import com.privivia.channel.fragment.TP_MemberFragment;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.channel.ChannelMoreSettingActivity;
import com.privivia.channel.ui.channel.ChannelSettingActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ViewpagerTopbarSetting;
import com.privivia.channel.utils.dialog.LoadingDialog;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.NineGridImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TP_ChannelDetailActivity extends SwipeBackFragmentActivity
        implements View.OnClickListener, ViewpagerTopbarSetting.OnTabSelectListener, HackyViewPagerView.PagerCallback, NineGridImageView.OnImageClickListener {

    /**
     * Replaced each time initPresenter runs, at creation and on every channel-status broadcast, so
     * getController and onDestroy see only the latest task.
     */
    private ChannelActionTask presenter;

    private FragmentManager fragmentManager;
    private SPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    /**
     * Page order is member, chat, dynamic, so indices 0, 1 and 2 match the tab text views passed
     * to ViewpagerTopbarSetting in the same order.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    private TP_MemberFragment memberFragment;
    private TP_ChatFragment chatFragment;
    private TP_DynamicFragment dynamicFragment;
    private RelativeLayout containerLayout;

    // 图片浏览控件
    private HackyViewPagerView imageViewPager;
    // 停用布局
    private View stopUseView;

    /**
     * Starts as an empty bean so the receiver, onClick and getChannelDetail have an object before
     * the detail arrives; status 166 replaces it only with non-null data.
     */
    private ChannelDetailBean channelDetail = new ChannelDetailBean();
    /**
     * Stays -1 until a role response is parsed; getRoleType exposes it as is.
     */
    private int roleType = -1;// 频道内角色类型

    public int defaultTab = 1;

    /**
     * Shown on status 1 and dismissed on statuses 3, 107 and 109 and by onAddChannelError.
     */
    private LoadingDialog loadingDialog3;


    /**
     * 频道有效距离
     */
    public double validValidDistancePlaceholder = 3;

    /**
     * Read from the "tp_same_channel" serializable extra in initViews; null when the extra is
     * absent.
     */
    private TP_ChannelBean channelBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.tp_activity_channel_detail);
        SApplication.getInstance().saveChannelNickName(getIntent().getStringExtra("channel_id"));
        // Loading starts here, and initViews runs right after, so the dialog and views it creates
        // exist before the next line of onCreate.
        initPresenter();
        initViews();
        // 注册广播
        registerActionReceiver();
        // 发送通知
        sendStartupBroadcasts();
    }

    /**
     * Builds a fresh task and starts the detail load; each later call discards the earlier task
     * reference.
     */
    private void initPresenter() {
        presenter = new ChannelActionTask(this);
        presenter.loadDetail();
    }

    private void initViews() {
        String name = getIntent().getStringExtra("name");
        // The cast succeeds only when the extra is a TP_ChannelBean or absent, in which case
        // channelBean is null.
        channelBean = (TP_ChannelBean) getIntent().getSerializableExtra("tp_same_channel");
        setTitleText(name);
        setRightViewBackground(R.drawable.tp_btn_more_selector);
        containerLayout = (RelativeLayout) findViewById(R.id.r_container);

        stopUseView = findViewById(R.id.channel_stop_use);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vPager);

        /** viewPageAdapter设置 **/
        viewPager.setOffscreenPageLimit(1);
        fragmentManager = getSupportFragmentManager();

        // The activity is passed as both arguments, as it is to dynamicFragment, whose extra 1 is
        // passed through unchanged.
        chatFragment = TP_ChatFragment.newInstance(this, this);
        memberFragment = TP_MemberFragment.newInstance(this);
        dynamicFragment = TP_DynamicFragment.newInstance(this, this, 1);

        fragments.add(memberFragment);
        fragments.add(chatFragment);
        fragments.add(dynamicFragment);

        pagerAdapter = new SPagerAdapter(fragmentManager, new String[] { "frag_member", "frag_dynamic", "frag_chathome" }, fragments);
        viewPager.setAdapter(pagerAdapter);
        // 绑定顶部tab与viewPager
        new ViewpagerTopbarSetting().setup(this, this, viewPager, R.color.color_fafafa, R.color.color_ccc, new TextView[] {
                (TextView) findViewById(R.id.tv_member_info), (TextView) findViewById(R.id.tv_chat_home),
                (TextView) findViewById(R.id.tv_dynamic_state) });
        // Index 1 is chatFragment in the fragments list, so the screen opens on the chat page.
        viewPager.setCurrentItem(1);

        loadingDialog3 = new LoadingDialog(this);
        loadingDialog3.setMessage(R.string.dialog_msg_wait);

        // The image viewer is shared by both onImageClick overloads and closed first by the back
        // key.
        imageViewPager = (HackyViewPagerView) findView(R.id.hacky_viewpager_view);
        imageViewPager.setPagerCallback(this);
    }

    /**
     * Runs once after the receiver is registered: an optional attention refresh, then read-sync,
     * room join and role request.
     */
    private void sendStartupBroadcasts() {
        // Both flags must hold: only a tourist visit to a channel not already followed sends the
        // attention refresh.
        if (getIntent().getBooleanExtra("isTourist", false)) {
            if (!getIntent().getBooleanExtra("is_attention_channel", false)) {
                // 关注频道刷新
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL"));
            }
        }
        // 同步未读状态
        ChannelDatabase.getInstance().markChatMessagesRead(getIntent().getStringExtra("channel_id"));
        // Sent through the application object with the channel id, after the database marks this
        // channel's chat messages read.
        Intent intent = new Intent("tb_message_isread");
        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        SApplication.getInstance().sendBroadcast(intent);
        // 加入房间为了接收XMPP消息 (as XC_ChannelDetailActivity does)
        ChatMessageSender.joinRoom(getIntent().getStringExtra("channel_id"));

        // 角色类型请求
        loadUserRole();
    }

    /**
     * 加载角色
     */
    private void loadUserRole() {
        // roleType stays -1 until a parsed response arrives, and optInt gives 0 when the key is missing.
        PindaoApi.getChannelUserRole(getIntent().getStringExtra("channel_id"), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject((String) responseInfo);
                    roleType = jsonObject.optInt("roleType");
                } catch (JSONException e) {
                    // A malformed body leaves roleType at its earlier value.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object responseInfo) {

            }
        });
    }


    /**
     * Returns -1 while no role response has been parsed.
     */
    public int getRoleType() {
        return roleType;
    }

    /**
     * Covers nine actions; registration in onCreate is paired with unregisterReceiver in
     * onDestroy.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_OTHER_LOGIN");
        filter.addAction("com.privivia.channel.constant.ACTION_FINISH");
        filter.addAction("com.privivia.channel.constant.ACTION_REFRESHTOKEN");
        filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
        filter.addAction("action_error_code_99007");
        filter.addAction("tp_refresh_my_same_channel");
        filter.addAction("action_modify_channel_attitude");
        registerReceiver(actionReceiver, filter);
    }

    public TP_ChannelBean getChannelBean() {
        return channelBean;
    }

    /**
     * 刷新ui 广播
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 被迫下线
            if ("com.privivia.channel.constant.ACTION_OTHER_LOGIN".equals(action) || "com.privivia.channel.constant.ACTION_REFRESHTOKEN".equals(action) || "com.privivia.channel.constant.ACTION_FINISH".equals(action)) {
                // Forced logout, token refresh and an explicit finish broadcast all simply close
                // this screen.
                finish();
            } else if ("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH".equals(action)) {
                // refreshTab reloads fragments only for index 0, so this hides the keyboard and
                // moves to page 1, the chat page.
                refreshTab(1, true);
            } else if ("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
                // The pager has three pages, and ViewPager clamps index 3 to the last one, the
                // dynamic page.
                refreshTab(3, true);
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME".equals(action)) {
                String channel_id = intent.getStringExtra("channel_id");
                // Matches against the loaded detail's channel id, not this screen's "channel_id"
                // extra.
                if (channelDetail.getChannelId().equals(channel_id)) {
                    String mChannelName = intent.getStringExtra("message");
                    setTitleText(mChannelName);
                }
            } else if ("action_modify_channel_attitude".equals(action)) {
                // The status arrives in the "message" extra as a string.
                String channelStatus = intent.getStringExtra("message");
                // 1、表示使用 2、表示停用
                if ("1".equals(channelStatus)) {
                    stopUseView.setVisibility(View.GONE);
                    initPresenter();
                } else {
                    // Any value other than "1", including a missing extra, shows the stopped
                    // overlay; both branches reload the detail through a new presenter.
                    stopUseView.setVisibility(View.VISIBLE);
                    initPresenter();
                }

            } else if ("baiduMap_get_address".equals(action)) {

            } else if ("action_error_code_99007".equals(action)) {
                // A missing type reads as 0 and gets the plain delete dialog; only 1 gets the
                // auto-delete one.
                int type = intent.getIntExtra("type", 0);
                showDeleteDialog(type);
            } else if ("tp_refresh_my_same_channel".equals(action)) {
                // A missing type reads as -1, so only an explicit 1 closes the screen.
                int type = intent.getIntExtra("type", -1);
                if (type == 1) {
                    finish();
                }
            }
        }
    };

    /**
     * Index 0 reloads the member list; refresh true then hides the keyboard and moves the pager to
     * index. With refresh false and index 1, nothing happens.
     */
    private void refreshTab(int index, boolean refresh) {
        switch (index) {
            case 0:
                memberFragment.refreshMembers();
                break;
        }
        if (refresh) {
            SystemUtils.hideKeyboard(this, containerLayout);
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public Object getParam(int constant) {
        // -1 gives this screen's channel id, 131 and 138 are answered by the chat tab, 169 the
        // valid distance, 101 the "id" extra; any other key gives null.
        switch (constant) {
            case -1:
                return getIntent().getStringExtra("channel_id");
            case 131:
                return chatFragment.getParam(constant);
            case 169:
                // Returns the boxed distance: 3 until a detail response replaces it.
                return validValidDistancePlaceholder;
            case 138:
                return chatFragment.getParam(constant);
            case 101:
                return getIntent().getStringExtra("id");
            default:
                return null;
        }
    }

    @Override
    public void onResult(Object data, int status) {
        // Statuses 3 and 109 only dismiss the dialog, 107 also closes, 110 clears local data and
        // leaves, and -7 to -10 go to the member tab.
        switch (status) {
            case 1:
                loadingDialog3.show();
                break;
            case 166:
                if (data != null) {
                    // A null payload skips this block, keeping the earlier detail and distance.
                    channelDetail = (ChannelDetailBean) data;
                    validValidDistancePlaceholder = channelDetail.getValidDistance();

                    String channelStatus = channelDetail.getChannelStatus();
                    // Status "1" hides the overlay, "2" shows it, and any other value leaves it as
                    // it was.
                    if ("1".equals(channelStatus)) {
                        stopUseView.setVisibility(View.GONE);
                    } else if ("2".equals(channelStatus)) {
                        stopUseView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 3:
                loadingDialog3.dismiss();
                break;
            case 110:
                // Local data for this channel is removed before the two broadcasts and finish, so
                // listeners see the cleared state.
                ChannelDatabase.getInstance().deleteChannelDataForUser((String) getParam(-1));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));

                // 发送退出频道
                sendBroadcast(
                        new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL").putExtra("channel_id", (String) getParam(-1)).putExtra
                                ("userId", SApplication.getInstance().getAccountId()));

                finish();
                break;
            case 109:
                loadingDialog3.dismiss();
                break;
            case 107:
                loadingDialog3.dismiss();
                finish();
                break;
            // Silence, cancel silence and delete from the chat's member menu are done by the
            // member tab.
            case -7:
            case -8:
            case -9:
            case -10:
                memberFragment.onResult(data, status);
                break;
            default:
                break;
        }

    }

    @Override
    protected ChannelPresenter getController() {
        // The latest task from initPresenter.
        return presenter;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 跳转到设置界面
     */
    private void openSettings() {
        // Forwards only the channel id and name extras from this screen's intent.
        Intent intent = new Intent(this, ChannelSettingActivity.class);
        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        intent.putExtra("name", getIntent().getStringExtra("name"));
        startActivity(intent);
        // Called right after startActivity so the settings screen enters with push_bottom_in while
        // this one uses no exit animation.
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    @Override
    public void onClick(View v) {

        // Clicks for which AppUtils.isRapidRepeat(400) reports true are dropped before any branch
        // runs.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }

        switch (v.getId()) {
            case R.id.app_title_left_tv:
                this.finish();
                break;
            case R.id.btn_setting:
                openSettings();
                break;
            case R.id.app_title_right_tv:
                if (channelDetail != null) {
                    Intent intent = new Intent(this, ChannelMoreSettingActivity.class);
                    // Passes -1 under ROLE_KEY rather than the role loaded into roleType.
                    intent.putExtra(ChannelMoreSettingActivity.ROLE_KEY, -1);
                    intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
                    startActivity(intent);
                }
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses that isRapidRepeat flags are consumed. Otherwise an open image viewer is
        // closed first, and the chat keyboard is hidden only when no viewer was open, because ||
        // stops at the first true. Either case returns false without reaching super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppUtils.isRapidRepeat(400)) {
                return true;
            }
            if (imageViewPager.closeIfShowing() || chatFragment.hideKeyboard()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDeleteDialog(int type) {
        // Type 1 builds the auto-delete message with the four-argument constructor; any other type
        // uses the plain delete message.
        PlainTwoButtonDialog dialog = type == 1
                ? new PlainTwoButtonDialog(TP_ChannelDetailActivity.this, getString(R.string.tp_auto_delete_same_channel), "确定", 1)
                : new PlainTwoButtonDialog(TP_ChannelDetailActivity.this, getString(R.string.tp_delete_same_channel));
        dialog.show(new PlainTwoButtonDialog.Callback() {

            @Override
            public void onConfirm() {
                // Only a confirmed dialog calls exitSameTopic, passing the fixed argument 3; a
                // failed request and cancel leave the screen open.
                PindaoApi.exitSameTopic(getIntent().getStringExtra("channel_id"), 3, new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object responseInfo) {
                        // This broadcast carries no "type", so this screen's own receiver reads -1
                        // and does not call finish a second time.
                        Intent intent = new Intent("tp_refresh_my_same_channel");
                        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
                        SApplication.getInstance().sendBroadcast(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Object responseInfo) {

                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the receiver during teardown.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
        if (presenter != null) {
            // Only tourist visits call quitTourist on the presenter.
            if (getIntent().getBooleanExtra("isTourist", false)) {
                presenter.quitTourist();
            }
        }
    }

    @Override
    public void onTabSelected(int index, boolean smoothScroll) {
        // Forwards smoothScroll as refreshTab's refresh flag, so the pager moves only when it is
        // true.
        refreshTab(index, smoothScroll);
    }

    @Override
    public void onImageClick(int curIndex, ImageView imageView, List<String> urlList) {
        // Single-image click: the URL list is loaded before showImage opens it at curIndex from
        // that view.
        imageViewPager.setList(urlList);
        imageViewPager.showImage(curIndex, imageView);
    }

    /**
     * Before the detail loads this is the empty initial bean, never null.
     */
    public ChannelDetailBean getChannelDetail() {
        return channelDetail;
    }

    public TP_MemberInfoBean getMember(String userId) {
        // Lookup is done entirely by the member tab.
        return memberFragment.getMember(userId);
    }

    public void onAddChannelError() {
        loadingDialog3.dismiss();
    }

    @Override
    public void onImageClick(int index, ImageView[] imageViews, List<String> urlList) {
        // Grid click: the same viewer opens at index with all the grid's image views.
        imageViewPager.setList(urlList);
        imageViewPager.showImages(index, imageViews);
    }

}
