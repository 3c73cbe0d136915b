package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.MessageListAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.ChannelSystemMessageActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.utils.thread.ThreadUtils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class MessageNoticeHiFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {
	
	private MessageListAdapter messageAdapter;
	private ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
	private ListView listView;
	private int unreadCount;
	private Context context;
	public MessageNoticeHiFragment() {
		
	}
	public MessageNoticeHiFragment(Context context) {
		this.context = context;
	}
	
	public static MessageNoticeHiFragment newInstance(Context context) {
		MessageNoticeHiFragment messageNoticeHiFragment = new MessageNoticeHiFragment(context);
		return messageNoticeHiFragment;
	}
	
	
	@Override
	public Object getParam(int flag) {
		return null;
	}

	@Override
	public void onResult(Object data, int what) {
		switch (what) {
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.message_notice_hi_fragment;
	}

	@Override
	protected void initData() {
		listView = (ListView) findView(R.id.lv_hi_list);
		messageAdapter = new MessageListAdapter(SApplication.getInstance(), messages);
		listView.setAdapter(messageAdapter);

		loadMessages();
	}

	@Override
	protected void initListener() {
		listView.setOnItemClickListener(this);
		IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
		filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
		filter.addAction("message_center_unread_message");
		filter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}

	private void loadMessages() {
		// The count is read on the calling thread, before the background query starts, and the
		// main-thread callback later uses that value.
		unreadCount = ChannelDatabase.getInstance().countUnreadNotifyMessages();

		ThreadUtils.executeBackground(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MessageBean> ms = ChannelDatabase.getInstance().queryRecentChatSessions();
				ThreadUtils.runOnMain(new Runnable() {
					@Override
					public void run() {
						// 系统消息
						MessageBean saBean = new MessageBean();
						saBean.setUnReadCount(unreadCount);
						// Position 0 is always a synthetic entry for system notifications carrying
						// only the unread count; real chat sessions start at position 1.
						ms.add(0, saBean);

						messageAdapter.setMessages(ms);
					}
				});
			}
		});
		
	}
 
	private void refreshUnreadCount() {
		// 更新系统通知未读数
		unreadCount = ChannelDatabase.getInstance().countUnreadNotifyMessages();
		// Until the first load has filled the list (its first row), that load shows the count.
		if (messageAdapter != null && messageAdapter.getCount() > 0) {
			// 系统通知
			MessageBean saBean = new MessageBean();
			saBean.setUnReadCount(unreadCount);
			// Only the synthetic first row is replaced, so the chat sessions keep their own unread
			// counts.
			messageAdapter.replaceFirstMessage(saBean);
		}
	}
 
	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessageBean msg = messageAdapter.getMessage(position);
		// Position 0 is the system-notification row and opens the system message screen; other
		// rows open a private chat.
		if (position == 0) {
			startActivity(new Intent(context, ChannelSystemMessageActivity.class));
		} else {
			msg.setUnReadCount(0);
			Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
			intent.putExtra("name", msg.getChatName());
			intent.putExtra("id", msg.getChatId());
			intent.putExtra("userIcon", msg.getChatIcon());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);

			// The unread count is cleared on the bean right away; the redraw is delayed 50 ms so
			// it happens after the new activity starts.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageAdapter.notifyDataSetChanged();
				}
			}, 50);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action)) {
				loadMessages();
				// Type 0 asks listeners to refresh the system unread count; this fragment also
				// receives it and runs refreshUnreadCount.
				MessageNoticeHiFragment.this.context.sendBroadcast(new Intent("message_center_unread_message").putExtra("type", 0));
			} else if ("message_center_unread_message".equals(action)) {
				switch (intent.getIntExtra("type", 0)) {
				case 0:
					refreshUnreadCount();
					break;
				}
			} else if ("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY".equals(action)) {
				refreshUnreadCount();
				// Type 1 is sent after a local refresh, and this receiver ignores it, so it does
				// not broadcast again.
				MessageNoticeHiFragment.this.context.sendBroadcast(new Intent("message_center_unread_message").putExtra("type", 1));
			}
		}
	};
}
