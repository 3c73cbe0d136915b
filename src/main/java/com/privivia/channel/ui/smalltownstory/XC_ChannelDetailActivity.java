/*
 * Asks the server for the user's role and mute flag in the channel named by the intent, and builds
 * the screen only once that request answers, whether it succeeds or fails. setupScreen then
 * creates the presenter that loads the channel details and builds three tabs (members, chat,
 * topics) in a pager opened on the chat tab. It also registers a receiver for channel broadcasts,
 * marks the channel's messages read and joins the chat room. The presenter and fragments call back
 * through getParam and onResult with numeric codes, and code 166 brings the details that set the
 * valid distance and the stopped-channel overlay. The destroyed and receiverRegistered flags keep
 * setup and teardown consistent when the role reply arrives late or never.
 */
package com.privivia.channel.ui.smalltownstory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.fragment.XC_ChatFragment;
import com.privivia.channel.fragment.XC_DynamicFragment;
import com.privivia.channel.fragment.XC_MemberFragment;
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
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.NineGridImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道详情
 */
public class XC_ChannelDetailActivity extends SwipeBackFragmentActivity implements View.OnClickListener,
        ViewpagerTopbarSetting.OnTabSelectListener, HackyViewPagerView.PagerCallback, NineGridImageView.OnImageClickListener {

    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    private SPagerAdapter pagerAdapter;
    private RelativeLayout container;
    /**
     * Overlay shown while the channel status is "2" and hidden while it is "1", from result 166 or
     * the attitude broadcast.
     */
    private View stopUseView;

    /**
     * Shown by result code 1, dismissed by codes 3, 107 and 109 and by hideAllUi.
     */
    private LoadingDialog loadingDialog4;
    /**
     * The order of adding fixes the tab positions: 0 members, 1 chat, 2 topics.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private XC_ChatFragment chatFragment;      //聊天
    private XC_MemberFragment memberFragment;  //成员
    private XC_DynamicFragment dynamicFragment; //话题

    private HackyViewPagerView hackyViewPagerView;

    private String channelName;
    private String channelId;
    private int joinInType;

    private XC_SmallTownStoryBean sameChannelBean;
    /**
     * Starts as an empty bean so getChannelDetail and the title-button check have an object before
     * result 166 replaces it.
     */
    private ChannelDetailBean channelDetail = new ChannelDetailBean();

    private ChannelActionTask presenter;
    /**
     * Replaced by the channel's own value on result 166 and handed to callers through
     * getParam(169).
     */
    public double validDistance = 3; //有效距离

    /**
     * Stays -1 until the role reply parses, is unchanged when that request fails, and becomes
     * ROLE_NORMAL after a successful join.
     */
    public int roleType = -1; // 我在频道中的角色
    /**
     * Keeps 1 only when the reply fails or is not JSON, because optInt gives 0 for a missing key.
     */
    public int silentFlag = 1; //禁言标志位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_activity_channel_detail);
        SApplication.getInstance().saveChannelNickName(getIntent().getStringExtra("channel_id"));
        // Everything else in setup waits for this request's callback.
        loadChannelInfo();
    }

    /**
     * 初始化Presenter
     */
    private void initPresenter() {
        presenter = new ChannelActionTask(this);
        // The loaded details come back through onResult with code 166.
        presenter.loadDetail();
    }

    private void initViews() {
        channelName = getIntent().getStringExtra("name");
        channelId = getIntent().getStringExtra("channel_id");
        // Only the value 1 triggers the extra broadcast in markChannelRead, and the default is 2.
        joinInType = getIntent().getIntExtra("tp_join_in", 2);
        sameChannelBean = (XC_SmallTownStoryBean) getIntent().getSerializableExtra("tp_same_channel");
        setTitleText(channelName);
        setRightViewBackground(R.drawable.tp_btn_more_selector);
        container = (RelativeLayout) findViewById(R.id.r_container);
        stopUseView = findViewById(R.id.channel_stop_use);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        // With chat at position 1, one page on each side keeps both other tabs alive.
        viewPager.setOffscreenPageLimit(1);
        fragmentManager = getSupportFragmentManager();

        chatFragment = XC_ChatFragment.newInstance(this, this);
        memberFragment = XC_MemberFragment.newInstance(this);
        dynamicFragment = XC_DynamicFragment.newInstance(this, this, 1);
        fragments.add(memberFragment);
        fragments.add(chatFragment);
        fragments.add(dynamicFragment);
        pagerAdapter = new SPagerAdapter(fragmentManager,
                new String[]{"frag_member",
                        "frag_dynamic", "frag_chathome"},
                fragments);
        viewPager.setAdapter(pagerAdapter);

        ViewpagerTopbarSetting viewpagerTopbarSetting =
                new ViewpagerTopbarSetting();

        TextView textViewMemberInfo = (TextView) findViewById(R.id.tv_member_info);
        TextView textViewChatHome = (TextView) findViewById(R.id.tv_chat_home);
        TextView textViewDynamicState =  (TextView) findViewById(R.id.tv_dynamic_state);
        viewpagerTopbarSetting.setup(this, this, viewPager,
                R.color.color_fafafa, R.color.color_ccc,
                new TextView[] {textViewMemberInfo, textViewChatHome, textViewDynamicState});
        // Index 1 is the chat fragment, the second one added above.
        viewPager.setCurrentItem(1);  //打开界面时显示聊天页

        loadingDialog4 = new LoadingDialog(this);
        loadingDialog4.setMessage(R.string.dialog_msg_wait);
        hackyViewPagerView = (HackyViewPagerView) findView(R.id.hacky_viewpager_view);
        // The image viewer is filled by onImageClick and closed first by the back key.
        hackyViewPagerView.setPagerCallback(this);
    }

    /**
     * 标记频道全部消息为已读
     */
    private void markChannelRead() {
        // A tourist visiting a channel they do not follow makes the followed-channel list refresh.
        if(getIntent().getBooleanExtra("isTourist", false) &&
                !getIntent().getBooleanExtra("is_attention_channel", false)) {
            sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL"));
        }
        // Messages are marked read in the local database first, then the app-wide broadcast tells
        // listeners to clear this channel's unread state.
        ChannelDatabase.getInstance().markChatMessagesRead(channelId);
        Intent intent = new Intent("tb_message_isread");
        intent.putExtra("channel_id", channelId);
        intent.putExtra("type", 6);
        SApplication.getInstance().sendBroadcast(intent);

        if(joinInType == 1) {
            sendBroadcast(new Intent("action_add_breakuo_story_channel"));
        }
        //加入房间为了接收XMPP消息
        ChatMessageSender.joinRoom(channelId);
    }

    private void loadChannelInfo() {
        PindaoApi.getChannelUserRole(getIntent().getStringExtra("channel_id"), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    // optInt returns 0 for a missing key, so a reply without roleType becomes 0,
                    // not -1.
                    roleType = jsonObject.optInt("roleType");
                    silentFlag = jsonObject.optInt("silentFlag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setupScreen();
            }

            @Override
            public void onFailure(Object result) {
                // On failure the screen is built with the default role -1 and mute flag 1.
                setupScreen();
            }
        });
    }

    private void setupScreen() {
        // The reply can arrive after onDestroy. Building views, registering the receiver and
        // joining the room then would act on a finished activity and leave the receiver
        // registered.
        if (destroyed) {
            return;
        }
        initPresenter();
        initViews();
        // Sets receiverRegistered, which onDestroy checks before unregistering.
        registerChannelReceiver();
        markChannelRead();
    }

    public int getRoleType() {
        return roleType;
    }

    private boolean receiverRegistered = false;
    private boolean destroyed = false;

    /**
     * 注册广播消息
     */
    private void registerChannelReceiver() {
        // The actions that channelReceiver handles are listed here, and a broadcast whose action
        // is not listed never reaches it.
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_OTHER_LOGIN");
        filter.addAction("com.privivia.channel.constant.ACTION_FINISH");
        filter.addAction("com.privivia.channel.constant.ACTION_REFRESHTOKEN");
        filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
        filter.addAction("action_error_code_99007");
        filter.addAction("tp_refresh_my_same_channel");
        filter.addAction("action_modify_channel_attitude");
        filter.addAction("action_small_town_story");
        filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL");
        // Not exported: from Android 13 by its flag, before by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(channelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(channelReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        receiverRegistered = true;
    }

    public XC_SmallTownStoryBean getSameChannelBean() {
        return sameChannelBean;
    }

    /**
     * 切换频道页面
     */
    private void showPage(int position, boolean fromTopBar) {
        // Only the members tab needs work when selected: its footer adapter is cleared.
        switch (position) {
            case 0:
                memberFragment.clearFooterAdapter();
                break;
            case 1:
                break;
            case 2:
                break;
        }

        // A tab tap must move the pager itself and hide the keyboard; a swipe has already moved
        // it.
        if (fromTopBar) {
            SystemUtils.hideKeyboard(this, container);
            viewPager.setCurrentItem(position);
        }
    }


    @Override
    public Object getParam(int id) {
        // Any id not listed yields null.
        Object result = null;
        switch (id) {
            case -1:
                result = getIntent().getStringExtra("channel_id");
                break;
            case 101:
                result = getIntent().getStringExtra("id");
                break;
            case 169:
                // Returned boxed as a Double.
                result = validDistance;
                break;
            case 131:
            case 138:
                // Ids 131 and 138 are answered by the chat fragment.
                result = chatFragment.getParam(id);
                break;
        }
        return result;
    }

    @Override
    public void onResult(Object result, int requestCode) {
        switch (requestCode) {
            case 1: {
                // Code 1 starts a request; 3 and 109 end one; 107 ends one and closes the screen.
                loadingDialog4.show();
            }
            break;
            case 3: {
                loadingDialog4.dismiss();
            }
            break;
            case 109: {
                loadingDialog4.dismiss();
            }
            break;
            case 107: {
                loadingDialog4.dismiss();
                finish();
            }
            break;
            case 166: {
                if (result != null) {
                    channelDetail = (ChannelDetailBean) result;
                    validDistance = channelDetail.getValidDistance();
                    String channelStatus = channelDetail.getChannelStatus();
                    // Status "1" hides the overlay and "2" shows it; any other value leaves it as
                    // it was.
                    if ("1".equals(channelStatus)) {
                        stopUseView.setVisibility(View.GONE);
                    } else if ("2".equals(channelStatus)) {
                        stopUseView.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
            case 110: {
                // After leaving the channel, its local data for this user is deleted. Listeners
                // are then told about new messages and about the exit, with the channel and
                // account ids, before the screen closes.
                ChannelDatabase.getInstance().deleteChannelDataForUser((String) getParam(-1));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL")
                        .putExtra("channel_id", (String) getParam(-1))
                        .putExtra("userId",SApplication.getInstance().getAccountId()));
                finish();
            }
            break;
            // Silence, cancel silence and delete from the chat's member menu are done by the
            // residents tab.
            case -7:
            case -8:
            case -9:
            case -10: {
                // The request code is passed on unchanged.
                memberFragment.onResult(result, requestCode);
            }
            break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        // Null until the role request has answered, since the presenter is created in setupScreen.
        return presenter;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 打开频道设置
     */
    private void openChannelSetting() {
        Intent i = new Intent(this, ChannelSettingActivity.class);
        i.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        i.putExtra("extra_channel_img", sameChannelBean.getChannelImg());
        i.putExtra("name", getIntent().getStringExtra("name"));
        startActivity(i);
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    @Override
    public void onClick(View view) {
        // When AppUtils.isRapidRepeat(400) reports a repeat, the click is ignored.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv: {
                finish();
            }
            break;
            case R.id.btn_setting: {
                //打开频道管理
                openChannelSetting();
            }
            break;
            case R.id.app_title_right_tv: {
                // Never null in practice, because the field starts as a bean and result 166
                // replaces it only with a non-null one.
                if (channelDetail != null) {
                    Intent i = new Intent(this, ChannelMoreSettingActivity.class);
                    i.putExtra(ChannelMoreSettingActivity.ROLE_KEY, -1);
                    i.putExtra("extra_channel_img", sameChannelBean.getChannelImg());
                    i.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
                    startActivity(i);
                }
            }
            break;

        }
    }

    public ChannelDetailBean getChannelDetail() {
        return channelDetail;
    }

    public TP_MemberInfoBean getMember(String userId) {
        return memberFragment.getMember(userId);
    }

    public void hideAllUi() {
        loadingDialog4.dismiss();
    }

    /**
     * Someone who is not a resident is asked to join before publishing; joining enters the chat
     * room first and then the story channel, and a resident may publish.
     */
    public void showJoinChannelDialog() {
        // The confirm dialog's listener joins the chat room first; if that fails, a toast is shown
        // and no server request is sent.
        AppUtils.showConfirmDialog(this, R.string.dialog_title_join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!ChatMessageSender.joinRoom(channelId)) {
                    SApplication.showToast((Object) R.string.toast_add_channel_failure);
                    return;
                }
                PindaoApi.joinStoryChannel(channelId, new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // Only a successful join changes the local role; a failed join leaves it
                        // as it was.
                        roleType = TP_MemberInfoBean.ROLE_NORMAL;
                    }

                    @Override
                    public void onFailure(Object result) {
                    }
                });
            }
        }, R.string.dialog_msg_join);
    }

    /**
     * Registered in registerChannelReceiver and unregistered in onDestroy only when that
     * registration happened.
     */
    BroadcastReceiver channelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of these three actions closes the screen.
            if ("com.privivia.channel.constant.ACTION_OTHER_LOGIN".equals(action)
                    || "com.privivia.channel.constant.ACTION_REFRESHTOKEN".equals(action)
                    || "com.privivia.channel.constant.ACTION_FINISH".equals(action)) {
                finish();
            } else if ("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH".equals(action)) {
                // Switches to the chat tab as if its top-bar tab were tapped.
                showPage(1, true);

            } else if("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
                showPage(3, true);

            } else if ("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME".equals(action)) {
                // The channel id here is the one in the broadcast, not the field, and the title
                // changes only when it matches this channel's loaded details.
                String channelId = intent.getStringExtra("channel_id");
                if (channelDetail.getChannelId().equals(channelId)) {
                    String name = intent.getStringExtra("message");
                    setTitleText(name);
                }
            } else if ("action_modify_channel_attitude".equals(action)) {
                String status = intent.getStringExtra("message");
                if("1".equals(status)) {
                    stopUseView.setVisibility(View.GONE);
                    // Both branches recreate the presenter, which reloads the details and so
                    // refreshes the overlay through result 166.
                    initPresenter();
                } else {
                    stopUseView.setVisibility(View.VISIBLE);
                    initPresenter();
                }
            } else if ("baiduMap_get_address".equals(action)) {
                // address updates are not handled here
            } else if("action_small_town_story".equals(action)){
                int type = intent.getIntExtra("type",-1);
                if(type == 1){
                    // Type 1 stores a flag under a key built from the account id and the channel
                    // id. Every type of this action closes the screen.
                    SApplication.putBoolean("channel_messagetip_" + SApplication
                            .getInstance().getAccount().getId() + "_" + channelId, true);
                }
                finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeated back press is consumed. Otherwise the image viewer closes first, then the
        // chat input, and in those cases the superclass handling that would close the screen is
        // skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppUtils.isRapidRepeat(400)) {
                return true;
            }
            // Still null before setup has run, and then back behaves normally.
            if (hackyViewPagerView == null) {
                return super.onKeyDown(keyCode, event);
            }
            if (hackyViewPagerView.closeIfShowing()) {
                return false;
            }

            // chatFragment is set here, because the viewer is found in initViews after the
            // fragments are made.
            if (chatFragment.closeInput()) {
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws, so the flag guards the case
        // where the role request had not returned yet.
        destroyed = true;
        if(receiverRegistered) {
            unregisterReceiver(channelReceiver);
        }
        super.onDestroy();
        // The presenter is null when the role request never answered. A tourist otherwise leaves
        // the channel on destroy.
        if(presenter != null) {
            if(getIntent().getBooleanExtra("isTourist", false)) {
                presenter.quitTourist();
            }
        }
    }

    @Override
    public void onTabSelected(int position, boolean fromTopBar) {
        showPage(position, fromTopBar);
    }

    @Override
    public void onImageClick(int index, ImageView imageView, List<String> list) {
        // The URL list is set before showing, so the index points into the right list.
        hackyViewPagerView.setList(list);
        hackyViewPagerView.showImage(index, imageView);
    }

    @Override
    public void onImageClick(int index, ImageView[] imageView, List<String> list) {
        hackyViewPagerView.setList(list);
        // The several-image variant opens from an array of views.
        hackyViewPagerView.showImages(index, imageView);
    }
}
