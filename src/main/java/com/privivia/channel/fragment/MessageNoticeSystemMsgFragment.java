package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.MessageNoticeAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.WidgetListView;

import java.util.List;

/**
 * 系统通知子页面
 */
@SuppressLint("ValidFragment")
public class MessageNoticeSystemMsgFragment extends BaseHomeFragment {
	
	private MessageNoticeAdapter messageAdapter;
	private WidgetListView listView;
	private List<MessageBean> messages;
	private Context context;
	
	public MessageNoticeSystemMsgFragment() {
		
	}
	public MessageNoticeSystemMsgFragment(Context context) {
		this.context = context;
	}
	
	public static MessageNoticeSystemMsgFragment newInstance(Context context) {
		MessageNoticeSystemMsgFragment  messageNoticeSystemMsgFragment = new MessageNoticeSystemMsgFragment(context);
		return messageNoticeSystemMsgFragment;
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
		return R.layout.message_notice_system_fragment;
	}

	@Override
	protected void initData() {
		listView = (WidgetListView) findView(R.id.lv_system_message_list);
		messageAdapter = new MessageNoticeAdapter(this.context);
		listView.setAdapter(messageAdapter);

		loadMessages();
	}

	private void loadMessages() {
		// The offset is the adapter's current count, so this reads the page after the rows already
		// shown, 20 rows at a time.
		messages = ChannelDatabase.getInstance().queryNotifyMessagesPage(messageAdapter.getCount(), 20);
		messageAdapter.setMessages(messages);
		// Fewer than 20 rows means the last page was reached, so the load-more footer is hidden.
		if (messages.size() < 20) {
			listView.setFootVisiable(View.GONE);
		} else {
			listView.setFootVisiable(View.VISIBLE);
		}

		// 未读消息数设置为0
		ChannelDatabase.getInstance().markNotifyMessagesRead();

		this.context.sendBroadcast(new Intent("message_center_unread_message"));
	}

	@Override
	protected void initListener() {
		listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
			@SuppressLint("StaticFieldLeak")
			@Override
			public void onPullUp() {
				listView.setFootText(AppUtils.getStringById(R.string.tv_loading), false);

				new AsyncTask<Void, Void, List<MessageBean>>() {
					@Override
					protected List<MessageBean> doInBackground(Void... params) {
						return loadPage();
					}

					@Override
					protected void onPostExecute(List<MessageBean> result) {
						appendPage(result);
					}

					// Runs on the background thread; it reads adapter count there, so the offset
					// reflects rows shown when the task runs.
					protected List<MessageBean> loadPage(Void... v) {
						List<MessageBean> mbs = ChannelDatabase.getInstance().queryNotifyMessagesPage(messageAdapter.getCount(), 20);
						return mbs;
					}

					protected void appendPage(List<MessageBean> result) {
						if (result.size() < 20) {
							listView.setFootVisiable(View.GONE);
						} else {
							listView.setFootText(AppUtils.getStringById(R.string.text_show_list_more), true);
						}

						// An empty page adds nothing but still updates the footer above.
						if (!result.isEmpty()) {
							messages.addAll(result);
							messageAdapter.setMessages(messages);
						}
					}
				}.execute();
			}
		});
		
		IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE");
		filter.addAction("com.privivia.channel.constant.ACTION_NOTIFY_MESSAGE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Registered on the Context from construction rather than on the activity; onDestroy
			// must unregister on the same Context.
			this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(receiver, filter);
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}


	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE".equals(action)
					|| "com.privivia.channel.constant.ACTION_NOTIFY_MESSAGE".equals(action)) {
				loadMessages();
			}
		}
	};
	@Override
	public void onDestroy() {
		this.context.unregisterReceiver(receiver);
		super.onDestroy();
	}

}
