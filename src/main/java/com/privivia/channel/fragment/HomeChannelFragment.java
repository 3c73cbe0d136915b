/*
 * Home list of channel chats that works with HomeChannelPresenter. initData builds the adapter and
 * the presenter, and the presenter reports back through onResult with a state code;
 * notifyChannelList fills the list. Tapping a row stores it in selectedMessage, which getParam
 * hands out and openChannelDetail reads to start the detail screen. A receiver is registered in
 * initListener and unregistered in onDestroy. It reloads the list on message, pin, tip, rename and
 * read events, and wakes a thread waiting on lock when a location event arrives. Swiping a row
 * offers a delete that removes the chat from ChannelDatabase and the adapter.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.adapter.ChannelMessageListAdapter;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.HomeChannelPresenter;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelSearchActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.swipemenulistview.SwipeMenu;
import com.privivia.channel.view.swipemenulistview.SwipeMenuCreator;
import com.privivia.channel.view.swipemenulistview.SwipeMenuItem;
import com.privivia.channel.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Context constructor ignores its argument, so newInstance gives the same state as the
 * no-argument constructor. The lint check for fragment constructors is silenced for it.
 */
@SuppressLint("ValidFragment")
public class HomeChannelFragment extends BaseHomeFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private SwipeMenuListView channelListView;

    private ChannelMessageListAdapter channelAdapter;

    private LinearLayout progressLayout;

    private HomeChannelPresenter presenter;

    /**
     * The last tapped row. It stays null until the first tap, and both getParam and
     * openChannelDetail check for that.
     */
    private MessageBean selectedMessage;

    public HomeChannelFragment() {

    }

    public HomeChannelFragment(Context context) {

    }

    public static HomeChannelFragment newInstance(Context context) {
        HomeChannelFragment fragment = new HomeChannelFragment(context);
        return fragment;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only request code -1 yields a value: the selected row's channel id, or null when nothing has
     * been tapped yet. Every other code returns null.
     */
    @Override
    public Object getParam(int requestCode) {
        String chatId = null;
        switch (requestCode) {
            case -1:
                if (selectedMessage != null) {
                    chatId = selectedMessage.getChannelId();
                }
                break;
        }
        return chatId;
    }

    /**
     * Monitor shared by the -4 branch of onResult, which waits on it, and the receiver's location
     * branch, which calls notifyAll on it.
     */
    private Object lock = new Object();

    @Override
    public void onResult(Object responseData,
            int state) {

        // State 1 starts the loading view and 2 delivers list data. States 109, 110 and 108 all
        // end the loading state; after that, 110 opens the detail with isTourist true and 108 with
        // isTourist false.
        switch (state) {
            case 1:
                showLoadingView(responseData);
                break;
            case 2:
                notifyChannelList(responseData);
                break;
            case 109:
                loadFailure();
                break;
            case 110:
                loadFailure();
                openChannelDetail(true);
                break;
            case 108:
                loadFailure();
                openChannelDetail(false);
                break;
            // Blocks the calling thread up to 3000 ms while latitude is still zero or below; the
            // location broadcast ends the wait.
            case -4:
                // 等待定位结果，最多3秒
                synchronized (lock) {
                    // When latitude is already above zero, no wait happens. Otherwise wait(3000)
                    // returns on a notify or after 3000 ms, so the branch always ends.
                    if (SApplication.getInstance().getChannelLatitude() <= 0) {
                        try {
                            lock.wait(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case -3:
                // Redraws the adapter's current rows without asking the presenter for new data.
                channelAdapter.refresh();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    // 异步请求加载的结果处理
    protected void notifyChannelList(Object responseData) {
        // The loading state ends first, so the spinner hides even for a null result. A null result
        // becomes an empty list and shows the no-info text.
        loadFailure();
        @SuppressWarnings("unchecked")
        List<MessageBean> messages = (List<MessageBean>) responseData;
        if (messages == null) {
            messages = new ArrayList<MessageBean>();
        }
        // Moves the pinned channel to the front in place. For example, [A, B, C] with the top id
        // matching C becomes [C, A, B]. Only the first match moves, and the order is unchanged
        // when the top id is empty or matches nothing.
        String topId = SApplication.getInstance().getTop();
        if (!AppUtils.isEmptyString(topId)) {
            for (int i = 0; i < messages.size(); i++) {
                MessageBean message = messages.get(i);
                if (topId.equals(message.getChannelId())) {
                    messages.remove(i);
                    messages.add(0, message);
                    break;
                }
            }
        }

        channelAdapter.setData(messages);
        // The no-info text is visible exactly when the adapter has no rows after setData.
        int visibility = View.GONE;
        if (channelAdapter.isEmpty()) {
            visibility = View.VISIBLE;
        }
        ((View) findView(R.id.tv_no_info)).setVisibility(visibility);
    }

    // 加载群组列表
    private void showLoadingView(Object responseData) {
        // responseData is ignored; this only shows the metaball and the progress layout.
        setMetaballVisible(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    // 结束加载状态
    private void loadFailure() {
        setMetaballVisible(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        progressLayout = (LinearLayout) findView(R.id.progress);
        channelListView = (SwipeMenuListView) findView(R.id.lv_channel);
        // The adapter starts empty; rows arrive only through setData in notifyChannelList.
        channelAdapter = new ChannelMessageListAdapter(
                getActivity(), new ArrayList<MessageBean>(), R.layout.fragment_home_channel_listview_item);
        channelListView.setAdapter(channelAdapter);

        // Created after the views because onResult's branches dereference progressLayout and
        // channelAdapter.
        presenter = new HomeChannelPresenter(this);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_channel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
                startActivity(new Intent(getActivity(), ChannelSearchActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected int getNoInfoTextId() {
        return R.string.tv_no_chat;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // A tap that AppUtils.isRapidRepeat(400) reports as a repeat is ignored.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        selectedMessage = channelAdapter.getItem(position);
        // The unread count is cleared on the row's bean as soon as it is opened.
        selectedMessage.setUnReadCount(0);
        // Without auto-login the detail opens in not-logged-in mode. A tourist row goes through
        // presenter.checkChannelAuth instead, and onResult's 110 and 108 branches are what open
        // the detail with the right flag.
        if (!app.isAutoLogin()) {
            openChannelDetail(true);
            return;
        }
        if (selectedMessage.isTourist()){
            presenter.checkChannelAuth();
        } else {
            openChannelDetail(false);
        }
    }

    @Override
    protected void initListener() {
        channelListView.setOnItemClickListener(this);
        ((View) findView(R.id.ll_search)).setOnClickListener(this);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(AppUtils.dpToPxDefault(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        channelListView.setMenuCreator(creator);

        // step 2. listener item click event
        channelListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu,
                            int index) {
                        // The delete uses the row's chat id, not its channel id, plus the position
                        // at which the menu was clicked.
                        MessageBean msg = channelAdapter.getItem(position);
                        switch (index) {
                            case 0:
                                // delete
                                showDeleteDialog(msg.getChatId(), position);
                                break;
                        }
                    }
                });

        channelListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });

        // Each action added here is answered in messageReceiver; onDestroy removes the
        // registration.
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_NEW_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_CHANNEL_TOP");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_CHANNEL_TIP");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_LOCATION");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
        // A channel's chat was read (its unread count is gone, a new channel has its notice board).
        intentFilter.addAction("tb_message_isread");
        // A message stored for a channel chat (sent, or received by the chat connection).
        intentFilter.addAction("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        getActivity().registerReceiver(messageReceiver, intentFilter);

    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action except the location one asks the presenter to reload messages. The
            // location action only releases a thread waiting in onResult's -4 branch.
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_NEW_MESSAGE".equals(action)
                    || "com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
                presenter.loadMessages();
            } else if ("com.privivia.channel.constant.ACTION_CHANNEL_TOP".equals(action)) {
                presenter.loadMessages();
            } else if ("com.privivia.channel.constant.ACTION_CHANNEL_TIP".equals(action)) {
                presenter.loadMessages();
            } else if ("com.privivia.channel.constant.ACTION_LOCATION".equals(action)) {
                // A list load waiting for the location (-4) goes on.
                synchronized (lock) {
                    lock.notifyAll();
                }
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME".equals(action)) {
                presenter.loadMessages();
            } else if ("TYPE_MODIFY_CHANNEL_IMG".equals(action)) {
                presenter.loadMessages();
            } else if ("tb_message_isread".equals(action)) {
                presenter.loadMessages();
            }

        }
    };

    // 打开聊天详情页面 group type 2
    private void openChannelDetail(boolean isNotLogin) {
        // Does nothing until a row has been tapped. The chat type extra is fixed at 2, and
        // isTourist carries the isNotLogin argument.
        if (selectedMessage == null) {
            return;
        }
        Intent efi = new Intent(getActivity(), ChannelDetailActivity.class);
        efi.putExtra("id", selectedMessage.getChatId());
        efi.putExtra("name", selectedMessage.getChannelName());
        efi.putExtra("num", selectedMessage.getChannelCount());
        efi.putExtra("chattype", 2);
        efi.putExtra("channel_id", selectedMessage.getChannelId());
        efi.putExtra("isTourist", isNotLogin);
        getActivity().startActivity(efi);
    }

    // 删除消息
    private void showDeleteDialog(final String chatId, final int position) {
        // Only the button value 1 passed back by showConfirmDialog deletes; any other value leaves
        // the chat as it was.
        AppUtils.showConfirmDialog(getActivity(), R.string.dialog_msg_delete_msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        // The chat is deleted from the database first. The adapter row is then
                        // removed by its stored position, and the no-info text is recomputed from
                        // the new row count.
                        ChannelDatabase.getInstance().deleteChat(chatId);
                        channelAdapter.remove(position);
                        ((View) findView(R.id.tv_no_info)).setVisibility(channelAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in initListener. Android throws IllegalArgumentException
        // when unregistering a receiver that was never registered, so this relies on initListener
        // having run.
        getActivity().unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

}
