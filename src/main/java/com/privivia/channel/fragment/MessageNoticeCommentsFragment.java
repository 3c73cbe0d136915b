/*
 * Lists comment notifications stored in ChannelDatabase in pages of 20, with 14 as the first
 * argument of every query. initData shows the first page. Pulling up appends the next page, loaded
 * off the main thread at an offset equal to the current count. Tapping a row marks it read both
 * locally and through MarkMessageReadTask, and notification broadcasts reload the first page and
 * report to the host activity through onDataChanged(2).
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.MyMessageNotifyAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.presenter.MarkMessageReadTask;
import com.privivia.channel.ui.me.MessageNoticeActivity;
import com.privivia.channel.view.WidgetListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MessageNoticeCommentsFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener{

	private WidgetListView listView;
	private MyMessageNotifyAdapter adapter;
	private List<MyMessageNotifyBean> messages;
	/**
	 * Set only by the one-argument constructor; the no-arg constructor leaves it null for the
	 * adapter.
	 */
	private Context context;
	/**
	 * Assigned in onAttach, which throws ClassCastException unless the activity is a
	 * MessageNoticeActivity.
	 */
	private MessageNoticeActivity host;

	public MessageNoticeCommentsFragment(){
		
	}

	public MessageNoticeCommentsFragment(Context context){
		this.context = context;
	}
	
	public static MessageNoticeCommentsFragment newInstance(Context context) {
		MessageNoticeCommentsFragment fragment = new MessageNoticeCommentsFragment(context);
		return fragment;
	}

	@Override
	public Object getParam(int id) {
		return null;
	}

	@Override
	public void onResult(Object data, int action) {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.message_notice_comments_fragment;
	}

	@Override
	protected void initData() {
		listView = (WidgetListView)findView(R.id.lv_comment_list);

		adapter = new MyMessageNotifyAdapter(context, new ArrayList<MyMessageNotifyBean>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadMessages();
	}

	/** 加载通知 */
    private void loadMessages() {
        // Replaces the whole list with the first page, dropping any pages appended by pull-up.
        // Example: 20 rows keep the footer visible for more, while 7 rows hide it.
        messages = ChannelDatabase.getInstance().queryPostNotices(14, 0, 20);
        if(messages.size() < 20){
        	listView.setFootVisiable(View.GONE);
        }else{
        	listView.setFootVisiable(View.VISIBLE);
        }
        
    	adapter.setNotifications(messages);
    }
	
	@Override
	protected void initListener() {
		listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
			@Override
			public void onPullUp() {
				listView.setFootText(getString(R.string.tv_loading), false);
				new AsyncTask<Void, Void, List<MyMessageNotifyBean>>() {
					@Override
					protected List<MyMessageNotifyBean> doInBackground(Void... params) {
						// The offset is the number of rows already shown, so with 40 loaded the
						// next query starts at 40.
						List<MyMessageNotifyBean> more = ChannelDatabase.getInstance().queryPostNotices(14, messages.size(), 20);
						return more;
					}
					
					@Override
					protected void onPostExecute(List<MyMessageNotifyBean> result) {
						super.onPostExecute(result);
						// A short page means the end was reached and the footer is hidden; a full
						// page restores the show-more text.
						if(result.size() < 20){
				        	listView.setFootVisiable(View.GONE);
				        }else{
							listView.setFootText(getString(R.string.text_show_list_more), true);
				        }
						
						// Appends to the same list the adapter was given, then hands that list to
						// the adapter again.
						if(!result.isEmpty()){
							messages.addAll(result);
			        		adapter.setNotifications(messages);
			        	}
					}
				}.execute();
			}
		});
		
		IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE");
		intentFilter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
		  
		// On API 33 and above the receiver is not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(messageReceiver, intentFilter);
		}
		
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is the position minus one, so list position 1 maps to notification 0.
		MyMessageNotifyBean message = adapter.getNotification(position - 1);
		
		String messageId = message.getUuid();
		ChannelDatabase.getInstance().markMyMessageRead(messageId);
		
		new MarkMessageReadTask(getActivity()).execute(new String[]{message.getChannelId(), message.getDynamicId()});
		
		// Updates the in-memory row so the delayed notifyDataSetChanged redraws it as read.
		message.setIsRead("0");
		view.postDelayed(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 50L);
	}
	
	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		 public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE".equals(action) || "com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY".equals(action)) {
				// Each matching broadcast reloads the first page, then calls onDataChanged(2) on
				// the host.
				loadMessages();
				host.onDataChanged(2);
	    	}
	    }
	};
	 
	@Override
	public void onDestroy() {
		// Pairs with the registration in initListener.
		getActivity().unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (MessageNoticeActivity)activity;
	}
	
	
}
