/*
 * Shows one channel's chat: a message list, an input bar and a RedPacketChatPresenter that loads,
 * saves and sends messages. The presenter and adapter call back through getParam, which answers
 * integer tags with values held here, and through onResult, which turns integer tags into actions
 * such as showing a history page, sending a message, opening a red packet or opening a picker.
 * initListener uses the views and adapter that initData creates, so initData has to run first. A
 * broadcast receiver, registered in initListener and unregistered in onDestroy, feeds new or
 * updated messages, mute changes, history clearing and exit events into the adapter and input
 * view. History is paged 20 messages at a time by pull-to-refresh, and each page's offset is the
 * adapter's current count.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.RedPacketChatPresenter;
import com.privivia.channel.adapter.ChatAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.ui.channel.ChannelVideoActivity;
import com.privivia.channel.ui.PinnedSectionListActivity;
import com.privivia.channel.ui.red.FindARRedPackageActivity;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.BounceHeadListView;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.TP_ChatInputView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description: 聊天界面
 */
@SuppressLint("ValidFragment")
public class TP_ChatFragment extends BaseHomeFragment implements View.OnClickListener, ImageLoader.ImageLoadCallback {

    /**
     * Holds the shown messages; its getCount() is the offset passed to loadChannelMessages for the
     * next older page.
     */
    private ChatAdapter messageAdapter;
    private BounceHeadListView messageListView;
    private TP_ChatInputView inputView;
    private Button aiteButton;
    private RedPacketChatPresenter chatPresenter;
    /**
     * Set once a history page returns fewer than 20 messages; after that, pull-to-refresh only
     * closes its header and loads nothing.
     */
    private boolean noMoreHistory;
    /**
     * Paths the presenter reads through getParam tag -6 when sending; replaced by the image picker
     * result and refilled with one path by the video broadcast.
     */
    private ArrayList<String> selectedMediaPaths = new ArrayList<String>();
    /**
     * User ids already inserted as mentions from the pinned list, so picking the same member twice
     * inserts them once; onResult tag -102 removes ids again.
     */
    private Set<String> addedUserIds = new HashSet<String>();
    /**
     * Replaced from params[2] on onResult tag 143 and handed out on getParam tag 138.
     */
    private ArrayList<String> forwardItems = new ArrayList<String>();
    /**
     * Member whose long-press popup is open; the delete button passes it to the activity with tag
     * -10.
     */
    private TP_MemberInfoBean selectedMember;
    private PopupWindow memberPopup;
    /**
     * Static, set by newInstance and given to the ChatAdapter in initData, so each instance uses
     * the callback from the latest newInstance call.
     */
    private static HackyViewPagerView.PagerCallback pagerCallback;
    private RelativeLayout countdownLayout;
    private TextView countdownText;
    private ImageView countdownImage;
    /**
     * Message whose red packet is being fetched (set on tag -15, cleared on tag -12); returned for
     * getParam -14 and used by openRedPackage to fill in sender name and icon.
     */
    private MessageBean redpackSenderMessage;
    /**
     * Host activity set in onAttach; it stays null when the host is not a
     * TP_ChannelDetailActivity, because onAttach catches the failed cast.
     */
    private TP_ChannelDetailActivity channelActivity;
    private TP_ChannelBean channelBean;
    /**
     * Only set by the one-argument constructor; sendErrorCode uses the activity when it is null.
     */
    private Context context;
    /**
     * Set after registerReceiver in initListener so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean receiverRegistered;

    private int initialVisibleCount = 8;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    inputView.stopCountDown();// 停止计时
                    break;
                default:
                    break;
            }
        }
    };

    private int refreshIntervalSeconds = 60 * 60;

    /**
     * Runs for the actions registered in initListener and picks a branch by action string; message
     * events for other channels are dropped in the helper methods.
     */
    BroadcastReceiver channelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The mute branches set the activity's defaultTab and the input's silent state to the
            // same value, 2 when muted and 1 when unmuted.
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE".equals(action)) {
                updateIncomingMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
                addIncomingMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_SILENT".equals(action)) {
                ((TP_ChannelDetailActivity) getActivity()).defaultTab = 2;
                //禁言
                inputView.setSilent(2);
            } else if ("com.privivia.channel.constant.ACTION_CANEL_SILENT".equals(action)) {
                ((TP_ChannelDetailActivity) getActivity()).defaultTab = 1;
                //解禁
                inputView.setSilent(1);
            } else if (intent.getBooleanExtra("isChat", false)
                    && "com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)) {
                // Only reached when the intent carries isChat true, which openVideoPlayer sets;
                // the list is cleared so the presenter, reading tag -6, sends just this one path.
                selectedMediaPaths.clear();
                selectedMediaPaths.add(intent.getStringExtra("path"));
                chatPresenter.sendVideos();
                // Jumps to the last row so the video message just sent is visible.
                messageListView.setSelection(messageAdapter.getCount() - 1);
            } else if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
                // Closes the screen only when the leaving user is the signed-in account; other
                // members leaving change nothing here.
                String mId = intent.getStringExtra("userId");
                if (SApplication.getInstance().getAccountId().equals(mId)) {
                    getActivity().finish();
                }
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_VCARD".equals(action)) {
                messageAdapter.updateSenderName(intent.getStringExtra("name"));
            } else if ("com.privivia.channel.constant.ACTION_CLEAR_HISTORY".equals(action)) {
                // Acts only on a non-empty channel_id equal to this channel; messages before the
                // time extra (0 when absent) are removed.
                String info = intent.getStringExtra("channel_id");
                if (!AppUtils.isEmptyString(info) && info.equals(channelId)) {
                    long time = intent.getLongExtra("time", 0l);
                    messageAdapter.removeMessagesBefore(time);
                    // The @ button is hidden because the message it points to may have been among
                    // those removed.
                    aiteButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Reads the serialized MessageBean and appends it only when it belongs to this channel, then
     * marks this channel's chat messages read in ChannelDatabase.
     */
    private void addIncomingMessage(Intent intent) {
        MessageBean info = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(info.getChannelId())) {
            messageAdapter.appendMessage(info);
            ChannelDatabase.getInstance().markChatMessagesRead(info.getChannelId());
        }
    }

    /**
     * Same channel check as addIncomingMessage, but the adapter updates the matching entry through
     * refreshMessageId instead of adding a row.
     */
    private void updateIncomingMessage(Intent intent) {
        MessageBean info = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(info.getChannelId())) {
            messageAdapter.refreshMessageId(info);
        }
    }

    /**
     * Stores the callback in the static field before building the fragment, so the adapter created
     * later in initData picks it up.
     */
    public static TP_ChatFragment newInstance(Context context, HackyViewPagerView.PagerCallback callback) {
        pagerCallback = callback;
        TP_ChatFragment instance = new TP_ChatFragment(context);
        return instance;
    }

    public TP_ChatFragment() {
    }

    /**
     * Keeps the given context for sendErrorCode; the no-argument constructor leaves it null.
     */
    public TP_ChatFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below is caught, so a host of another type leaves channelActivity null without
        // failing attach.
        super.onAttach(activity);
        try {
            // 赋值，使fragment和activity建立关联
            channelActivity = (TP_ChannelDetailActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tp_fragment_chat_detail;
    }

    @Override
    protected void onBeforeInit() {
        // Reads channel_id from the activity intent only when channelId is still empty.
        if (AppUtils.isEmptyString(channelId)) {
            channelId = getActivity().getIntent().getStringExtra("channel_id");
        }
    }

    @Override
    protected void initData() {
        // Views are looked up first because the countdown, list setup and listeners below all use
        // them.
        countdownLayout = (RelativeLayout) findView(R.id.tp_chat_bg_daojishi_ll);
        countdownText = (TextView) findView(R.id.tp_chat_bg_daojishi_tv);
        countdownImage = (ImageView) findView(R.id.tp_chat_bg_daojishi_img);
        aiteButton = (Button) findView(R.id.btn_aite);
        inputView = (TP_ChatInputView) findView(R.id.tp_chat_input);
        inputView.removeRedPackageFunction();
        channelBean = channelActivity.getChannelBean();
        // For a joined channel, starts the input countdown with uiHandler and broadcasts the
        // channel bean under tp_refresh_my_same_channel.
        if (channelBean.getJoinIn() == 1) {// 如果已经加入
            // 开启倒计时
            inputView.startCountDown(uiHandler);
            Intent intent = new Intent("tp_refresh_my_same_channel");
            intent.putExtra("extra_bean", channelBean);
            SApplication.getInstance().sendBroadcast(intent);
        }
        messageListView = (BounceHeadListView) findView(R.id.chatListView);
        messageListView.setHeaderDividersEnabled(false);
        messageListView.setPadding(0, 0, 0, 0);
        messageListView.setFooterDividersEnabled(false);
        messageListView.setShowTime(false);
        messageListView.setShowAnim(false);
        messageListView.setFootVisiable(View.INVISIBLE);
        // Replaces whatever onBeforeInit put in channelId with the bundle's id; every call below
        // and all later code uses this value.
        channelId = savedBundle.getString("id");
        // The presenter must exist before setUpdateUI and the loads below, which all go through
        // it.
        chatPresenter = new RedPacketChatPresenter(this);
        inputView.setUpdateUI(chatPresenter);

        // The fragment is passed in as the adapter's callback and chat listener, so adapter events
        // come back through getParam and onResult.
        messageAdapter = new ChatAdapter(getActivity(), this, pagerCallback);
        messageListView.setAdapter(messageAdapter);
        messageAdapter.setListView(messageListView);
        messageAdapter.setChatListener(this);

        prepareLoading(true);
        addNoticeBoardTab();

        // First page: offset is the adapter count, 0 at this point, page size 20; the page comes
        // back as onResult tag 2.
        chatPresenter.loadChannelMessages(channelId, messageAdapter.getCount(), 20);
        chatPresenter.createTextMessage(channelId);

        // Marks the channel's messages read as soon as the chat opens.
        ChannelDatabase.getInstance().markChatMessagesRead(channelId);
    }

    /**
     * Broadcasts action_error_code_99007 with the given type, sent from the constructor context
     * when there is one and from the activity otherwise.
     */
    private void sendErrorCode(int code) {
        (context != null ? context : getActivity()).sendBroadcast(
                new Intent("action_error_code_99007").putExtra("type", code));
    }

    private void addNoticeBoardTab() {
        // Inserts the notice board entry only when the channel has none, so reopening the chat
        // does not add duplicates.
        if (!ChannelDatabase.getInstance().hasNoticeBoardMessage(channelId)) {
            ChannelDatabase.getInstance().insertNotifyMessage(channelId, "公告牌", "noticeBoard", 0l, true);
        }
    }

    private ChannelDetailBean getChannelDetail() {
        // Returns an empty ChannelDetailBean when the activity has no detail yet, so callers can
        // call getters without a null check.
        ChannelDetailBean channelDetail = ((TP_ChannelDetailActivity) getActivity()).getChannelDetail();
        return channelDetail == null ? new ChannelDetailBean() : channelDetail;

    }

    @Override
    public Object getParam(int tag) {
        // Unknown tags fall through to inputView.getInputValue; tags -4 and -2 always answer the
        // fixed numbers 1 and 2, and -9 gives the bundle's num or 0.
        Object result = null;
        switch (tag) {
            case -103:
                result = SApplication.getInstance().getAccount().getUserIcon();
                break;
            case -14:
                result = redpackSenderMessage;
                break;
            case -12:
                result = inputView.getPosList();
                break;
            case -9:
                result = savedBundle.getInt("num", 0);
                break;
            case -6:
                result = selectedMediaPaths;
                break;
            case -5:
                result = savedBundle.getString("name");
                break;
            case -4:
                result = 1;
                break;
            case -2:
                result = 2;
                break;
            case -1:
                result = channelId;
                break;
            case 131:
                result = messageListView;
                break;
            case 138:
                result = forwardItems;
                break;
            case 169:
                result = ((TP_ChannelDetailActivity) getActivity()).validValidDistancePlaceholder;
                break;
            case 202:
                result = getChannelDetail().getLocaltionLat();
                break;
            case 203:
                result = getChannelDetail().getLocationLon();
                break;
            case 174:
                result = getChannelDetail().getChannelImg();
                break;
            case 175:
                // Any exception while reading the channel type answers 0.
                try {
                    result = getChannelDetail().getMyChannelType();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 0;
                }
                break;
            default:
                result = inputView.getInputValue(tag);
                break;
        }
        return result;
    }

    @Override
    public void onResult(Object result, int tag) {
        // Dispatches callbacks from the presenter, adapter and input view by tag; unknown tags are
        // ignored.
        switch (tag) {
            case -102:
                // A null list is skipped; removed ids can be added again as mentions from the
                // pinned list.
                List<String> removed = (List) result;
                if (removed != null) {
                    for (String id : removed) {
                        addedUserIds.remove(id);
                    }
                }
                break;
            case -101:
                openPinnedList();
                break;
            case -100:
                sendMessage((MessageBean) result);
                break;
            case -16:
                hideLoading();
                ((TP_ChannelDetailActivity) getActivity()).onAddChannelError();
                break;
            case -15: // fetch red package
                // Remembers the tapped message before fetching, so getParam -14 and openRedPackage
                // can see its sender.
                redpackSenderMessage = (MessageBean) result;
                chatPresenter.loadRedPacketFromMessage();
                break;
            case -13: // open red package
                // Opens the packet right away; loading is hidden 300 ms later on the base handler.
                openRedPackage((RedpackageBean) result);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                }, 300);
                break;
            case -12:
                // Clearing the message first stops openRedPackage from filling sender fields from
                // an earlier tap.
                redpackSenderMessage = null;
                chatPresenter.fetchRedPacket(channelId);
                break;
            case 2:
                showHistoryMessages((List<MessageBean>) result);
                break;
            case 102:
                messageAdapter.refreshMessageId((MessageBean) result);
                break;
            case 113:
                // The result is an array of the anchor view and the user id.
                Object[] objects = (Object[]) result;
                showMemberMenu((View) objects[0], (String) objects[1]);
                break;
            case 118:
                getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
                hideKeyboard();
                break;
            case 123:
                showLoading();
                break;
            case 124:
                hideLoading();
                break;
            case 143: // Forward
                Object[] params = (Object[]) result;
                // Keeps the forwarded items for getParam 138, then passes the whole result to the
                // activity.
                forwardItems = (ArrayList<String>) params[2];
                ((TP_ChannelDetailActivity) getActivity()).onResult(result, tag);
                break;
            case 201:
                messageAdapter.appendMessage((MessageBean) result);
                break;
            case 1000:
                openImageSelector();
                break;
            case 1001: // video
                openVideoPlayer();
                break;
            case 1002: // new red package
                openRedEditor();
                break;
            default:
                break;
        }
    }

    private void openRedPackage(RedpackageBean redpackageBean) {
        // Status 1 only shows a toast; status 2 with grabFlag other than 1 needs both channel
        // coordinates set and AppUtils.isNearby true for the activity's distance, otherwise a
        // toast and no screen.
        if (redpackageBean.getRpStatus() == 1) {
            SApplication.showToast((Object) R.string.toast_not_begin);
            return;
        } else if (redpackageBean.getRpStatus() == 2 && redpackageBean.getGrabFlag() != 1) {
            ChannelDetailBean detail = getChannelDetail();
            boolean locationGrab = !AppUtils.isEmptyString(detail.getLocaltionLat()) && !AppUtils.isEmptyString(detail.getLocationLon()) && AppUtils.isNearby(
                    Double.parseDouble(detail.getLocaltionLat()),
                    Double.parseDouble(detail.getLocationLon()), ((TP_ChannelDetailActivity) getActivity()).validValidDistancePlaceholder);
            if (!locationGrab) {

                SApplication.showToast((Object) R.string.toast_getred_site_channel);
                return;
            }
        }

        Intent intent = new Intent(getActivity(), FindARRedPackageActivity.class);
        // For status 2 the countdown is (start time minus server time) capped at 30000 and divided
        // by 1000: 12500 gives 12, 45000 gives 30.
        if (redpackageBean.getRpStatus() == 2) {
            intent.putExtra("name", redpackageBean.getSendPeople());

            long startTime = AppUtils.parseDateTime(redpackageBean.getStartTime());
            long delta = startTime - redpackageBean.getServerTime();
            delta = delta > 30000l ? 30000l : delta;
            redpackageBean.setCountdown((int) (delta / 1000l));
        } else if (redpackSenderMessage != null) {
            redpackageBean.setFromUserIcon(redpackSenderMessage.getUserIcon());
            redpackageBean.setSendPeople(redpackSenderMessage.getSender_name());
            intent.putExtra("name", redpackSenderMessage.getSender_name());
        }

        // A negative or zero countdown, such as a start time already past, becomes 0.
        if (redpackageBean.getCountdown() < 1) {
            redpackageBean.setCountdown(0);
        }

        intent.putExtra("channel_id", channelId);
        intent.putExtra("redpacket", redpackageBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void openRedEditor() {
        Intent intent = new Intent(getActivity(), RedEditActivity.class);
        intent.putExtra("channelId", channelId);
        // Request code 4, with a bottom slide-in for the new screen.
        startActivityForResult(intent, 4);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    private void openPinnedList() {
        Intent intent = new Intent(getActivity(), PinnedSectionListActivity.class);
        intent.putExtra("channel_id", channelId);
        // Request code 5; the member picked there comes back in onActivityResult case 5 as a
        // mention.
        startActivityForResult(intent, 5);
        getActivity().overridePendingTransition(R.anim.push_bottom_in_400, 0);
    }

    private void showMemberMenu(View src, String userId) {
        // The popup appears only for a member of role other than 1 when that member has role 4 or
        // the current user has role 1; a member of role 1 never gets it.
        final TP_ChannelDetailActivity activity = (TP_ChannelDetailActivity) getActivity();
        selectedMember = activity.getMember(userId);
        if (selectedMember != null) {
            if (selectedMember.getRoleType() != 1 &&
                    (selectedMember.getRoleType() == 4 || activity.getRoleType() == 1)) {
                final View menuView = View.inflate(getActivity(), R.layout.view_channel_longpopup, null);

                bindSilentButton(activity, selectedMember, menuView, R.id.btn_slient_10m, R.id.v_slient_10m);
                bindSilentButton(activity, selectedMember, menuView, R.id.btn_slient1, R.id.v_slient1);

                menuView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissMemberMenu();
                        activity.onResult(selectedMember, -10);
                    }
                });

                // The popup is narrower (space_140 instead of space_245) for a muted member, since
                // bindSilentButton then hides the second mute button.
                memberPopup = new PopupWindow(menuView,
                        selectedMember.getSilentFlag() == 2 ? getResources().getDimensionPixelSize(R.dimen.space_140) :
                                getResources().getDimensionPixelSize(R.dimen.space_245), WindowManager.LayoutParams.WRAP_CONTENT);
                memberPopup.setFocusable(true);
                memberPopup.setOutsideTouchable(true);
                // A non-null background together with outside-touchable lets a tap outside dismiss
                // the popup on older platform versions.
                memberPopup.setBackgroundDrawable(new BitmapDrawable());
                int[] location = new int[2];
                src.getLocationOnScreen(location);
                int y = location[1];
                // Placed just past the right edge of the tapped view and raised by the space_10
                // dimension above its top.
                memberPopup.showAtLocation(src, Gravity.NO_GRAVITY, location[0] + src.getWidth(), y - getResources().getDimensionPixelSize(R.dimen.space_10));
            }
        }
    }

    private void bindSilentButton(final TP_ChannelDetailActivity activity, final TP_MemberInfoBean member, View menuView, final int R_id_btn_slient, int R_id_v_slient) {
        // For a muted member (flag 2) the 10-minute button becomes the cancel-mute button and the
        // other button and its divider are hidden; for others both stay as laid out.
        Button button = (Button) menuView.findViewById(R_id_btn_slient);
        if (member.getSilentFlag() == 2) {
            if (R_id_btn_slient == R.id.btn_slient_10m) {    // 取消禁言
                button.setText(R.string.btn_cancel_silent2);
                button.setVisibility(View.VISIBLE);
                menuView.findViewById(R_id_v_slient).setVisibility(View.VISIBLE);
            } else {
                menuView.findViewById(R_id_v_slient).setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is chosen at tap time: the 10-minute button sends -9 to cancel when the
                // member is muted and -7 otherwise, and the other button always sends -8.
                dismissMemberMenu();
                switch (R_id_btn_slient) {
                    case R.id.btn_slient_10m:
                        activity.onResult(member, member.getSilentFlag() == 2 ? -9 : -7);
                        break;
                    case R.id.btn_slient1:
                        activity.onResult(member, -8);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void dismissMemberMenu() {
        // Safe to call with no popup created or already closed.
        if (memberPopup != null && memberPopup.isShowing()) {
            memberPopup.dismiss();
        }
    }

    @Override
    public void onPause() {
        // Lets the adapter handle any playing item before the fragment pauses.
        messageAdapter.clickPlayingView();
        super.onPause();
    }

    @Override
    protected ChannelPresenter getController() {
        return chatPresenter;
    }

    @Override
    protected void initListener() {
        messageListView.setonRefreshListener(new BounceHeadListView.RefreshListener() {

            @Override
            public void onRefresh() {
                // Normal transcript mode scrolls to the bottom only when already there, so
                // prepended history does not pull the view down.
                messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                if (noMoreHistory) {
                    // With no more history, the header is closed after a 500 ms pause on a
                    // background thread, posted back to the main thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    messageListView.onRefreshComplete();
                                }
                            });
                        }
                    }).start();
                } else {
                    // Next older page starts at the current count, for example offset 20 after one
                    // full page.
                    chatPresenter.loadChannelMessages(channelId, messageAdapter.getCount(), 20);
                }
            }
        });

        messageListView.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        aiteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps within 1000 ms of the previous one are ignored.
                if (AppUtils.isRapidRepeat(1000)) {
                    return;
                }
                // The tag holds the uuid of the mentioning message; the list jumps there only if
                // the adapter still holds it, and the button is cleared and hidden either way.
                Object tag = aiteButton.getTag();
                if (tag != null) {
                    int position = messageAdapter.indexOfUuid(tag.toString());
                    if (position >= 0) {
                        messageListView.setSelection(position);
                    }
                }
                aiteButton.setTag(null);
                aiteButton.setVisibility(View.GONE);
            }
        });

        inputView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                inputView.getWindowVisibleDisplayFrame(rect);
            }
        });

        countdownText.setOnClickListener(this);
        countdownImage.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_CLEAR_HISTORY");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_SILENT");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_CANEL_SILENT");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
        // From API 33 a receiver needs an export flag, so it is registered as not exported; older
        // versions limit senders with the app's internal broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(channelReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(channelReceiver, intentFilter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        receiverRegistered = true;
    }

    public boolean hideKeyboard() {
        // Returns what inputView.hideFooter reports, after the soft keyboard is hidden.
        SystemUtils.hideKeyboard(getActivity(), inputView);
        return inputView.hideFooter();
    }

    private void sendMessage(final MessageBean messageInfoBean) {
        chatPresenter.saveMessage(messageInfoBean);
    }

    private void openImageSelector() {
        Intent intent = new Intent(getActivity(), ImgSelectActivity.class);
        // Up to 9 images; the list comes back in onActivityResult case 10.
        intent.putExtra("is_select_num", 9);
        startActivityForResult(intent, 10);
    }

    private void openVideoPlayer() {
        Intent intent = new Intent(getActivity(), ChannelVideoActivity.class);
        // The isChat extra is what the receiver's video branch checks before sending the recorded
        // path.
        intent.putExtra("isChat", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    /**
     * description: notice adapter
     */
    private void showHistoryMessages(final List<MessageBean> list) {
        // Closes the refresh header first, even when the page is null.
        messageListView.onRefreshComplete();
        if (list != null) {

            // Scans unread messages with a non-empty imageSpan JSON array for an entry whose
            // userName or userId equals the channel nickname, or whose non-empty userId equals the
            // account id.
            String name = SApplication.getInstance().getChannelNickName(channelId);
            String id = SApplication.getInstance().getAccount().getId();
            for (MessageBean bean : list) {
                if (bean.isImageSpanRead()) {
                    continue;
                }
                String json = bean.getImageSpan();
                if (AppUtils.isEmptyString(json)) {
                    continue;
                }
                try {
                    JSONArray imageSpan = new JSONArray(json);
                    int len = imageSpan.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = imageSpan.optJSONObject(i);
                        String userName = obj.optString("userName");
                        String userId = obj.optString("userId");
                        if (name.equals(userName) || name.equals(userId)
                                || (!AppUtils.isEmptyString(userId) && id.equals(userId))) {
                            // The first matching message becomes the @ button's target, and both
                            // loops stop.
                            aiteButton.setTag(bean.getUuid());
                            aiteButton.setText(SApplication.getInstance().getResources().getString(R.string.tv_aite_me, bean.getSender_name()));
                            aiteButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (aiteButton.getTag() != null) {
                    break;
                }
            }

            // Older messages go to the top of the adapter.
            messageAdapter.prependMessages(list);

            // A short page means the end: paging stops and the refresh listener is removed, so
            // older history is no longer requested.
            if (list.size() < 20) {
                noMoreHistory = true;
                messageListView.setonRefreshListener(null);
                // With fewer than 20 rows in all, the list goes to the end; otherwise it goes to
                // the list.size() row, for example row 7 after a page of 7 onto 40 rows.
                if (messageAdapter.getCount() < 20) {
                    messageListView.setSelection(messageAdapter.getCount());
                } else {
                    messageListView.setSelection(list.size());
                }
            } else {
                // A full page selects row 20, the first message that was on screen before the
                // prepend.
                messageListView.setSelection(20);
            }
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Result code 100 counts as success like RESULT_OK.
        if (result == Activity.RESULT_OK || result == 100) {
            switch (request) {
                case 5:
                    if (data != null) {
                        MemberInfoBean member = (MemberInfoBean) data.getSerializableExtra("data");
                        // A member already in addedUserIds is not inserted a second time.
                        if (!addedUserIds.contains(member.getUserId())) {
                            addedUserIds.add(member.getUserId());
                            inputView.insertAtUser(member.getUserId(), member.getUserNickName());
                        }
                    }
                    break;
                case 10: {
                    // The picker list replaces the field before sendImages, which reads it through
                    // getParam tag -6.
                    selectedMediaPaths = data.getStringArrayListExtra("select_Img_List");
                    this.chatPresenter.sendImages();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only when initListener registered the receiver.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(channelReceiver);
        }
        messageAdapter.stopRecording();
        super.onDestroy();
    }

    @Override
    public void scrollToBottom(Object report) {
        // Jumps to the last row of the adapter.
        messageListView.setSelection(messageAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        // Taps on the countdown text or image both broadcast error code type 2.
        switch (v.getId()) {
            case R.id.tp_chat_bg_daojishi_img:
            case R.id.tp_chat_bg_daojishi_tv:
                sendErrorCode(2);
                break;
            default:
                break;
        }
    }
}
