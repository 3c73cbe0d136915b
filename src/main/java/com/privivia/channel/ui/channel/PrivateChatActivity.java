/*
 * Runs a one-to-one chat. History is read from the local store in pages of PAGE_SIZE through
 * ChatMessageSender, and live changes arrive by broadcast. The sender asks for its inputs through
 * getParam by flag code: for example, -1 gives the chat id and -6 the selected paths. It reports
 * back through onResult, where 2 delivers a page of history and 102 a changed message.
 * selectedPaths is shared: onActivityResult or the video broadcast fill it before sendImages or
 * sendVideos runs. Unread marks for this chat are cleared on opening and on each message for it
 * that arrives.
 */
package com.privivia.channel.ui.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.BounceHeadListView;
import com.privivia.channel.view.ChatInputView;
import com.privivia.channel.view.HackyViewPagerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊页面：与一位用户的聊天（extras: id 对方用户id, name 对方昵称, userIcon 对方头像）。
 * 聊天记录读本地库，收到的消息由广播送来；发送走 ChatMessageSender，chatType 为 1。
 */
public class PrivateChatActivity extends SwipeBackFragmentActivity implements View.OnClickListener,
        ImageLoader.ImageLoadCallback, HackyViewPagerView.PagerCallback {
    /**
     * History page size. A page shorter than this means the start of the chat was reached.
     */
    private static final int PAGE_SIZE = 20;

    private String chatId;
    private String chatName;
    private String chatIcon;

    private BounceHeadListView chatListView;
    private ChatInputView inputView;
    private HackyViewPagerView imagePager;
    private ChatMessageAdapter adapter;
    private ChatMessageSender presenter;

    private ArrayList<String> selectedPaths = new ArrayList<String>();//需要发送的文件路径
    private boolean allLoaded; //是否已经加载完所有的聊天记录
    /**
     * Set once registration succeeds, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean receiverRegistered;
    /**
     * Cleared when the list is tapped and set again when a message for this chat arrives.
     * scrollToBottom follows new content only while it is true.
     */
    private boolean autoScroll = true; //是否自动滚动到底部

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
                MessageBean mBean = (MessageBean) intent.getSerializableExtra("messagebean");
                // Messages for other chats, or of another chat type, are ignored. A message shown
                // here is marked read at once.
                if (mBean != null && isThisChat(mBean)) {
                    autoScroll = true;
                    adapter.appendMessage(mBean);
                    ChannelDatabase.getInstance().markChatMessagesRead(chatId);
                }
            } else if ("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE".equals(action)
                    || "action_mes_state_failure".equals(action)) {
                MessageBean mBean = (MessageBean) intent.getSerializableExtra("messagebean");
                // The server's copy of a sent message names its sender as the chat, so the stored
                // message tells which chat it belongs to.
                MessageBean stored = mBean == null ? null : ChannelDatabase.getInstance().queryMessageById(mBean.getMessageId());
                // Updates whose message is not in the store, or belongs to another chat, are
                // dropped.
                if (stored != null && isThisChat(stored)) {
                    adapter.updateMessageState(stored);
                }
            } else if ("com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)) {
                // 只处理本会话请求的视频
                if (chatId.equals(intent.getStringExtra("private_chat_id"))) {
                    // The one video path replaces any earlier selection, so only this video is in
                    // selectedPaths when sendVideos runs.
                    selectedPaths.clear();
                    selectedPaths.add(intent.getStringExtra("path"));
                    presenter.sendVideos();
                }
            }
        }
    };

    private boolean isThisChat(MessageBean mBean) {
        // Chat type 1 is the one this screen handles. The chat id must match the id extra this
        // screen was opened with.
        return mBean.getChatType() == 1 && chatId.equals(mBean.getChatId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        chatId = getIntent().getStringExtra("id");
        chatName = getIntent().getStringExtra("name");
        chatIcon = getIntent().getStringExtra("userIcon");
        initViews();
        initListeners();
        // The first call passes 0, since the adapter is still empty. Later pulls pass the grown
        // count, so each query continues past the messages already shown.
        presenter.loadHistory(chatId, adapter.getCount(), PAGE_SIZE);
        ChannelDatabase.getInstance().markChatMessagesRead(chatId);
    }

    private void initViews() {
        setTitleText(chatName == null ? "" : chatName);
        chatListView = (BounceHeadListView) findViewById(R.id.chatListView);
        chatListView.setHeaderDividersEnabled(false);
        chatListView.setFooterDividersEnabled(false);
        chatListView.setShowTime(false);
        chatListView.setShowAnim(false);
        chatListView.setFootVisiable(View.INVISIBLE);
        inputView = (ChatInputView) findViewById(R.id.ll_input);
        // 单聊没有红包
        inputView.removeRedPacket();
        // The sender is made here because onCreate calls loadHistory on it right after initViews.
        presenter = new ChatMessageSender(this);
        inputView.setUpdateUI(presenter);
        imagePager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
        imagePager.attachActivity(this);
        imagePager.setPagerCallback(this);
        adapter = new ChatMessageAdapter(this, this, this);
        chatListView.setAdapter(adapter);
        adapter.setListView(chatListView);
        adapter.setActionListener(this);
    }

    private void initListeners() {
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        chatListView.setonRefreshListener(new BounceHeadListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Normal transcript mode stops the list from jumping to the bottom while older
                // messages are prepended.
                chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                // Once everything is loaded, a pull just ends the refresh without another query.
                if (allLoaded) {
                    chatListView.onRefreshComplete();
                } else {
                    presenter.loadHistory(chatId, adapter.getCount(), PAGE_SIZE);
                }
            }
        });
        chatListView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap on the list stops following new messages until the next one arrives for
                // this chat, and it closes the keyboard and panel.
                autoScroll = false;
                hideKeyboard();
            }
        });
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("action_mes_state_failure");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        receiverRegistered = true;
    }

    public boolean hideKeyboard() {
        SystemUtils.hideKeyboard(this, inputView);
        // Returns the input view's answer from hideExpandPanel; onBackPressed uses it to decide
        // whether back was used up.
        return inputView.hideExpandPanel();
    }

    @Override
    public Object getParam(int flag) {
        switch (flag) {
            case -1:
                return chatId;
            case -2:
                return 1;
            case -5:
                return chatName;
            case -6:
                return selectedPaths;
            case -11:
                return chatIcon;
            case 131:
                return chatListView;
            case 175:
                return 0;
            default:
                // Any flag not listed above is answered by the input view.
                return inputView.getInputValue(flag);
        }
    }

    @Override
    public void onResult(Object obj, int flag) {
        switch (flag) {
            case 2:
                // A page of history, possibly null, which showMessages handles.
                showMessages((List<MessageBean>) obj);
                break;
            case 102:
                adapter.updateMessageState((MessageBean) obj);
                break;
            case -100:
                // A message handed back to the sender to dispatch.
                presenter.dispatchMessage((MessageBean) obj);
                break;
            case 1000:
                openImageSelector();
                break;
            case 1001:
                openVideoRecorder();
                break;
            case 118:
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    private void showMessages(List<MessageBean> data) {
        chatListView.onRefreshComplete();
        // A null result only ends the pull animation.
        if (data == null) {
            return;
        }
        // Example: with 20 rows shown and 15 older ones loaded, the count becomes 35 and the
        // selection goes to 15, the row that was first before. On the first load the count equals
        // the page size, so the list goes to its end.
        adapter.prependMessages(data);
        // A short page means the start of the chat, so the pull listener is removed and no further
        // query runs. For example, 20 returned means more may exist, while 7 means no more.
        if (data.size() < PAGE_SIZE) {
            allLoaded = true;
            chatListView.setonRefreshListener(null);
        }
        // 首次加载停在最新一条，加载更早的记录时停在原来的第一条
        chatListView.setSelection(adapter.getCount() == data.size() ? adapter.getCount() : data.size());
    }

    private void openImageSelector() {
        Intent intent = new Intent(this, ImgSelectActivity.class);
        // Each send may pick up to nine images.
        intent.putExtra("is_select_num", 9);
        startActivityForResult(intent, 10);
    }

    private void openVideoRecorder() {
        Intent intent = new Intent(this, ChannelVideoActivity.class);
        // The chat id travels to the recorder, so that its path broadcast can be matched to this
        // chat in messageReceiver.
        intent.putExtra("private_chat_id", chatId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 100 from the picker is accepted as well as RESULT_OK.
        if (requestCode == 10 && (resultCode == Activity.RESULT_OK || resultCode == 100) && data != null) {
            // The returned list replaces selectedPaths outright and may be null, which the next
            // check covers.
            selectedPaths = data.getStringArrayListExtra("select_Img_List");
            if (selectedPaths != null && !selectedPaths.isEmpty()) {
                presenter.sendImages();
            }
        }
    }

    @Override
    public void onImageClick(int index, ImageView imageView, List<String> urls) {
        // The list is set before showing, so the index points into the clicked message's urls.
        imagePager.setList(urls);// 设置图片源
        imagePager.showImage(index, imageView);
    }

    @Override
    public void scrollToBottom(Object data) {
        // After a tap on the list, new content no longer moves it until autoScroll is set again.
        if (autoScroll) {
            chatListView.setSelection(adapter.getCount());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the image viewer, then the keyboard and panel. The screen closes only
        // when neither was open.
        if (imagePager.closeIfShowing() || hideKeyboard()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Playback state in the adapter is reset each time the screen leaves the foreground, while
        // releasePlayer waits for onDestroy.
        adapter.resetPlayingState();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(messageReceiver);
        }
        adapter.releasePlayer();
        super.onDestroy();
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
