/*
 * Receives pushed messages on a connection obtained from XmppConnectionManager, parses each one as
 * JSON and routes it by its messageType field to a handler. The handlers store chat messages in
 * ChannelDatabase, record notification entries, broadcast intents for the UI, and acknowledge
 * uuids by posting receipts from a ReceiptTask. onStartCommand attaches chatListener and then
 * connects on a worker thread. Messages that need a system notification go from dispatchMessage
 * through MessageHandler to showNotification. serviceState stops all processing once onDestroy has
 * run, and lastNotifyTime, which tipReceiver can reset, throttles sound and vibration.
 */
package com.privivia.channel.openfire;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.utils.PrefsHelper;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.TextFormatUtils;
import com.privivia.channel.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.a.a.c.e;
import org.a.a.c_2;
import org.a.a.e_2;
import org.a.a.j;
import org.a.a.z;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类描述 ：消息推送service
 */
@SuppressLint("SimpleDateFormat")
public class IMChatService extends Service {

	/**
	 * Holds the values of an item's "type" field that handleHistoryMessages and handleMessageBatch
	 * keep. An item whose type is outside this set, for example 6, is skipped after its uuid has
	 * already been queued for the receipt, so it is acknowledged but never stored.
	 */
	public static HashSet<Integer> supportedMessageTypes = new HashSet<Integer>();
	static {
		supportedMessageTypes.add(1);
		supportedMessageTypes.add(2);
		supportedMessageTypes.add(3);
		supportedMessageTypes.add(4);
		supportedMessageTypes.add(5);
		supportedMessageTypes.add(38);
	}
	/**
	 * On ACTION_CHANNEL_TIP, clears the throttle so that the next showNotification sees a gap far
	 * above 10000 ms. That notification can then play sound or vibrate, provided the channel is
	 * not muted and the hour check passes.
	 */
	BroadcastReceiver tipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_CHANNEL_TIP".equals(action)) {
				lastNotifyTime = 0;
			}
		}
	};

	private NotificationManager notificationManager;
	private PrefsHelper preferences;
	/**
	 * The listener and every save or broadcast loop read this flag. Once onDestroy sets it to -1,
	 * new messages are ignored and loops in progress return before saving or sending any more
	 * broadcasts.
	 */
	private int serviceState = 0; // 0-启动；-1-服务结束
	private SApplication app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = SApplication.getInstance();
		LogUtils.logInfo("===========onCreate启动收消息服务");
		// Created in onCreate, which runs before onStartCommand attaches the listener, so
		// showMessageNotice never finds it null.
		handledUuids = new HashSet<String>();
		serviceState = 0;
		preferences = PrefsHelper.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// This registration is paired with the unregisterReceiver call in onDestroy. Both must
		// stay in place, or the receiver leaks or unregistering throws.
		IntentFilter intent = new IntentFilter("com.privivia.channel.constant.ACTION_CHANNEL_TIP");
		this.registerReceiver(this.tipReceiver, intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.logInfo("===========onStartCommand启动收消息服务22");
		// Runs on every start command, before connecting. Each call removes the listeners already
		// present and adds chatListener again, so repeated starts do not stack duplicate
		// listeners. It does nothing while getConnection() still returns null.
		resetChatListener();
		// Keeps connect() off the thread that calls onStartCommand, which is the main thread.
		new Thread() {
			public void run() {
				XmppConnectionManager.getInstance().connect();
				System.runFinalization();
				System.gc();
			}
		}.start();
		// If the system kills the service, it restarts it and redelivers the intent, so
		// onStartCommand runs again and the listener is attached again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * For every chat passed to a(...), attaches a j that turns message.d() into a JSONObject and
	 * routes it by messageType. No message is processed after onDestroy.
	 */
	e_2 chatListener = new e_2() {

		public void a(c_2 chat,
				boolean createdLocally) {
			chat.a(new j() {
				public void a(c_2 messageChat,
						e message) {
					if (serviceState != -1) {
						String msg = message.d();
						try {
							JSONObject json = new JSONObject(msg);
							// Example: messageType 11 goes to handleNewMessage, 38 to
							// handleHistoryMessages, and 23 to handleChannelDeletion, which may
							// itself fall back to handleNewMessage. Any unlisted value, such as 10
							// or 27, reaches handleMessageBatch through the default branch.
							switch (json.optInt("messageType")) {
							case 11:
							case 12:
							case 13:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 22:
							case 26:
							case 30:
							case 44:
								handleNewMessage(json);
								break;
							case 38:
								handleHistoryMessages(json);
								break;
							case 29:
								LogUtils.logInfo("IMChatService：收到红包消息："+msg);
								handleRedPacket(json);
								break;
							case 23:
								handleChannelDeletion(json);
								break;
							case 14:
							case 15:
								handleDynamicMessage(json);
								break;
							case 25:
								handleDynamicNotify(json);
								break;
							case 31:
							case 32:
							case 39:
							case 40:
							case 42:
							case 43:
								LogUtils.logInfo("收到系统消息123");
								saveNotifyMessage(json);
								break;
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
								handleChannelUpdate(json);
								break;
							case 46:
								// Types 46 and 47 only broadcast, through the application context,
								// and no receipt is sent for them.
								Intent intent1 = new Intent(
										"action_breakuo_story_channel");
								SApplication.getInstance().sendBroadcast(intent1);
								break;
							case 47:
								Intent intent5 = new Intent(
										"action_delete_life_circle");
								SApplication.getInstance().sendBroadcast(intent5);
								break;
							default:
								handleMessageBatch(json);
								break;
							}

						} catch (Exception e) {
							// Catches failures from the handlers as well as from JSON parsing. A
							// message that fails here is logged and dropped, and a handler that
							// fails before its own sendReceipt call sends no receipt.
							e.printStackTrace();
							LogUtils.logError("IMChatService：消息解析异常, e:"
									+ e.getMessage());
						}
					}
				}
			});
		}
	};

	/**
	 * 清楚所有监听，注入ChatManagerListener
	 */
	private void resetChatListener() {
		z con = XmppConnectionManager.getInstance().getConnection();
		// Without a connection nothing is attached, and the listener is attached only on a later
		// onStartCommand.
		if (con != null) {
			Collection chatListeners = con.n().a();
			if (chatListeners != null && !chatListeners.isEmpty()) {
				Iterator iter = chatListeners.iterator();
				// Every element of the returned collection is passed to b(...) before chatListener
				// is passed to a(...). The existing comment above this method states that this
				// clears all listeners before injecting chatListener.
				while (iter.hasNext()) {
					con.n().b((e_2)iter.next());
				}
			}
			con.n().a(this.chatListener);
			LogUtils.logInfo("IMChatService:清楚所有监听，注入ChatManagerListener");
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.logInfo("消息服务结束==");
		// Set before unregistering, so handlers still running on other threads stop at their next
		// serviceState check.
		serviceState = -1;
		unregisterReceiver(tipReceiver);
		super.onDestroy();
	}

	private void handleChannelDeletion(JSONObject json) {
		// An empty channelId gets only a receipt. When deleteUserId is the current account, the
		// channel's local data is deleted, an exit broadcast goes to the UI, and a notify entry is
		// saved. Any other user's removal is stored as an ordinary channel message through
		// handleNewMessage. There, saveNotifyMessage returns early for type 23 because
		// deleteUserId is not the current account.
		final String channelId = json.optString("channelId");

		if (AppUtils.isEmptyString(channelId)) {// 如果频道id为null，不能作为会话id存入message表
			sendReceipt(json);
		} else {
			final String deleteUserId = json.optString("deleteUserId");
			if (app.getAccount().getId().equals(deleteUserId)) {
				ChannelDatabase.getInstance().deleteChannelDataForUser(channelId);
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
				intent.putExtra("channel_id", channelId);
				sendBroadcast(intent);

				// 如果是自己被踢，消息存入通知消息对话框
				saveNotifyMessage(json);
				sendReceipt(json);
			} else {
				handleNewMessage(json);
			}
		}
	}

	private void sendReceipt(JSONObject json) {
		// Acknowledges a single uuid by wrapping it in a one-element array. The POST runs in the
		// background, so the caller never waits for it.
		JSONArray array = new JSONArray();
		String uuid = json.optString("uuid");
		array.put(uuid);
		new ReceiptTask().execute(new JSONArray[] { array });
	}

	/**
	 * 处理单挑消息
	 * 
	 * @param json
	 */
	private void handleNewMessage(JSONObject json) {
		// Type 13 is stored even without a channelId. Any other type without a channelId gets only
		// a receipt in the final else branch.
		final String channelId = json.optString("channelId");
		if (json.optInt("messageType") == 13
				|| !AppUtils.isEmptyString(channelId)) {// 如果频道id为null，不能作为会话id存入message表
			switch (json.optInt("messageType")) {
			case 30:
				// Type 30 deletes the channel's stored messages older than createTime, where a
				// missing value is 0, and tells open screens to do the same before the message
				// itself is saved.
				ChannelDatabase.getInstance().deleteMessagesBefore(channelId, json.optLong("createTime", 0L));
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_CLEAR_HISTORY");
				intent.putExtra("channel_id", channelId);
				intent.putExtra("time", json.optLong("createTime", 0L));
				sendBroadcast(intent);
				saveNotifyMessage(json);
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 23:
			case 26:
				saveNotifyMessage(json);
				break;
			default:
				break;
			}

			List<MessageBean> messages = new ArrayList<MessageBean>();
			ChannelDatabase store = ChannelDatabase.getInstance();
			String uuid = json.optString("uuid");
			// Duplicate check by the server uuid. A redelivered message is acknowledged again but
			// never stored twice.
			if (store.hasMessage(uuid)) {
				sendReceipt(json);
			} else {
				MessageBean msg = new MessageBean();
				msg.setSender(json.optString("fromUserId"));
				msg.setChannelName(json.optString("channelName"));
				msg.setChannelCount(0);
				msg.setChatType(2);
				msg.setContent(json.optString("message"));
				msg.setType(json.optInt("messageType"));
				msg.setMsgState(1);
				// The stored messageId is a new random value rather than one from the server. The
				// uuid is what ties the message to its receipt and its duplicate check.
				msg.setMessageId(UUID.randomUUID().toString());
				msg.setRead(true);
				msg.setChatId(channelId);
				msg.setSender_name(json.optString("fromUserName"));
				msg.setSender_time(json.optLong("createTime"));
				msg.setSender_icon(json.optString("fromUserIcon"));
				msg.setMyChannelType(json.optInt("myChannelType"));
				// A missing or zero createTime falls back to the current time, so the message
				// still sorts as new.
				if (msg.getSender_time() == 0) {
					msg.setSender_time(System.currentTimeMillis());
				}
				msg.setSite(false);
				msg.setUuid(uuid);
				msg.setChannelId(channelId);
				msg.setChatId(channelId);
				messages.add(msg);
				// The notification is requested before saving, so it can appear even if the
				// service stops before the save.
				dispatchMessage(msg);
				if (messages.isEmpty() || serviceState == -1) {
					return;
				}

				store.saveMessages(messages);

				JSONArray uuidArray = new JSONArray();
				Iterator<MessageBean> message = messages.iterator();
				while (message.hasNext()) {
					if (serviceState == -1) {
						return;
					}
					MessageBean msgbean = message.next();
					uuidArray.put(msgbean.getUuid());
					Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
					intent.putExtra("data", msgbean);
					sendBroadcast(intent);
				}

				// The list here always holds exactly this one message, so a receipt for json's
				// uuid is always sent once the broadcasts are done.
				if (uuidArray.length() > 0) {

					sendReceipt(json);

				}
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE");
				intent.putExtra("msgid", msg.getMessageId());
				sendBroadcast(intent);

				// Types 13 and 22 also refresh the dynamic list through ACTION_DYNAMIC_NOTIFY.
				switch (json.optInt("messageType")) {
				case 13:
				case 22:
					// update dynamic adapter
					Intent ichannel = new Intent(
							"com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
					sendBroadcast(ichannel);
					break;
				}
			}
		} else {
			sendReceipt(json);
		}
	}

	private void handleHistoryMessages(JSONObject json) {
		// Every item's uuid joins the receipt array, including duplicates and unsupported types,
		// so the server receives a receipt for the whole list. Only new uuids with a supported
		// type are stored. A non-numeric fileSize makes Long.parseLong throw, which ends the
		// handler in the listener's catch without any receipt.
		JSONArray messageList = json.optJSONArray("ImMessageList");

		JSONArray uuidArray = new JSONArray();
		JSONObject item;
		List<MessageBean> messages = new ArrayList<MessageBean>();
		ChannelDatabase store = ChannelDatabase.getInstance();
		for (int i = 0; i < messageList.length(); ++i) {
			item = messageList.optJSONObject(i);

			String uuid = item.optString("uuid");
			uuidArray.put(uuid);
			if (!store.hasMessage(uuid)) {
				String message = item.optString("messageId");
				String fileSize = item.optString("fileSize");

				MessageBean msg = new MessageBean();
				msg.setSender(item.optString("fromUserId"));
				msg.setChannelName(item.optString("chatName"));
				msg.setChannelCount(item.optInt("personNum", 0));
				msg.setChatType(item.optInt("chatType"));
				msg.setChannelId(item.optString("channelId"));
				msg.setImageSpan(item.optString("imageSpan"));
				msg.setMyChannelType(item.optInt("myChannelType"));
				// chatType 1 keys the conversation by the sender and 2 by the channel. Any other
				// value leaves chatId unset.
				switch (msg.getChatType()) { // 单聊
				case 1:
					msg.setChatId(msg.getSender());
					break;
				case 2: // 群聊
					msg.setChatId(msg.getChannelId());
					break;
				}
				msg.setChannelIcon(item.optString("channelImg"));
				msg.setUserIcon(item.optString("fromUserIcon"));
				msg.setContent(item.optString("sendContents"));
				msg.setFilePath(item.optString("filePath"));
				msg.setFileSize(AppUtils.isEmptyString(fileSize) ? 0L : Long
						.parseLong(fileSize));
				msg.setType(item.optInt("type"));
				msg.setMsgState(1);
				if (!supportedMessageTypes.contains(msg.getType()) ) {
					continue;
				}
				msg.setTourist(item.optBoolean("isTourist", false));
				msg.setSeconds(item.optInt("voiceLength"));
				msg.setRead(false);
				msg.setMessageId(item.optString("messageId"));
				msg.setSender_name(item.optString("fromUserName"));
				msg.setSender_time(item.optLong("sendTime"));
				msg.setSite(item.optInt("isSite") != 0);
				msg.setThumbnailPath(item.optString("thumbnailPath"));
				msg.setUuid(uuid);

				messages.add(msg);
			}
		}

		if (!messages.isEmpty()) {
			// Stopping here also skips the receipt at the end, so the server never gets an
			// acknowledgement for these uuids.
			if (serviceState == -1) {
				return;
			}
			store.saveMessages(messages);

			Iterator<MessageBean> iter = messages.iterator();
			while (true) {
				if (serviceState == -1) {
					return;
				}
				if (!iter.hasNext()) {
					break;
				}
				MessageBean msg = iter.next();
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
				intent.putExtra("data", msg);
				intent.putExtra("msgid", msg.getMessageId());
				sendBroadcast(intent);
			}
		}
		// Sent even when nothing new was stored, for example when every uuid was already in the
		// store.
		new ReceiptTask().execute(new JSONArray[] { uuidArray });
	}

	/**
	 * 批量处理消息
	 * 
	 * @param json
	 */
	private void handleMessageBatch(JSONObject json) {
		// A missing or empty list is acknowledged and dropped, except for messageType 27. In that
		// case the top-level JSON itself is treated as a one-item list and stored like any other
		// item.
		JSONArray messageList = json.optJSONArray("ImMessageList");
		if (messageList == null || messageList.length() == 0) {
			if(json.optInt("messageType", -1) != 27){
				LogUtils.logError("消息222e==="+json.optInt("messageType", -1));
				sendReceipt(json);
				return;
			}else{
				LogUtils.logError("红包消息==="+json.optInt("messageType", -1));
				messageList = new JSONArray();
				messageList.put(json);
			}
		}

		JSONArray uuidArray = new JSONArray();
		JSONObject item;
		List<MessageBean> messages = new ArrayList<MessageBean>();
		ChannelDatabase store = ChannelDatabase.getInstance();
		for (int i = 0; i < messageList.length(); ++i) {
			item = messageList.optJSONObject(i);
			String uuid = item.optString("uuid");
			uuidArray.put(uuid);
			boolean isTable = false;
			// Type 29 items are handled as red packets, which send their own receipt, and they are
			// also included in the batch receipt. Only items of type 10, 27 or 38 can be stored.
			// Items of any other type are only acknowledged.
			switch (item.optInt("messageType")) {
			case 29:
				handleRedPacket(item);
				break;
			case 10:
			case 27:
			case 38:
				isTable = true;
				break;
			default:
				break;
			}
			if (!store.hasMessage(uuid) && isTable) {
				String fileSize = item.optString("fileSize");
				MessageBean msg = new MessageBean();
				msg.setSender(item.optString("fromUserId"));
				msg.setChannelName(item.optString("chatName"));
				msg.setChannelCount(item.optInt("personNum", 0));
				msg.setChatType(item.optInt("chatType"));
				msg.setChannelId(item.optString("channelId"));
				msg.setImageSpan(item.optString("imageSpan"));
				msg.setMyChannelType(item.optInt("myChannelType"));
				// 如果是单聊的转发消息，存储的会话id为发送者的id
				switch (msg.getChatType()) {
				case 1: // 单聊
					msg.setChatId(msg.getSender());
					break;
				case 2: // 群聊
					msg.setChatId(msg.getChannelId());
					break;
				}
				msg.setChannelIcon(item.optString("channelImg"));
				msg.setUserIcon(item.optString("fromUserIcon"));
				msg.setContent(item.optString("sendContents"));
				msg.setFilePath(item.optString("filePath"));
				msg.setFileSize(AppUtils.isEmptyString(fileSize) ? 0L : Long
						.parseLong(fileSize));
				msg.setType(item.optInt("type"));
				msg.setMsgState(1);
				if (!supportedMessageTypes.contains(msg.getType()) ) {
					continue;
				}
				msg.setTourist(item.optBoolean("isTourist", false));
				msg.setSeconds(item.optInt("voiceLength"));
				msg.setRead(false);
				msg.setMessageId(item.optString("messageId"));
				msg.setSender_name(item.optString("fromUserName"));
				msg.setSender_time(item.optLong("sendTime"));
				msg.setSite(item.optInt("isSite") != 0);
				msg.setThumbnailPath(item.optString("thumbnailPath"));
				msg.setUuid(uuid);
				messages.add(msg);
				// A message whose type is 5 triggers ACTION_HAS_REDPACKET, with no extras, while
				// the list is still being collected and before anything is saved.
				switch (msg.getType()) {
				case 5:
					Intent mIntent = new Intent("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
					sendBroadcast(mIntent);
					break;
				default:
					break;
				}
			}
		}
		if (!messages.isEmpty()) {
			if (serviceState == -1) {
				return;
			}
			store.saveMessages(messages);

			Iterator<MessageBean> iter = messages.iterator();
			MessageBean msg = null;
			while (true) {
				if (serviceState == -1) {
					return;
				}
				if (!iter.hasNext()) {
					break;
				}
				msg = iter.next();
				this.dispatchMessage(msg);
				
				//收到消息后，相应的好友推广数加一
				if(1==msg.getChatType()){
					final String userId = msg.getSender();
					new Thread(new Runnable() {
						@Override
						public void run() {
							int adv_num = ChannelDatabase.getInstance().getPromotionCount(userId);
							ChannelDatabase.getInstance().setPromotionCount(adv_num + 1, userId);
						}
					}).start();
					
					//收到消息后，需求需要通知界面
					Intent intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
					sendBroadcast(intent);
					
					Intent intentFansSignal = new Intent("com.privivia.channel.fans");
					intentFansSignal.putExtra("type", "0");
					sendBroadcast(intentFansSignal);
				}
				
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
				intent.putExtra("data", msg);
				sendBroadcast(intent);
				
			}
			// The list is not empty in this branch, so msgid always carries the messageId of the
			// last stored message.
			Intent intent = new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE");
			if (messages.size() > 0) {
				intent.putExtra("msgid",
						messages.get(messages.size() - 1).getMessageId());
			}
			sendBroadcast(intent);
		}

		// Acknowledges every uuid in the list, whether it was stored, already present or filtered
		// out.
		new ReceiptTask().execute(new JSONArray[] { uuidArray });
	}

	/**
	 * 保存通知数据
	 * 
	 * @param json
	 */
	private void saveNotifyMessage(JSONObject json) {
		// Type 23 is kept only when deleteUserId is empty or is the current account. Types 16 and
		// 17 are kept only when targetUserId is empty or is the current account. Types 35 to 37
		// rewrite the content into a localized sentence built from channelName. Types 42 and 43
		// copy the activity fields.
		MyMessageNotifyBean bean = new MyMessageNotifyBean();
		bean.setAccount(SApplication.getInstance().getAccountId());
		bean.setChannelId(json.optString("channelId"));
		bean.setContent(json.optString("message"));
		bean.setCreateTime(json.optString("createTime"));
		bean.setDeleteUserId(json.optString("deleteUserId"));
		bean.setFromUserId(json.optString("fromUserId"));
		bean.setFromUserName(json.optString("fromUserName"));
		bean.setIsRead("1");
		bean.setMessageType(json.optInt("messageType"));
		bean.setUuid(json.optString("uuid"));
		bean.setChannelName(json.optString("channelName"));
		bean.setInformMessage(json.optString("informMessage"));
		String message = json.optString("message");
		switch (json.optInt("messageType")) {
		case 23:
			if (!AppUtils.isEmptyString(bean.getDeleteUserId())
					&& !bean.getDeleteUserId().equals(
							SApplication.getInstance().getAccount().getId())) {
				return;
			}
			break;
		case 16:
		case 17:
			String targetUserId = json.optString("targetUserId", "");
			if (!AppUtils.isEmptyString(targetUserId)
					&& !targetUserId.equals(SApplication.getInstance().getAccount()
							.getId())) {
				return;
			}
			break;
		case 35:
			// A message of "0" selects the people-maximum string. Any other value is passed as the
			// count, so "50" yields the people-number string with 50.
			bean.setContent("0".equals(message) ? getString(
					R.string.type_modify_channel_people_max,
					json.optString("channelName")) : getString(
					R.string.type_modify_channel_people_num,
					json.optString("channelName"), message));
			break;
		case 36:
			// "1" selects the public string and "2" the private string. Any other value keeps the
			// raw message text as the content.
			if ("1".equals(message)) {
				message = getString(R.string.type_modify_channel_public,
						json.optString("channelName"));
			} else if ("2".equals(message)) {
				message = getString(R.string.type_modify_channel_private,
						json.optString("channelName"));
			}
			bean.setContent(message);
			break;
		case 37:
			try {
				// For type 37, message is itself JSON. A channelStatus of "2" gives the stop
				// string and "1" the start string. If the JSON fails to parse, the content stays
				// as the raw message set earlier.
				JSONObject jo = new JSONObject(json.optString("message"));
				String status = jo.optString("channelStatus");
				if ("2".equals(status)) {
					message = getString(R.string.type_modify_channel_stop,
							json.optString("channelName"));
				} else if ("1".equals(status)) {
					message = getString(R.string.type_modify_channel_start,
							json.optString("channelName"));
				}
				bean.setContent(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 42:
		case 43:
			bean.setDynamicId("" + json.optString("activityId"));
			bean.setFromUserIcon(json.optString("fromUserIcon"));
			bean.setFilePath(json.optString("filePath"));
			bean.setInformMessage(json.optString("activityName"));
			break;
		}

		// Deduplicates by uuid. If channelName is empty, the stored channel's name is used
		// instead.
		if (!ChannelDatabase.getInstance().hasMyNotify(bean.getUuid())) {
			if (AppUtils.isEmptyString(bean.getChannelName())) {
				bean.setChannelName(ChannelDatabase.getInstance().queryChannel(
						bean.getChannelId()).getName());
			}
			ChannelDatabase.getInstance().insertMyNotify(bean);
			Intent intent = new Intent("com.privivia.channel.constant.ACTION_NOTIFY_MESSAGE");
			SApplication.getInstance().sendBroadcast(intent);
		}

		// Only these types are acknowledged here. The callers of the other types, such as
		// handleNewMessage, send their own receipts.
		switch (json.optInt("messageType")) {
		case 31:
		case 39:
		case 40:
		case 32:
		case 35:
		case 36:
		case 37:
		case 42:
		case 43:
			sendReceipt(json);
			break;
		}

	}

	private void handleDynamicMessage(JSONObject json) {
		// Type 14 stores the message text, and 15 stores a fixed text instead. The entry is
		// inserted without the hasMyNotify check that saveNotifyMessage uses, so a redelivered
		// uuid is inserted again.
		MyMessageNotifyBean bean = new MyMessageNotifyBean();
		bean.setAccount(SApplication.getInstance().getAccountId());
		bean.setChannelId(json.optString("channelId"));
		if (json.optInt("messageType") == 14) {
			bean.setContent(json.optString("message"));
		} else {
			bean.setContent("赞");
		}
		bean.setCreateTime(json.optString("createTime"));
		bean.setDynamicId(json.optString("dynamicId"));
		bean.setFromUserIcon(json.optString("fromUserIcon"));
		bean.setFromUserId(json.optString("fromUserId"));
		bean.setFromUserName(json.optString("fromUserName"));
		bean.setIsRead("1");
		bean.setMessageType(json.optInt("messageType"));
		bean.setDynamicType(json.optInt("dynamicType"));
		bean.setUuid(json.optString("uuid"));
		bean.setFilePath(json.optString("filePath"));

		ChannelDatabase.getInstance().insertMyNotify(bean);

		sendReceipt(json);

		Intent intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
		sendBroadcast(intent);

	}

	/**
	 * 红包消息：回执后通知界面
	 */
	private void handleRedPacket(JSONObject json) {
		// Called both for top-level type 29 and for type 29 items inside a batch. The receipt is
		// queued first, then the UI is told that a red packet exists for the channel, with isHide
		// set to true.
		sendReceipt(json);
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
		intent.putExtra("channel_id", json.optString("channelId", ""));
		intent.putExtra("isHide", true);
		sendBroadcast(intent);
	}

	private void handleDynamicNotify(JSONObject json) {
		// Type 25 stores nothing. It is only acknowledged, and the notify screen is told to
		// refresh.
		sendReceipt(json);
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
		sendBroadcast(intent);
	}

	private Set<String> handledUuids;
	int connectState = 1;
	/**
	 * MessageHandler's what==2 case broadcasts only when this differs from 1, and then sets it
	 * back to 1.
	 */
	int syncState = 1;
	int counter = 1;

	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showMessageNotice((MessageBean) msg.obj);
				break;
			case 2:
				// All three broadcasts go out together and only once, because syncState is set
				// back to 1.
				if (syncState != 1) {
					Intent intent = new Intent("com.roya.ochat.V2");
					intent.putExtra("type", 3);
					IMChatService.this.sendBroadcast(intent);
					Intent ss_intent = new Intent("com.roya.ochat.V3");
					ss_intent.putExtra("type", 3);
					IMChatService.this.sendBroadcast(ss_intent);
					Intent sw_intent = new Intent("com.roya.ochat.V1");
					sw_intent.putExtra("type", 1);
					IMChatService.this.sendBroadcast(sw_intent);
					syncState = 1;
				}
				break;
			case 6:
				Intent intent = new Intent("com.roya.ochat.V3.meeting");
				intent.putExtra("type", 3);
				sendBroadcast(intent);
				break;
			}
		}
	}

	private MessageHandler handler = new MessageHandler();

	private void dispatchMessage(MessageBean message) {

		// Notifications are raised only while the app is in the background. In the foreground, the
		// broadcasts from the handlers update the UI instead.
		if (!SystemUtils.isAppInForeground()) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	private void notifyNewMessage(String message, MessageBean data) {
		// Stores the channel, chat id and chat type of the notified message in the application
		// before building the notification. Any exception raised while building it is logged and
		// swallowed.
		SApplication.getInstance().setToken(data.getChannelId());
		SApplication.getInstance().setUserSign(data.getChatId());
		SApplication.getInstance().setPageIndex(data.getChatType());
		try {
			showNotification(R.drawable.ic_launcher, "收到新消息", message, data);
		} catch (Exception e) {
			LogUtils.logError(e.toString());
			e.printStackTrace();
		}
	}

	private void showMessageNotice(MessageBean message) {
		// Media types 2 to 5 show a bracketed placeholder instead of their content. For a type 3
		// message, the text becomes the sender name, a colon, and the voice placeholder.
		String text = message.getContent();
		String title = message.getSender_name();
		switch (message.getType()) {
		case 2:
			text = "[图片]";
			break;
		case 3:
			text = "[语音]";
			break;
		case 4:
			text = "[视频]";
			break;
		case 5:
			text = "[红包]";
			break;
		}
		if (!handledUuids.contains(message.getUuid())) {
			text = title + ":" + text;
			notifyNewMessage(text, message);
		}
	}

	private boolean isWithinNotifyHours() {
		// Returns true only when the local hour is from 10 to 21. At 9:30 the hour is 9, so the
		// result is false. At 21:59 it is true, and at 22:00 it is false again.
		int hour = new Date().getHours();
		if ((hour > 9) && (hour < 22)) {
			return true;
		}
		return false;
	}

	private boolean isSettingEnabled(String key) {
		// A missing key counts as disabled. A stored value that is not a Boolean would throw
		// ClassCastException.
		Object value = preferences.get(key);
		if (value != null) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

	/**
	 * 处理频道信息修改
	 */
	private void handleChannelUpdate(JSONObject json) {
		// The receipt is sent first and only when a channelId is present. getInt throws if
		// messageType is absent, and that JSONException is caught below.
		String channelId = json.optString("channelId");
		if (!AppUtils.isEmptyString(channelId)) {
			sendReceipt(json);
		}
		try {
			String tipChannelId = json.optString("channelId");
			json.optString("channelId");
			String message = json.optString("message");
			long createTime = json.optLong("createTime");
			int messageType = json.getInt("messageType");
			switch (messageType) {
			// Type 33 updates the stored name (kind 1), tells the UI, and adds a local tip to the
			// conversation. Type 34 does the same for the cover (kind 2).
			case 33: {
				ChannelDatabase.getInstance().updateChannelInfo(1, channelId, message);
				Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
				intent.putExtra("message", message);
				intent.putExtra("channel_id", channelId);
				sendBroadcast(intent);
				addChannelTipMessage(tipChannelId, "频道名称修改为：" + message, createTime, messageType);
				break;
			}
			case 34: {
				ChannelDatabase.getInstance().updateChannelInfo(2, channelId, message);
				Intent intent = new Intent("TYPE_MODIFY_CHANNEL_IMG");
				intent.putExtra("message", message);
				intent.putExtra("channel_id", channelId);
				sendBroadcast(intent);
				addChannelTipMessage(tipChannelId, "频道更换了新的封面", createTime, messageType);
				break;
			}
			case 35:
			case 36:
				saveNotifyMessage(json);
				SApplication.getInstance().sendBroadcast(
						new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
				break;
			case 37: {
				// Notify entries are saved only for roleType 1 to 3. The
				// TYPE_MODIFY_CHANNEL_ATTITUDE broadcast goes out for any roleType but is skipped
				// if the message JSON fails to parse.
				switch (new JSONObject(json.optString("message")).optInt("roleType")) {
				case 1:
				case 2:
				case 3:
					saveNotifyMessage(json);
					SApplication.getInstance().sendBroadcast(
							new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
					break;
				default:
					break;
				}
				Intent intent = new Intent("TYPE_MODIFY_CHANNEL_ATTITUDE");
				intent.putExtra("message", message);
				sendBroadcast(intent);
				break;
			}
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在频道会话中插入一条提示消息
	 */
	private void addChannelTipMessage(String channelId, String content, long time, int type) {
		// Writes a local-only message that is never acknowledged to the server. Its random uuid
		// and messageId never match an existing message, so no duplicate check applies. The sender
		// is the current account, channelName holds the channel id, and type is the incoming
		// messageType. A zero time becomes the current time.
		if (!AppUtils.isEmptyString(channelId)) {
			List<MessageBean> messages = new ArrayList<MessageBean>();
			ChannelDatabase store = ChannelDatabase.getInstance();
			String uuid = UUID.randomUUID().toString();
			MessageBean msg = new MessageBean();
			msg.setSender(SApplication.getInstance().getAccount().getId());
			msg.setChannelName(channelId);
			msg.setChannelCount(0);
			msg.setChatType(2);
			msg.setContent(content);
			msg.setMessageId(UUID.randomUUID().toString());
			msg.setType(type);
			msg.setMsgState(1);
			msg.setRead(true);
			msg.setSender_name(SApplication.getInstance().getChannelNickName(channelId));
			msg.setSender_time(time);
			if (msg.getSender_time() == 0) {
				msg.setSender_time(System.currentTimeMillis());
			}
			msg.setSite(false);
			msg.setUuid(uuid);
			msg.setChannelId(channelId);
			msg.setChatId(channelId);
			messages.add(msg);
			store.saveMessages(messages);
			Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
			intent.putExtra("data", msg);
			SApplication.getInstance().sendBroadcast(intent);
			Intent newMessageIntent = new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE");
			newMessageIntent.putExtra("msgid", msg.getMessageId());
			SApplication.getInstance().sendBroadcast(newMessageIntent);
		}
	}

	/**
	 * Shared by showNotification and tipReceiver. Both branches of the throttle overwrite it with
	 * the current time.
	 */
	long lastNotifyTime = 1379860717494L;

	/**
	 * 显示消息提示
	 */
	private void showNotification(int icon, String title, String message,
			MessageBean data) {
	    Notification.Builder builder = new Notification.Builder(SApplication.getInstance());
	    Intent intent;
	    // Private chats open the private chat screen. A group whose myChannelType is 1 to 3 opens
	    // the channel detail screen, and any other group opens the main screen. The "chattype"
	    // extra is always 2.
	    if(data.getChatType() == 1){
	    	intent = new Intent(this, PrivateChatActivity.class);
	    } else {
		    switch (data.getMyChannelType()) {
			case 1:
			case 2:
			case 3:
				intent = new Intent(this, ChannelDetailActivity.class);
				break;
			default:
				intent = new Intent(this, MainFragmentActivity.class);
				break;
			}
	    }
	    intent.putExtra("id", data.getChatId());
	    intent.putExtra("name", data.getChannelName());
	    intent.putExtra("num", data.getChannelCount());
	    intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", data.getChannelId());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent
		// whose extras follow the latest message. Recent Android versions require FLAG_IMMUTABLE
		// or FLAG_MUTABLE on a PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent).setSmallIcon(icon)
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setTicker(TextFormatUtils.format(title + "  " + message))
				.setAutoCancel(true).setContentText(TextFormatUtils.format(message));
		
		Notification notity = null;
		boolean isMuted = false;
		//是否屏蔽该频道消息
		if(data.getChatType() == 2){
			isMuted = SApplication.getInstance().getTip(data.getChannelId());
		}
		
		long nowTime = System.currentTimeMillis();
		// The time is recorded even when sound is suppressed, so a steady stream stays silent.
		// With a large gap, t=0 is loud. At t=5000 and t=12000 the gaps are 5000 and 7000, both
		// silent. At t=23000 the gap is 11000, so it is loud.
		if (isMuted || !isWithinNotifyHours() || (nowTime - lastNotifyTime) <= 10000) {  //10秒钟震动一次
			lastNotifyTime = nowTime;
			builder.setSound(null);
			builder.setVibrate(null);
			
		} else {
			lastNotifyTime = nowTime;
			// With both settings enabled, only DEFAULT_SOUND is applied as the default, and
			// vibration uses the explicit pattern. With vibrate alone, DEFAULT_VIBRATE is applied
			// and then the same pattern.
			boolean voice = isSettingEnabled("16842960_is_voice");
			if (voice) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			if (isSettingEnabled("16842960_is_vibrate")) {
				if (!voice) {
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
				}
				builder.setVibrate(new long[] { 0l, 100l, 200l, 300l });
			}
		}
		// A muted channel's messages come without a notification.
		if (!isMuted) {
			notity = builder.build();
			// Id 0 makes each new notification replace the previous one instead of stacking.
			notificationManager.notify(0, notity);
		}

	}

	/**
	 * Raw AsyncTask. The varargs arrive as the JSONArray[] that sendReceipt builds, and only the
	 * first array is sent. Tasks started with execute run one at a time, in the order they were
	 * started.
	 */
	class ReceiptTask extends AsyncTask {
		@Override
		protected Void doInBackground(Object... params) {
			return sendReceiptRequest((JSONArray[]) params);
		}

		protected Void sendReceiptRequest(JSONArray... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("uuid", params[0]);
			// The response is ignored, and a failed POST is not retried. Those uuids then stay
			// unacknowledged.
			JsonHttpClient.postObjectMap(map, "https://im-api.example/receiptMessage");
			return null;
		}
	}
}
