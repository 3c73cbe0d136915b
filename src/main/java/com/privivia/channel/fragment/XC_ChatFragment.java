/*
 * Shows one channel's chat list and input bar inside XC_ChannelDetailActivity, which the code
 * casts its host activity to throughout. initData binds the views, builds a RedPacketChatPresenter
 * and a ChatMessageAdapter, and asks the presenter for the first page of 20 messages. The fragment
 * hands state out through getParam and takes results in through onResult; both are keyed by
 * integer request codes. A broadcast receiver is registered in initListener and removed in
 * onDestroy. It feeds new, updated and failed messages, silence changes, recorded video paths and
 * history clears into the adapter and input view. Pull-to-refresh prepends older pages until one
 * comes back with fewer than 20 rows, and a loaded message that mentions the current user shows
 * the at-button, which jumps to that message.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.RedPacketChatPresenter;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.ui.channel.ChannelVideoActivity;
import com.privivia.channel.ui.PinnedSectionListActivity;
import com.privivia.channel.ui.red.FindARRedPackageActivity;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.AppUtils;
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
 * The lint suppression is needed because the class keeps a constructor that takes a Context. The
 * framework recreates fragments through the empty constructor, which leaves appContext null.
 */
@SuppressLint("ValidFragment")
public class XC_ChatFragment extends BaseHomeFragment implements View.OnClickListener, ImageLoader.ImageLoadCallback {
    private BounceHeadListView listView;
    private ChatMessageAdapter adapter;
    private TP_ChatInputView inputView;
    private Button atButton;
    /**
     * This field is static, so every instance shares it. The most recent newInstance call decides
     * which callback the next adapter receives in initData.
     */
    private static HackyViewPagerView.PagerCallback viewPagerCallback;
    /**
     * Set once a page shorter than 20 messages arrives. After that, a refresh only plays the
     * completion animation instead of loading.
     */
    private boolean noMoreData;
    /**
     * Handed out for request code -6. The image selector result replaces this list, and the video
     * broadcast clears it and adds the single recorded path.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<String>();
    private RedPacketChatPresenter presenter;
    private boolean receiverRegistered;
    /**
     * User ids already inserted as mentions from the pinned list. Picking the same member again
     * inserts nothing.
     */
    private Set<String> selectedUserIds = new HashSet<>();
    /**
     * Returned for request code 138. It is replaced by the third element of the array that arrives
     * with result code 143.
     */
    private ArrayList<String> selectedList = new ArrayList<String>();
    private XC_SmallTownStoryBean storyBean;
    private XC_ChannelDetailActivity channelActivity;
    private int visibleCount = 8;
    /**
     * Member whose long-press menu is open. The menu's delete button forwards it to the activity.
     */
    private TP_MemberInfoBean selectedMember;
    private PopupWindow popupWindow;
    private int defaultPosition = -1;
    private RelativeLayout countdownLayout;
    private TextView countdownText;
    private ImageView countdownImage;
    /**
     * Message whose red packet is being opened. Code -15 sets it and -12 clears it. getParam
     * returns it for -14, and handleRedpacket copies the sender's icon and name from it.
     */
    private MessageBean senderMessage;
    private Context appContext;

    public XC_ChatFragment() { }

    /**
     * The context is kept for sendErrorCode, so fragments made through the no-argument constructor
     * fall back to their activity for that broadcast.
     */
    public  XC_ChatFragment(Context context) {
        appContext=context;
    }

    /**
     * Each action is matched by exact string, and the first matching branch wins. The video branch
     * also requires a true isChat extra, so video broadcasts without that flag fall through to the
     * later checks.
     */
    BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE".equals(action)) {
                handleUpdateMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
                handleAddMessage(intent);
            } else if ("com.privivia.channel.constant.ACTION_SILENT".equals(action)) {
                ((XC_ChannelDetailActivity) getActivity()).silentFlag = 2;
                // Silence uses 2 and cancelling uses 1. The same value is written to the
                // activity's silentFlag so that later reads of the flag agree with the input view.
                inputView.setSilent(2);

            } else if ("com.privivia.channel.constant.ACTION_CANEL_SILENT".equals(action)) {
                ((XC_ChannelDetailActivity) getActivity()).silentFlag = 1;
                inputView.setSilent(1);

            } else if (intent.getBooleanExtra("isChat", false) && "com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)) {
                // The list is emptied first so that sendVideos sees only the recorded path. The
                // list is then scrolled to its last row.
                selectedImagePaths.clear();
                selectedImagePaths.add(intent.getStringExtra("path"));
                presenter.sendVideos();
                listView.setSelection(adapter.getCount() - 1);
            } else if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
                String uid = intent.getStringExtra("userId");
                // The screen closes only when the account that left is the current one. Exits by
                // other members are ignored here.
                if (SApplication.getInstance().getAccountId().equals(uid)) {
                    getActivity().finish();
                }
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_VCARD".equals(action)) {
                adapter.updateSenderName(intent.getStringExtra("name"));
            } else if ("com.privivia.channel.constant.ACTION_CLEAR_HISTORY".equals(action)) {
                String channelId = intent.getStringExtra("channel_id");
                // Only clears for this channel. Rows older than the time extra, which defaults to
                // 0, are removed, and the at-button is hidden because the message it points to may
                // be gone.
                if (!AppUtils.isEmptyString(channelId) && channelId.equals(XC_ChatFragment.this.channelId)) {
                    adapter.removeMessagesBefore(intent.getLongExtra("time", 0));
                    atButton.setVisibility(View.GONE);
                }
            } else if ("action_mes_state_failure".equals(action)) {
                MessageBean messageBean = (MessageBean) intent.getSerializableExtra("messagebean");
                // The bean from the intent is used only for its id. The state applied comes from
                // the database row with that id.
                messageBean = ChannelDatabase.getInstance().queryMessageById(messageBean.getMessageId());
                handleFailedMessage(messageBean);
            }
        }
    };

    /**
     * Appends only messages that belong to this channel. It also marks the channel's chat messages
     * read at once, since they arrive while this screen is showing.
     */
    private void handleAddMessage(Intent intent) {
        MessageBean messageBean = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(messageBean.getChannelId())) {
            adapter.appendMessage(messageBean);
            ChannelDatabase.getInstance().markChatMessagesRead(messageBean.getChannelId());
        }
    }

    private void handleUpdateMessage(Intent intent) {
        MessageBean messageBean = (MessageBean) intent.getSerializableExtra("messagebean");
        if (channelId.equals(messageBean.getChannelId())) {
            adapter.updateMessageState(messageBean);
        }
    }

    /**
     * Updates the row only when the failed message is in this channel, was sent by the current
     * account and has type chat. All other failures are ignored.
     */
    private void handleFailedMessage(MessageBean messageBean) {
        if (channelId.equals(messageBean.getChannelId())) {
            if (messageBean.getSenderid().equals(SApplication.getInstance().getAccountId())) {
                if ("chat".equals(messageBean.getMsgType()))
                    adapter.updateMessageState(messageBean);
            }
        }
    }

    /**
     * Stores the callback in the shared static field and returns a fragment that keeps the given
     * context for sendErrorCode.
     */
    public static XC_ChatFragment newInstance(Context appContext, HackyViewPagerView.PagerCallback callback) {
        viewPagerCallback = callback;
        return new XC_ChatFragment(appContext);
    }

    /**
     * A host of another type leaves channelActivity null; the cast exception is only printed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            channelActivity = (XC_ChannelDetailActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tp_fragment_chat_detail;
    }

    /**
     * The first load passes adapter.getCount() as the offset, which is 0 for the fresh adapter,
     * and a page size of 20. showMessages uses the same 20 to detect the last page.
     */
    @Override
    protected void initData() {

        countdownLayout= (RelativeLayout) findView(R.id.tp_chat_bg_daojishi_ll);
        countdownText= (TextView) findView(R.id.tp_chat_bg_daojishi_tv);
        countdownImage=(ImageView) findView(R.id.tp_chat_bg_daojishi_img);
        atButton = (Button) findView(R.id.btn_aite);
        inputView = (TP_ChatInputView) findView(R.id.tp_chat_input);
        inputView.removeRedPackageFunction();
        storyBean = channelActivity.getSameChannelBean();
        /**************** 初始化listview **********************/
        listView = (BounceHeadListView) findView(R.id.chatListView);
        listView.setHeaderDividersEnabled(false);
        listView.setPadding(0,0,0,0);
        listView.setFooterDividersEnabled(false);
        listView.setShowTime(false);
        listView.setShowAnim(false);
        listView.setFootVisiable(View.INVISIBLE);
        // channelId is taken from the bundle key id here. onBeforeInit falls back to the intent's
        // channel_id only when channelId is empty.
        channelId = savedBundle.getString("id");

        presenter = new RedPacketChatPresenter(this);
        inputView.setUpdateUI(presenter);
        // Copies the activity's current silence state once. Later changes arrive through the
        // silence broadcasts.
        inputView.setSilent(((XC_ChannelDetailActivity) getActivity()).silentFlag);
        adapter = new ChatMessageAdapter(getActivity(), this, viewPagerCallback);
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        adapter.setActionListener(this);
        adapter.setTipState(channelActivity.getRoleType());
        prepareLoading(true);
        ensureNoticeBoard();
        presenter.loadChannelMessages(channelId, adapter.getCount(), 20);
        presenter.createTextMessage(channelId);
        ChannelDatabase.getInstance().markChatMessagesRead(channelId);
    }
    /**
     * With neither the constructor context nor an activity present, nothing is broadcast. The code
     * travels in the type extra; for example, the countdown views send 2.
     */
    private void sendErrorCode(final int errCode){
        Context context = appContext != null ? appContext : getActivity();
        if (context != null)
            context.sendBroadcast(new Intent("action_error_code_99007").putExtra("type", errCode));
    }
    /**
     * Inserts the channel's notice-board notify message only when the database has none. Repeated
     * calls therefore add no duplicates.
     */
    private void ensureNoticeBoard() {
        if (!ChannelDatabase.getInstance().hasNoticeBoardMessage(channelId)) {
            String title = "公告牌";
            ChannelDatabase.getInstance().insertNotifyMessage(channelId, title, "noticeBoard", 0, true);
        }
    }

    /**
     * Returns an empty bean when the activity has no detail yet, so callers can call getters
     * without checking for null. The coordinates are then whatever the empty bean holds.
     */
    private ChannelDetailBean getChannelDetail() {
        XC_ChannelDetailActivity activity = (XC_ChannelDetailActivity) getActivity();
        ChannelDetailBean channelBean = activity.getChannelDetail();
        if (channelBean == null)
            return new ChannelDetailBean();
        return channelBean;
    }

    /**
     * Several codes return constants, such as -4 giving 1, 175 giving 6 and -2 giving 2. Every
     * code not listed falls through to inputView.getInputValue, so a new code must be added above
     * the default or it will be answered by the input view.
     */
    @Override
    public Object getParam(int reqCode) {
        switch (reqCode) {
            case -1:
                return channelId;
            case 202:
                return getChannelDetail().getLocaltionLat();
            case 169:
                return ((XC_ChannelDetailActivity) getActivity()).validDistance;
            case 203:
                return getChannelDetail().getLocationLon();
            case -4:
                return 1;
            case -5:
                return savedBundle.getString("name");
            case 175:
                return 6;
            case -2:
                return 2;
            case -9:
                // The bundle's num value, or 0 when the key is absent.
                return savedBundle.getInt("num", 0);
            case 138:
                return selectedList;
            case 131:
                return listView;
            case -6:
                return selectedImagePaths;
            case -14:
                return senderMessage;
            case -12:
                return inputView.getPosList();
            default:
                return inputView.getInputValue(reqCode);
        }
    }

    /**
     * Codes not listed are ignored. Code 143 keeps the third array element as selectedList and
     * then passes the whole array on to the activity.
     */
    @Override
    public void onResult(Object data, int reqCode) {
        switch (reqCode) {
            case 201:
                adapter.appendMessage((MessageBean) data);
                break;
            case 2:
                showMessages((List<MessageBean>) data);
                break;
            case -16:
                hideLoading();
                ((XC_ChannelDetailActivity) getActivity()).hideAllUi();
                break;
            case 102:
                adapter.updateMessageState((MessageBean) data);
                break;
            case 124:
                hideLoading();
                break;
            case 143:
                selectedList = (ArrayList<String>) ((Object[]) data)[2];
                ((XC_ChannelDetailActivity) getActivity()).onResult(data, reqCode);
                break;
            case -13:
                handleRedpacket((RedpackageBean) data);
                // Loading is hidden 300 ms later on the fragment's handler, after handleRedpacket
                // has either shown a toast or started the red-packet screen.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                }, 300);
                break;
            case -100:
                resendMessage((MessageBean) data);
                break;
            case 1000:
                openImageSelector();
                break;
            case 1001:
                openVideoRecorder();
                break;
            case 1002:
                openRedEditor();
                break;
            case 118:
                getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
                closeInput();
                break;
            case -101:
                openPinnedList();
                break;
            case -15:
                // -15 keeps the tapped message so its sender fills the packet details. -12 clears
                // the sender and fetches the channel's packet by channel id instead.
                senderMessage = (MessageBean) data;
                presenter.loadRedPacketFromMessage();
                break;
            case -12:
                senderMessage = null;
                presenter.fetchRedPacket(channelId);
                break;
            case 113:
                Object[] from = (Object[]) data;
                showLongPressMenu((View) from[0], (String) from[1]);
                break;
            case 123:
                showLoading();
                break;
        }
    }

    /**
     * Request code 5 matches the branch in onActivityResult that inserts the picked member as a
     * mention.
     */
    private void openPinnedList() {
        Intent intent = new Intent(getActivity(), PinnedSectionListActivity.class);
        intent.putExtra("channel_id", channelId);
        startActivityForResult(intent, 5);
        getActivity().overridePendingTransition(R.anim.push_bottom_in_400, 0);
    }

    /**
     * Opens the red-packet editor with the bundle's name and channel_id under request code 4.
     */
    public void openRedEditor() {
        Intent intent = new Intent(getActivity(), RedEditActivity.class);
        intent.putExtra("channelName", savedBundle.getString("name"));
        intent.putExtra("channelId", savedBundle.getString("channel_id"));
        startActivityForResult(intent, 4);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    /**
     * Status 1 shows the not-begun toast. Status 2 shows the location toast when grabFlag is not 1
     * and the user is not within validDistance of the channel's coordinates. Every other case
     * opens the red-packet screen; status 2 gets a countdown, and any other status takes the
     * sender details from senderMessage when it is set.
     */
    private void handleRedpacket(RedpackageBean redPackage) {
        if (redPackage.getRpStatus() == 1) {
            SApplication.showToast((Object) R.string.toast_not_begin);
        } else if (redPackage.getRpStatus() == 2 && redPackage.getGrabFlag()!=1 && !AppUtils.isNearby(Double.parseDouble(getChannelDetail().getLocaltionLat()), Double.parseDouble(getChannelDetail().getLocationLon()), ((XC_ChannelDetailActivity) getActivity()).validDistance)) {
            SApplication.showToast((Object) R.string.toast_getred_site_channel);
        } else {
            Intent intent = new Intent(getActivity(), FindARRedPackageActivity.class);
            if (redPackage.getRpStatus() == 2) {
                intent.putExtra("name", redPackage.getSendPeople());
                long countdown = AppUtils.parseDateTime(redPackage.getStartTime()) - redPackage.getServerTime();
                // The gap in milliseconds is capped at 30000 before it is converted to whole
                // seconds. A start 45000 ms ahead gives 30, and one 12500 ms ahead gives 12.
                int seconds = (int) ((countdown > 30 * 1000 ? 30 * 1000 : countdown) / 1000);
                redPackage.setCountdown(seconds);
            } else {
                if (senderMessage != null) {
                    redPackage.setFromUserIcon(senderMessage.getUserIcon());
                    redPackage.setSendPeople(senderMessage.getSender_name());
                    intent.putExtra("name", senderMessage.getSender_name());
                }
            }
            // A start time already past gives a negative gap, and this clamps it to 0.
            if (redPackage.getCountdown() < 1)
                redPackage.setCountdown(0);
            intent.putExtra("channel_id", channelId);
            intent.putExtra("redpacket", redPackage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Looks the member up through the activity, builds the popup from its layout and binds both
     * silence buttons and the delete button. The popup is then placed just right of the tapped
     * view and slightly above it.
     */
    private void showLongPressMenu(View clickView, String userId) {
        final XC_ChannelDetailActivity activity = (XC_ChannelDetailActivity) getActivity();
        selectedMember = activity.getMember(userId);
        // The long-press menu is never shown for members of role 1. Members of roles other than 4
        // only get it when the current user is an admin (roleType 1).
        if (selectedMember == null || selectedMember.getRoleType() == 1)
            return;
        if (selectedMember.getRoleType() != 4 && activity.roleType != 1)
            return;
        View contentView = View.inflate(getActivity(), R.layout.view_channel_longpopup, null);
        bindSilentButtons(activity, selectedMember, contentView, R.id.btn_slient_10m, R.id.v_slient_10m);
        bindSilentButtons(activity, selectedMember, contentView, R.id.btn_slient1, R.id.v_slient1);
        contentView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                activity.onResult(selectedMember, -10);
            }
        });

        // The narrower space_140 width is used when the member is already silenced, because
        // bindSilentButtons then leaves only one visible button.
        popupWindow = new PopupWindow(contentView, selectedMember.getSilentFlag() == 2 ?
                getResources().getDimensionPixelSize(R.dimen.space_140) :
                getResources().getDimensionPixelSize(R.dimen.space_245), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that outside touches dismiss the popup, which
        // PopupWindow needs on older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] pos = new int[2];
        clickView.getLocationOnScreen(pos);
        // x is the view's left edge on screen plus its width, and y is its top minus space_10.
        popupWindow.showAtLocation(clickView, Gravity.NO_GRAVITY, pos[0] + clickView.getWidth(),
                pos[1] - getResources().getDimensionPixelSize(R.dimen.space_10));
    }

    /**
     * For a silenced member (flag 2), the 10m button turns into a cancel button and the other
     * button and its divider are hidden. Otherwise the layout's defaults stay. On a click, the
     * popup is dismissed and the member is sent to the activity with -9 or -7 for the 10m button,
     * depending on the flag read at click time, or with -8 for btn_slient1.
     */
    private void bindSilentButtons(final XC_ChannelDetailActivity activity, final TP_MemberInfoBean memberInfo,
                                   View contentView, final int buttonId, final int viewId) {
        Button btn = (Button) contentView.findViewById(buttonId);
        if (memberInfo.getSilentFlag() == 2) {
            if (buttonId == R.id.btn_slient_10m) {
                btn.setText(R.string.btn_cancel_silent2);
                btn.setVisibility(View.VISIBLE);
                contentView.findViewById(viewId).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(viewId).setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
            }
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                switch (buttonId) {
                    case R.id.btn_slient_10m:
                        activity.onResult(memberInfo, memberInfo.getSilentFlag() == 2 ? -9 : -7);
                        break;
                    case R.id.btn_slient1:
                        activity.onResult(memberInfo, -8);
                        break;
                }
            }
        });
    }

    /**
     * A null popup or one that is not showing is left alone, so every menu button can call this.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    @Override
    public void onPause() {
        // Resets the adapter's playing state before the fragment pauses.
        adapter.resetPlayingState();
        super.onPause();
    }

    @Override
    protected void onBeforeInit() {
        // Used only when channelId is empty; it then falls back to the activity intent's
        // channel_id.
        if (AppUtils.isEmptyString(channelId))
            channelId = getActivity().getIntent().getStringExtra("channel_id");
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    /**
     * Refresh switches the list to TRANSCRIPT_MODE_NORMAL so that prepended history does not drag
     * the list to the bottom. With noMoreData set, a worker thread waits 500 ms and then posts
     * onRefreshComplete to the handler so the header closes. Otherwise the next page of 20 is
     * loaded, using the current row count as the offset.
     */
    @Override
    protected void initListener() {
        listView.setonRefreshListener(new BounceHeadListView.RefreshListener() {
            @Override
            public void onRefresh() {
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                if (noMoreData) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                public void run() {
                                    listView.onRefreshComplete();
                                }
                            });
                        }
                    }).start();
                } else
                    presenter.loadChannelMessages(channelId, adapter.getCount(), 20);
            }
        });

        listView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInput();
            }
        });

        atButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the previous one are ignored.
                if (AppUtils.isRapidRepeat(1000))
                    return;
                // The tag holds the uuid of the message that mentioned the user, set in
                // showMessages. The list scrolls there only if the adapter still has that row, and
                // the button is cleared and hidden either way.
                Object seqTag = atButton.getTag();
                if (seqTag != null) {
                    int pos = adapter.indexOfUuid(seqTag.toString());
                    if (pos >= 0)
                        listView.setSelection(pos);
                }
                atButton.setTag(null);
                atButton.setVisibility(View.GONE);
            }
        });

        inputView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        inputView.getWindowVisibleDisplayFrame(r);
                    }
                });
        countdownText.setOnClickListener(this);
        countdownImage.setOnClickListener(this);

        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_CLEAR_HISTORY");
        filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        filter.addAction("com.privivia.channel.constant.ACTION_SILENT");
        filter.addAction("com.privivia.channel.constant.ACTION_CANEL_SILENT");
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
        filter.addAction("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
        filter.addAction("action_mes_state_failure");
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits delivery to the app's own broadcasts.
        // Earlier versions instead require senders to hold the app's INTERNAL_BROADCAST
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(channelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(channelReceiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        // Lets onDestroy unregister only a receiver that was actually registered.
        receiverRegistered = true;
    }

    /**
     * Hides the keyboard first, then returns whatever inputView.hideFooter reports.
     */
    public boolean closeInput() {
        SystemUtils.hideKeyboard(getActivity(), inputView);
        return inputView.hideFooter();
    }

    private void resendMessage(MessageBean data) {
        presenter.dispatchMessage(data);
    }

    /**
     * Allows up to 9 images under request code 10. The selected paths come back in
     * onActivityResult.
     */
    private void openImageSelector() {
        Intent intent = new Intent(getActivity(), ImgSelectActivity.class);
        intent.putExtra("is_select_num", 9);
        startActivityForResult(intent, 10);
    }

    /**
     * Started without a result. The recorded path comes back through the receiver's video branch,
     * which handles it only when the broadcast carries a true isChat extra.
     */
    private void openVideoRecorder() {
        Intent intent = new Intent(getActivity(), ChannelVideoActivity.class);
        intent.putExtra("isChat", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    /**
     * The refresh header is completed first, even when data is null. The page is scanned for the
     * first message whose imageSpan JSON array names the user by nickname, by userId equal to the
     * nickname, or by a present userId equal to the account id. Messages whose spans are already
     * read, or that have no spans, are skipped.
     */
    private void showMessages(List<MessageBean> data) {
        listView.onRefreshComplete();
        if (data == null)
            return;

        String nick = SApplication.getInstance().getChannelNickName(channelId);
        String accountId = SApplication.getInstance().getAccount().getId();
        for (MessageBean message : data) {
            if (message.isImageSpanRead())
                continue;
            String imageSpan = message.getImageSpan();
            if (AppUtils.isEmptyString(imageSpan))
                continue;
            JSONArray array;
            try {
                array = new JSONArray(imageSpan);
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.optJSONObject(i);
                    String name = object.optString("userName");
                    String uid = object.optString("userId");
                    if (nick.equals(name) || nick.equals(uid) || (!AppUtils.isEmptyString(uid) && accountId.equals(uid))) {
                        atButton.setTag(message.getUuid());
                        atButton.setText(SApplication.getInstance().getResources().getString(R.string.tv_aite_me,
                                message.getSender_name()));
                        atButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The check reads the button's tag, so a mention found on an earlier page and not yet
            // tapped also ends the scan.
            if (atButton.getTag() != null)
                break;
        }
        // Selection keeps the first previously loaded row at the top. A full page of 20 selects
        // row 20. A short page of 8 added to 40 rows selects row 8, and when the total stays under
        // 20 the list goes to its end instead.
        adapter.prependMessages(data);
        if (data.size() < 20) {
            noMoreData = true;
            // Removing the listener stops any further pull-to-refresh loads once the oldest page
            // has arrived.
            listView.setonRefreshListener(null);
            if (adapter.getCount() < 20) {
                listView.setSelection(adapter.getCount());
                return;
            }
            listView.setSelection(data.size());
            return;
        }
        listView.setSelection(20);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 100 is accepted as well as RESULT_OK.
        if (resultCode == Activity.RESULT_OK || resultCode == 100) {
            switch (requestCode) {
                case 5:
                    if (data != null) {
                        MemberInfoBean memberInfo = (MemberInfoBean) data.getSerializableExtra("data");
                        // A member picked from the pinned list is inserted as a mention only once
                        // per user id.
                        if (!selectedUserIds.contains(memberInfo.getUserId())) {
                            selectedUserIds.add(memberInfo.getUserId());
                            inputView.insertAtUser(memberInfo.getUserId(), memberInfo.getUserNickName());
                        }
                    }
                    break;
                case 10:   // 图片处理
                    // The selector's list replaces the field, and sendImages then reads it through
                    // getParam(-6).
                    selectedImagePaths = data.getStringArrayListExtra("select_Img_List");
                    presenter.sendImages();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only when initListener completed registration, then releases the adapter's
        // player before the fragment is destroyed.
        if (receiverRegistered)
            getActivity().unregisterReceiver(channelReceiver);
        adapter.releasePlayer();
        super.onDestroy();
    }

    @Override
    public void scrollToBottom(Object data) {
        // Jumps to the last row of the adapter.
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onClick(View view) {
        // Both countdown views send the same error code 2 broadcast through sendErrorCode.
        switch (view.getId()) {
            case R.id.tp_chat_bg_daojishi_tv:
            case R.id.tp_chat_bg_daojishi_img:
                sendErrorCode(2);
                break;
        }
    }
}
