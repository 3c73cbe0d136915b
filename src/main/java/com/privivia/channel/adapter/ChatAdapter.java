/*
 * Backs a chat ListView with an in-memory, oldest-first list of MessageBean rows. Callers prepend
 * history, append new messages, update send states or the user's own name, or drop old messages.
 * Each change rebuilds the time-header positions where needed and calls notifyDataSetChanged.
 * getView picks a right-hand layout for the signed-in user and a left-hand one for others, resets
 * the recycled row, then fills it by message type and send state. Taps go to the chat through a
 * ResultHandler with numeric codes, and send-state updates can also arrive as Handler messages
 * matched against each row's message-id tag.
 */
package com.privivia.channel.adapter;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.popup.ChatPopup;
import com.privivia.channel.activity2.RedPacketChatPresenter;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.view.AutoHeightImageView;
import com.privivia.channel.view.HackyViewPagerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

/**
 * Static, so every new adapter replaces the callback seen by all instances.
 */
private static HackyViewPagerView.PagerCallback pagerCallback;
private Context context;
	
	/**
	 * Bounds of 70% and 15% of the screen width, computed once in the constructor.
	 */
	private int maxWidth,minWidth;
	private LayoutInflater inflater;
	private ImageLoader.ImageLoadCallback imageLoader;
	
	private RedPacketChatPresenter chatStore;
	private final ChatPopup menuHelper;
	private ResultHandler chatListener;
	/**
	 * Kept oldest first: history is inserted at the front and new messages at the end.
	 */
	private List<MessageBean> messages=new ArrayList<MessageBean>();
	/**
	 * Positions whose rows show a time header; rebuilt from scratch after changes to messages.
	 */
	private ArrayList<Integer> timeSplitIndexes = new ArrayList<Integer>();
	/**
	 * -1 means no voice message is playing; clickPlayingView acts only when this differs from -1.
	 */
	private int playingIndex = -1;
	private int pendingIndex = -1;
	/**
	 * Compared against MessageBean.toString() and against the tag of a row's recorder_length view.
	 */
	private String playingTag = "";
	private ListView listView;
	
	public ChatAdapter(Context context,ImageLoader.ImageLoadCallback callback,HackyViewPagerView.PagerCallback pagerback) {
		this.context=context;
		ChatAdapter.pagerCallback=pagerback;
		this.inflater = LayoutInflater.from(context);
		// Example: on a 1080-pixel-wide screen this gives 756, and minWidth gets 162.
		this.maxWidth = (int) (SApplication.screenWidth * 0.7f);
		this.minWidth = (int) (SApplication.screenWidth * 0.15f);
		// The popup is built on the application instance, not on the given context.
		menuHelper = new ChatPopup(SApplication.getInstance());
		chatStore = new RedPacketChatPresenter(context);
		imageLoader=callback;
	}
	
	/**
	 * 在adapter中添加一个ListView便于刷新发送状态
	 */
	public void setListView(ListView list){
		this.listView=list;
	}
	
	public void setChatListener(ResultHandler listener){
		this.chatListener=listener;
	}
	
	/**
	 * 将之前的消息加到当前页面
	 */
	public synchronized void prependMessages(List<MessageBean> previousMsgs) {
		if (previousMsgs == null) {
			return;
		}
		
		// Older messages go before all current ones, so every position shifts and the time headers
		// must be rebuilt.
		this.messages.addAll(0, previousMsgs);
		rebuildTimeSplitIndexes();
		
		/* Supply userIcon for each message */
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		ArrayList<String> idList = new ArrayList<String>();
		// Walking from newest to oldest keeps only each sender's most recent message in list.
		for (int i = messages.size() - 1; i >= 0; i--) {
			MessageBean message = messages.get(i);
			String senderId = message.getSenderid();
			if (!idList.contains(senderId)) {
				idList.add(senderId);
				list.add(message);
			}
		}
		// Every message of a sender then takes the icon of that sender's newest message. For
		// example, if A's old message has icon x and A's newest has y, all of A's messages end
		// with y.
		for(MessageBean msg : list) {
			String senderId = msg.getSenderid();
			String userIcon = msg.getUserIcon();
			for(MessageBean m : messages) {
				if(m.getSenderid().equals(senderId)) {
					m.setUserIcon(userIcon);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	/** Marks the time headers over the whole list, as timeSplitIndexes describes. */
	private void rebuildTimeSplitIndexes() {
		timeSplitIndexes.clear();
		// Position 0 always gets a header, even when the list is empty.
		timeSplitIndexes.add(0);
		for (int i=1; i<messages.size(); i++) {
			long currentTime = messages.get(i).getTime();
			// Gaps are measured from the last header, not the previous message. With times of 0,
			// 2, 6, 9 and 12 minutes, headers go at positions 0, 2 (6 − 0 ≥ 5) and 4 (12 − 6 ≥ 5),
			// while 9 − 6 = 3 adds none.
			long latestTime = messages.get(timeSplitIndexes.get(timeSplitIndexes.size() - 1)).getTime();
			if (currentTime - latestTime >= 5 * 60 * 1000) {
				timeSplitIndexes.add(i);
			}
		}
	}
	
	public synchronized void appendMessage(MessageBean message) {
		if (message == null) {
			return;
		}
		
		this.messages.add(message);
		// The whole header list is rebuilt, not just the new last position.
		rebuildTimeSplitIndexes();
		
		String senderId = message.getSenderid();
		String userIcon = message.getUserIcon();
		// The new message's icon, even a null one, overwrites the icon of every earlier message
		// from the same sender.
		for(MessageBean m : messages) {
			if(m.getSenderid().equals(senderId)) {
				m.setUserIcon(userIcon);
			}
		}
		
		notifyDataSetChanged();
	}
	
	
	/**
	 * Renames only the signed-in user's own messages and stores a null name as an empty string.
	 * The list redraws only if at least one name changed.
	 */
	public void updateSenderName(String senderName) {
		if (senderName == null) {
			senderName = "";
		}
		boolean refresh = false;
		String currUser = SApplication.getInstance().getAccount().getId();
		for (MessageBean msg : this.messages) {
			if (currUser.equals(msg.getSenderid()) &&!senderName.equals(msg.getSender_name())) {
				refresh = true;
				msg.setSender_name(senderName);
			}
		}
		
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Pauses playback before releasing the player.
	 */
	public void stopRecording() {
		AudioPlayer.pause();
		AudioPlayer.release();
	}
	
	/**
	 * Replays a click on the visible voice row tagged with playingTag, provided some message in
	 * the list still has that tag as its toString() value.
	 */
	public void clickPlayingView() {
		if (playingIndex != -1) {
			for(MessageBean bean : this.messages) {
				if(bean.toString().equals(playingTag)) {
					clickRecorderView(playingTag);
					break;
				}
			}
		}
	}
	
	/**
	 * Only rows currently attached to the ListView are searched, so a row scrolled off screen is
	 * not found and nothing happens. The first match is clicked and the search stops.
	 */
	private void clickRecorderView(String tag) {
		if (listView != null) {
			int count = listView.getChildCount();
			View recorderView;
			for (int i = 0; i < count; i++) {
				recorderView = listView.getChildAt(i).findViewById(R.id.recorder_length);
				if (recorderView != null) {
					Object object = recorderView.getTag();
					if (object != null && object.toString().equals(tag)) {
						recorderView.performClick();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Messages without an id are ignored. Otherwise every message with the same id copies the new
	 * state, and the redraw shows it through the msgState switch in getView.
	 */
	public synchronized void refreshMessageId(MessageBean message) {
		if (message == null || AppUtils.isEmptyString(message.getMessageId())) {
			return;
		}
		
		String msgId = message.getMessageId();
		// The sent message takes the state the chat server's confirmation (or a failure) gave it.
		for (MessageBean item : messages) {
			if (msgId.equals(item.getMessageId())) {
				item.setMsgState(message.getMsgState());
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes messages sent at or before the timestamp. The loop runs backwards so the indexes
	 * still to visit stay valid after each removal; the time headers are then rebuilt.
	 */
	public synchronized void removeMessagesBefore(long timestamp) {
		// A zero or negative timestamp leaves the list unchanged.
		if (!(timestamp > 0) || messages == null) {
			return;
		}
		
		boolean refresh = false;
		for (int i=messages.size()-1; i>=0; i--) {
			MessageBean msg = messages.get(i);
			// Removal compares getSender_time, while the time headers use getTime.
			if (msg.getSender_time() <= timestamp) {
				messages.remove(i);
				refresh = true;
			}
		}
		// Headers are rebuilt and the list redrawn only if something was removed.
		if (refresh) {
			rebuildTimeSplitIndexes();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the position of the first message with this uuid, or -1 if none has it; an empty
	 * uuid or an empty list gives 0 instead.
	 */
	public int indexOfUuid(String uuid) {
		if (AppUtils.isEmptyString(uuid) || messages == null || messages.isEmpty()) {
			return 0;
		}
		int index = -1;
		int size = messages.size();
		for (int i=0; i<size; i++) {
			if (uuid.equals(messages.get(i).getUuid())) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * A position outside the list throws IndexOutOfBoundsException from the list.
	 */
	public MessageBean getMessage(int position) {
		MessageBean bean=messages.get(position);
		return bean;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the signed-in user's own message (right-hand layout); 1 is anyone else's
		// (left-hand layout).
		MessageBean bean = this.messages.get(position);
		String senderId = bean.getSenderid();
		String myId = SApplication.getInstance().getAccount().getId();
		return senderId.equals(myId) ? 0 : 1;
	}

	@SuppressLint("HandlerLeak")
	final Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
			case 3:
				updateSendState(msg);
				break;
			}
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A row is inflated only when no recycled view is given. Otherwise every view below is
		// reset, because it may still show another message.
		if (convertView == null) {
			if(type==0){
				convertView = inflater.inflate(R.layout.tp_chat_item_right, null);
			}else{
				convertView = inflater.inflate(R.layout.tp_chat_item_left, null);
			}
		}
		
		final MessageBean message = messages.get(position);
		
		final TextView tvUserName = ViewHolder.<TextView>getChildView(convertView, R.id.txt_sender_name);
		tvUserName.setText(message.getSender_name());
		tvUserName.setTextColor(tvUserName.getResources().getColor(R.color.light_black_color));
		// A chat text (with its emoji) shows as ChatMessageAdapter shows it; other rows leave it empty.
		ViewHolder.<TextView>getChildView(convertView, R.id.tv_content).setText("text".equals(message.getChatMsgType())
				? EmojiUtils.applyEmojiSpans(context, (CharSequence) message.getContent()) : null);
	
		final TextView tvTime = ViewHolder.<TextView>getChildView(convertView, R.id.tv_time);
		String timestring = AppUtils.formatRelativeDay(message.getSender_time());
		tvTime.setText(timestring.trim());
		// The time text is always filled but is shown only at positions in timeSplitIndexes.
		tvTime.setVisibility(timeSplitIndexes.contains(position) ? View.VISIBLE : View.GONE);
		
		/* Set user icon */
		final ImageView ivSenderAvatar = ViewHolder.<ImageView>getChildView(convertView, R.id.iv_sender_avatar);
		String senderIcon = message.getUserIcon();
		// Own rows use the signed-in account's icon rather than the one stored on the message.
		String avatarUrl = type==0 ? SApplication.getInstance().getAccount().getUserIcon() : senderIcon;
		ImageLoader.loadImage(context, avatarUrl, 200, 200, ivSenderAvatar);
		ivSenderAvatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonDetailActivity.class);
    			intent.putExtra("channel_id", message.getChannelId());
    			intent.putExtra("id", message.getSenderid());
    			// This flag lets the activity start when context is not an Activity.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(intent);
    			if(chatListener!=null){
    				// Code 118 tells the chat listener that the profile was opened.
    				chatListener.onResult(null, 118);
    			}
			}
		});
		// A long press on another's avatar asks the chat for its member menu (113), as ChatMessageAdapter does.
		ivSenderAvatar.setOnLongClickListener(type == 0 ? null : new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (chatListener != null) {
					chatListener.onResult(new Object[]{v, message.getSenderid()}, 113);
				}
				return true;
			}
		});
		
		/* Set delivery state */
		final View progressBar = ViewHolder.getChildView(convertView, R.id.progressbar);
		// The message-id tag lets updateSendState find this row's progress bar from a Handler
		// message.
		progressBar.setTag(message.getMessageId());
		final ImageView ivError = ViewHolder.<ImageView>getChildView(convertView, R.id.iv_error);
		// Clears any error-icon click handler left on a recycled row.
		ivError.setOnClickListener(null);
		
		final ViewGroup senderRecorderView = ViewHolder.getChildView(convertView, R.id.fl_sender_record);
		final TextView recorderLength = ViewHolder.getChildView(convertView, R.id.tv_length);
		senderRecorderView.setVisibility(View.GONE);
		
		int msgType = message.getType();
		final LinearLayout llMsgTip = ViewHolder.<LinearLayout>getChildView(convertView, R.id.tp_ll_msg_tip);
		final TextView tvNotify = ViewHolder.<TextView>getChildView(convertView, R.id.tv_notify);
		tvNotify.setTextColor(convertView.getResources().getColor(R.color.color_f5f5f5));
		tvNotify.setText(null);
		final AutoHeightImageView gameAdviceImage = (AutoHeightImageView)convertView.findViewById(R.id.chat_activite_game_advice);
		gameAdviceImage.setVisibility(View.GONE);
		// A recycled row may come from the tip row, which hid the content.
		convertView.findViewById(R.id.all_content).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.chat_time_title).setVisibility(View.VISIBLE);
		llMsgTip.setVisibility(View.GONE);
		// The local 公告牌 marker (noticeBoard) is the tip row, as ChatMessageAdapter hides it.
		switch ("noticeBoard".equals(message.getNotifyMsgType()) ? -1 : msgType) {
		// The tip row hides the whole bubble and shows the tip only the first time any such row is
		// drawn. The showTPMsgTip flag defaults to true and is committed as false right away, so
		// later draws, including redraws of the same row, keep the tip hidden.
		case -1:
			convertView.findViewById(R.id.all_content).setVisibility(View.GONE);
			tvNotify.setVisibility(View.GONE);
			tvTime.setVisibility(View.GONE);
			SharedPreferences.Editor editor = SApplication.prefs.edit();
			if (SApplication.prefs.getBoolean("showTPMsgTip", true)){
				editor.putBoolean("showTPMsgTip", false);
				editor.commit();
				llMsgTip.setVisibility(View.VISIBLE);
			}else{
				llMsgTip.setVisibility(View.GONE);
			}
			break;
		// These notice types show the message content as it is.
		case 11:
		case 12:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 26:
		case 30:
		case 33:
		case 34:
			tvNotify.setText(message.getContent());
			break;
		case 23:{

			// Empty content is shown as is.
			if(AppUtils.isEmptyString(message.getContent())){
				tvNotify.setText(message.getContent());
				break;
			}
			
			String delete = convertView.getResources().getString(R.string.tv_delete_message_tip);
			int flag = message.getContent().indexOf(delete);
			
			// If the deletion tip is missing (-1) or starts the content (0), there is no leading
			// part to color, so the text is shown plain.
			if(flag<1){
				tvNotify.setText(message.getContent());
				break;
			}
			
			String firstSentence = message.getContent().substring(0, flag);
			String lastSentence = message.getContent().substring(flag);
			
			// Shows the content with a space added; the message itself keeps its content.
			String content = firstSentence+" "+lastSentence;
	            SpannableStringBuilder builder = new SpannableStringBuilder(content);
				ForegroundColorSpan privivia = new ForegroundColorSpan(convertView.getResources().getColor(R.color.color_3188ff));
				// Worked example: for a leading part "Ann" the text is "Ann " plus the tip.
				// Characters 0 to 3 get the first color, and 3 to the end, the added space
				// included, get the second.
				builder.setSpan(privivia, 0,firstSentence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				ForegroundColorSpan select = new ForegroundColorSpan(convertView.getResources().getColor(R.color.color_f5f5f5));
				builder.setSpan(select, firstSentence.length(),content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				tvNotify.setText(builder);
			}

			break;
		// Types 13 and 22 format a string resource around the sender's name.
		case 13:
			 tvNotify.setText(tvNotify.getResources().getString(R.string.msg_dynamic,
				                message.getSender_name()));
			break;
		case 22:
			tvNotify.setText(tvNotify.getResources().getString(R.string.msg_activity, 
					            message.getSender_name()));
			break;
		
		case 38:
			try {
				// Type 38 content must be JSON. Its gameNotifyImg field is loaded into the
				// auto-height image, which replaces the bubble and time title.
				final JSONObject object = new JSONObject(message.getContent());
               String gameAdviceImgUrl = object.optString("gameNotifyImg");
               ImageLoader.loadAutoHeightImage(context, gameAdviceImgUrl,gameAdviceImage);
               gameAdviceImage.setVisibility(View.VISIBLE);
               convertView.findViewById(R.id.all_content).setVisibility(View.GONE);
               convertView.findViewById(R.id.chat_time_title).setVisibility(View.GONE);
               gameAdviceImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap hands the parsed JSON object to the chat with code 38; a long press
					// opens menu type 1.
					chatListener.onResult(object, 38);
				}
			});
               setLongClickMenu(gameAdviceImage,message,position,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		// The notice line shows only on a row that set a notice text above.
		tvNotify.setVisibility(tvNotify.length() > 0 ? View.VISIBLE : View.GONE);
		
		// State 0 is sending (spinning progress), 1 delivered (nothing shown) and 2 failed (error
		// icon).
		switch (message.getMsgState()) {
		case 0:
			progressBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_progress));
			progressBar.setVisibility(View.VISIBLE);
			ivError.setVisibility(View.GONE);
			break;
		case 1:
			progressBar.clearAnimation();
			progressBar.setVisibility(View.GONE);
			ivError.setVisibility(View.GONE);
			break;
		case 2:
			progressBar.clearAnimation();
			progressBar.setVisibility(View.GONE);
			ivError.setVisibility(View.VISIBLE);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Finds the visible row whose progress-bar tag equals msg.obj and posts the change to the
	 * ListView. The spinner stops and hides, and the error icon shows for what 2 and hides for
	 * what 3. Only the view changes, not the MessageBean's state.
	 */
	private void updateSendState(final Message msg) {
		if (listView != null) {
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				final View childView = listView.getChildAt(i);
				final View progressBar = childView.findViewById(R.id.progressbar);
				if (progressBar != null) {
					Object object = progressBar.getTag();
					if (object != null && object.toString().equals(msg.obj.toString())) {
						// Posting queues the change on the ListView's UI thread to run after the
						// current work.
						listView.post(new Runnable() {
							
							@Override
							public void run() {
								progressBar.clearAnimation();
								progressBar.setVisibility(View.GONE);
								View errorView = childView.findViewById(R.id.iv_error);
								if (errorView != null) {
									if (msg.what == 2) {
										errorView.setVisibility(View.VISIBLE);
									} else {
										errorView.setVisibility(View.GONE);
									}
								}
							}
						});
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Shows the copy/delete menu when the view is long-pressed.
	 */
	private void setLongClickMenu(View view, final MessageBean message, final int position, final int menuType) {
		view.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View v) {
				// These callbacks run when the user picks copy or delete in the popup.
				menuHelper.showChatMenu(v, menuType, new ChatPopup.ChatMenuCallback() {
					@Override
					public void onCopy() {
						ClipboardManager cm = (ClipboardManager)SApplication.getInstance()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(((TextView)v).getText());
					}
					
					@Override
					public void onDelete() {
						// Delete hides the message in the channel database by id, then drops the
						// row at the position captured when the view was bound.
						ChannelDatabase channelDb = ChannelDatabase.getInstance();
						channelDb.hideMessage(message.getMessageId());
						messages.remove(position);
						notifyDataSetChanged();
					}
				});
				// Returning true consumes the long press, so the click handler does not also fire.
				return true;
			}
		});
	}
}
