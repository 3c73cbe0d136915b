/*
 * Hosts one channel. It builds the four-page pager and asks ChannelActionTask for the channel
 * detail and the own role, keeping the answers in public fields that the pages and getParam read.
 * Results arrive in onResult by status code: 166 detail, 168 role, 177 silence, 110 left, 107
 * dismiss and finish, and 1, 3 or 109 for the loading dialog. A receiver registered in onCreate
 * and removed in onDestroy lets other screens close this one, switch its page, rename it, mark it
 * stopped or reload the role.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.code.scan.CaptureActivity;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelActionTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.fragment.ActiviteFragment_New;
import com.privivia.channel.fragment.ChatFragment;
import com.privivia.channel.fragment.DynamicFragment;
import com.privivia.channel.fragment.MemberFragment;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ViewpagerTopbarSetting;
import com.privivia.channel.utils.dialog.LoadingDialog;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.NineGridImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel screen with four tabs (members, chat, dynamics, activities) over one pager, opening on
 * the chat, and an overlay image viewer. It loads the channel detail and the own role, which the
 * tabs read from here, and follows the channel broadcasts for as long as it exists.
 */
public class ChannelDetailActivity extends SwipeBackFragmentActivity
        implements View.OnClickListener, ViewpagerTopbarSetting.OnTabSelectListener, HackyViewPagerView.PagerCallback, NineGridImageView.OnImageClickListener {

    /**
     * Created in onCreate before the first load and returned by getController; onDestroy also uses
     * it for tourists.
     */
    private ChannelActionTask presenter;

    private ViewPager viewPager;
    /**
     * Kept in page order, so pager indexes match the tab indexes used by refreshSection.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    private MemberFragment memberFragment;
    private ChatFragment chatFragment;
    private DynamicFragment dynamicFragment;
    private ActiviteFragment_New activiteFragment;
    private RelativeLayout containerLayout;

    // 图片浏览控件
    private HackyViewPagerView imageViewPager;
    // 停用布局
    private View stopUseView;
    private LoadingDialog loadingDialog;

    /**
     * Starts as an empty bean, so getChannelDetail, handleSendClick and openMoreSetting never see
     * null before status 166 arrives; each loaded detail replaces it rather than updating it.
     */
    private ChannelDetailBean channelDetail = new ChannelDetailBean();

    /**
     * 频道有效距离（公里），详情到达后更新
     */
    public double validDistance = 3;
    /**
     * 频道内角色，-1 表示还未取到（1 超级管理员，2 管理员，4 普通成员）
     */
    public int role = -1;
    /**
     * 禁言状态：1 正常，2 禁言
     */
    public int silentState = 1;
    /**
     * 与频道的关系（ChannelDetailBean.myChannelType）：0 不在频道内，1 我的频道，2 他人频道，3 附近频道
     */
    public int channelType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        SApplication.getInstance().saveChannelNickName(getIntent().getStringExtra("channel_id"));
        // Views and pages exist before the presenter starts loading, so results reaching onResult
        // already find the loading dialog and the stop-use layout.
        initViews();
        presenter = new ChannelActionTask(this);
        // Detail and role are two separate requests, each reported on its own status, 166 and 168.
        presenter.loadDetail();
        presenter.loadRole();
        // Registered only after the presenter exists, because the receiver's attitude and transfer
        // branches call it.
        registerActionReceiver();
        markChannelRead();
    }

    private void initViews() {
        setTitleText(getIntent().getStringExtra("name"));
        setRightViewBackground(R.drawable.tp_btn_more_selector);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv_2).setOnClickListener(this);
        containerLayout = (RelativeLayout) findViewById(R.id.r_container);
        stopUseView = findViewById(R.id.channel_stop_use);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        // A limit of 3 with four pages keeps every page alive, so switching tabs never destroys a
        // fragment's view.
        viewPager.setOffscreenPageLimit(3);

        // Page order 0 members, 1 chat, 2 dynamics, 3 activities: refreshSection and getParam rely
        // on it.
        memberFragment = MemberFragment.newInstance(this);
        chatFragment = ChatFragment.newInstance(this, this);
        // The posts tab shows its publish button (input mode 1): members post, others are asked to join.
        dynamicFragment = DynamicFragment.newInstance(this, this, 1, 1);
        activiteFragment = ActiviteFragment_New.newInstance(this);
        fragments.add(memberFragment);
        fragments.add(chatFragment);
        fragments.add(dynamicFragment);
        fragments.add(activiteFragment);

        // The tags are given in the same order as the fragments list.
        viewPager.setAdapter(new SPagerAdapter(getSupportFragmentManager(),
                new String[] { "frag_member", "frag_chathome", "frag_dynamic", "frag_activite" }, fragments));
        // The four tab labels are bound in page order, and selections come back through
        // onTabSelected.
        new ViewpagerTopbarSetting().setup(this, this, viewPager, new TextView[] {
                (TextView) findViewById(R.id.tv_member_info), (TextView) findViewById(R.id.tv_chat_home),
                (TextView) findViewById(R.id.tv_dynamic_state), (TextView) findViewById(R.id.tv_activity) });
        // Set after the adapter and the tabs are wired; index 1 is the chat page.
        viewPager.setCurrentItem(1);

        // Built once here, then only shown or dismissed by onResult and closeHeadProgress.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.dialog_msg_wait);

        imageViewPager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
        imageViewPager.setPagerCallback(this);
    }

    private void markChannelRead() {
        // A tourist in a channel he does not follow makes the followed channels refresh.
        if (getIntent().getBooleanExtra("isTourist", false)
                && !getIntent().getBooleanExtra("is_attention_channel", false)) {
            sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESH_ATTENTION_CHANNEL"));
        }
        // The read state is cleared in the local database first, then announced app-wide with
        // tb_message_isread so listeners learn which channel was read.
        ChannelDatabase.getInstance().markChatMessagesRead(getIntent().getStringExtra("channel_id"));
        Intent intent = new Intent("tb_message_isread");
        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        SApplication.getInstance().sendBroadcast(intent);
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_FINISH");
        filter.addAction("com.privivia.channel.constant.ACTION_REFRESHTOKEN");
        filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
        filter.addAction("action_modify_channel_attitude");
        filter.addAction("action_permission_to_transfer");
        // Android 13 added the exported flag, and the receiver is registered as not exported
        // there; older releases use the call without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Initialised as a field, so the receiver exists before registerActionReceiver runs in
     * onCreate.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A token refresh and the global finish action both close the screen.
            if ("com.privivia.channel.constant.ACTION_REFRESHTOKEN".equals(action)
                    || "com.privivia.channel.constant.ACTION_FINISH".equals(action)) {
                finish();
            } else if ("com.privivia.channel.constant.ACTION_DYNAMIC_REFRESH".equals(action)) {
                // Only switches the pager to page 2 or 3 and hides the keyboard; nothing is
                // reloaded here.
                refreshSection(2);
            } else if ("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
                refreshSection(3);
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME".equals(action)) {
                // The rename applies only when the broadcast's channel_id equals this screen's;
                // String.valueOf turns a missing id into the text null, so equals never throws.
                if (String.valueOf(getParam(-1)).equals(intent.getStringExtra("channel_id"))) {
                    setTitleText(intent.getStringExtra("message"));
                }
            } else if ("action_modify_channel_attitude".equals(action)) {
                // 1 使用，2 停用；the detail is loaded again either way.
                stopUseView.setVisibility("2".equals(intent.getStringExtra("message")) ? View.VISIBLE : View.GONE);
                // Reloaded so that channelType, validDistance and the stop layout follow the
                // detail that arrives as status 166.
                presenter.loadDetail();
            } else if ("action_permission_to_transfer".equals(action)) {
                // The super admin role went to someone else.
                presenter.loadRole();
            }
        }
    };

    /**
     * Shows page index (0 members, 1 chat, 2 dynamics, 3 activities) with the keyboard hidden.
     */
    public void refreshSection(int index) {
        // Hiding the keyboard first keeps the chat input from staying open over another page.
        SystemUtils.hideKeyboard(this, containerLayout);
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onTabSelected(int index, boolean clickButton) {
        // Every selection of the member tab, whether tapped or not, calls clearFooterAdapter on
        // the member page.
        if (index == 0) {
            memberFragment.clearFooterAdapter();
        }
        // When the selection did not come from a tab button, the pager is left where it is.
        if (clickButton) {
            refreshSection(index);
        }
    }

    @Override
    public Object getParam(int code) {
        // Codes the pages ask for: -1 is the channel id and 101 the id extra from the launch
        // intent, and 169 is the current valid distance, boxed, and 3 until the detail arrives.
        // 131 and 138 are forwarded to the chat page, and any other code gives null.
        switch (code) {
            case -1:
                return getIntent().getStringExtra("channel_id");
            case 101:
                return getIntent().getStringExtra("id");
            case 169:
                return validDistance;
            // The chat list and its image ids come from the chat page.
            case 131:
            case 138:
                return chatFragment.getParam(code);
            default:
                return null;
        }
    }

    @Override
    public void onResult(Object data, int status) {
        // Status 1 shows the loading dialog, 3 or 109 dismiss it, and 107 also finishes the
        // screen.
        switch (status) {
            case 1:
                loadingDialog.show();
                break;
            case 3:
            case 109:
                loadingDialog.dismiss();
                break;
            case 107:
                loadingDialog.dismiss();
                finish();
                break;
            case 166:
                // A null detail leaves the previous bean and fields as they were.
                if (data != null) {
                    channelDetail = (ChannelDetailBean) data;
                    validDistance = channelDetail.getValidDistance();
                    channelType = channelDetail.getMyChannelType();
                    String channelStatus = channelDetail.getChannelStatus();
                    // Only status values 1 and 2 change the stop layout; any other value leaves it
                    // as the last broadcast or detail set it.
                    if ("1".equals(channelStatus)) {
                        stopUseView.setVisibility(View.GONE);
                    } else if ("2".equals(channelStatus)) {
                        stopUseView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 168:
                // The text of data is parsed, so "2" becomes role 2; text that is not an integer
                // throws NumberFormatException.
                role = Integer.parseInt(data.toString());
                // The role is stored before showManageButton reads it and before the broadcast
                // goes out.
                showManageButton();
                // The chat shows its merchant menu to the managers.
                sendBroadcast(new Intent("action_quick_manage"));
                break;
            case 177:
                // Parsed the same way as the role and only stored; it is read from the public
                // field.
                silentState = Integer.parseInt(data.toString());
                break;
            // Left the channel: its local data goes before the exit broadcast.
            case 110:
                ChannelDatabase.getInstance().deleteChannelDataForUser((String) getParam(-1));
                // ACTION_NEW_MESSAGE is sent without extras, while the exit broadcast names the
                // channel and the current account id.
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL")
                        .putExtra("channel_id", (String) getParam(-1))
                        .putExtra("userId", SApplication.getInstance().getAccountId()));
                finish();
                break;
            default:
                break;
        }
    }

    public ChannelDetailBean getChannelDetail() {
        // Returns the live field, not a copy, and it is the empty placeholder until status 166
        // brings data.
        return channelDetail;
    }

    /**
     * A member of the loaded member list, or null (with a toast) when there is none with that id.
     */
    public MemberInfoBean getMember(String userId) {
        return memberFragment.findMember(userId);
    }

    /**
     * Member actions asked for from the chat (-7/-8 silence, -9 lift the silence, -10 remove) are
     * carried out by the member page.
     */
    public void manageMember(MemberInfoBean member, int action) {
        // The action code is passed as the member page's status, so that page's onResult handles
        // it.
        memberFragment.onResult(member, action);
    }

    public void closeHeadProgress() {
        // Dismisses only; a later status 1 result shows the dialog again.
        loadingDialog.dismiss();
    }

    /**
     * Someone outside the channel who wants to post is asked to join it first, on site, by
     * scanning the channel's code.
     */
    public void handleSendClick() {
        // Both parts come from the loaded detail; before status 166 they hold whatever the empty
        // bean holds.
        String address = channelDetail.getAreaName() + channelDetail.getChannelAddress();
        AppUtils.showDialogWithCustomText(this, R.string.dialog_title_join, R.string.dialog_btn_scan, R.string.dialog_btn_know,
                "详细地址:" + address, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the scanner with no extras and does not wait for a result.
                        startActivity(new Intent(ChannelDetailActivity.this, CaptureActivity.class));
                    }
                }, R.string.dialog_msg_join);
    }

    /**
     * The channel's managers (roles 1 to 3) get the management entry next to the settings.
     */
    private void showManageButton() {
        // This id is the title's second right view, which onClick wires to openMoreSetting, so
        // managers reach the more settings screen through it.
        Button manageButton = (Button) findViewById(R.id.app_title_right_tv_2);
        if (role == 1 || role == 2 || role == 3) {
            manageButton.setText(R.string.type_channel_manage);
            manageButton.setVisibility(View.VISIBLE);
        } else {
            manageButton.setVisibility(View.GONE);
        }
    }

    private void openSettings() {
        // Only the channel id and the name go along; the role is not passed.
        Intent intent = new Intent(this, ChannelSettingActivity.class);
        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        intent.putExtra("name", getIntent().getStringExtra("name"));
        startActivity(intent);
        // Uses push_bottom_in as the enter animation and none for the exit.
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    private void openMoreSetting() {
        Intent intent = new Intent(this, ChannelMoreSettingActivity.class);
        // The current role goes along, which is -1 if status 168 has not arrived; the next screen
        // shows the transfer entry only for role 1.
        intent.putExtra(ChannelMoreSettingActivity.ROLE_KEY, role);
        intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
        intent.putExtra("name", getIntent().getStringExtra("name"));
        intent.putExtra("channelId_name", getIntent().getStringExtra("name"));
        // The channel info page edits the loaded detail.
        if (channelDetail.getChannelId() != null) {
            // While the bean has no channel id the extra is left out, and the next screen then
            // hides its channel info entry.
            intent.putExtra("channelMessage", channelDetail);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // A tap that isRapidRepeat(400) flags as a repeat is dropped, so a double tap does not
        // open a screen twice.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                openSettings();
                break;
            case R.id.app_title_right_tv_2:
                openMoreSetting();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The image viewer and the chat keyboard close before the screen does.
            if (imageViewPager.closeIfShowing() || chatFragment.hideKeyboard()) {
                // The || short-circuits: one back press closes only the viewer if it was showing,
                // and the keyboard is tried only otherwise.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onImageClick(int index, ImageView imageView, List<String> urlList) {
        // Both overloads replace the viewer's list before showing, so index is a position in
        // urlList.
        imageViewPager.setList(urlList);
        imageViewPager.showImage(index, imageView);
    }

    @Override
    public void onImageClick(int index, ImageView[] imageViews, List<String> urlList) {
        imageViewPager.setList(urlList);
        imageViewPager.showImages(index, imageViews);
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
        // A tourist leaves the channel with the screen; the presenter is destroyed by now, so
        // nothing reports back.
        if (getIntent().getBooleanExtra("isTourist", false)) {
            presenter.quitTourist();
        }
    }
}
