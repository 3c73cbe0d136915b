/*
 * Turns incoming packets into MessageBean records, stores them through ChannelDatabase and
 * announces them with app-wide broadcasts. a(f) routes the packets: an h packet whose c() is
 * "ping" updates user status, while an e packet of kind chat or groupchat goes to
 * dispatchByMsgType, which reads its msgType child and calls handleChatMessage for "chat" or
 * handleNotifyMessage for "notify". The notify path builds the bean from the notify child.
 * handleNotifyAction then picks, per notifyType, insertMessage plus an ACTION_ADD_MESSAGE
 * broadcast, insertMyMessage plus an ACTION_MESSAGE_NOTIFY_ACTIVITY broadcast, both, or neither.
 */
package com.privivia.channel.openfire;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.DiskCache;
import com.privivia.channel.utils.LogUtils;

import java.util.HashSet;

import org.a.a.n;
import org.a.a.c.c;
import org.a.a.c.e;
import org.a.a.c.f;
import org.a.a.c.h;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ChannelMessageHandler implements n{
	private DiskCache dataHelper;
	/**
	 * Takes the app-wide DiskCache and the system NotificationManager from SApplication, so
	 * SApplication.getInstance() must already return the running application when a handler is
	 * built.
	 */
	public ChannelMessageHandler() {
		dataHelper = DiskCache.get(SApplication.getInstance());
		notificationManager = (NotificationManager) SApplication
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private NotificationManager notificationManager;
	/**
	 * Static and public, so one set is shared by every instance and any class can read or change
	 * it; the static block below seeds it with 5 and 38 when the class loads.
	 */
	public static HashSet<Integer> msgTypeSet = new HashSet<Integer>();
	static {
		msgTypeSet.add(5);
		msgTypeSet.add(38);
	}
	/**
	 * Packets that are neither h nor e, and e packets of any kind other than chat or groupchat,
	 * fall through without effect.
	 */
	@Override
	public void a(f packet) {
		if (packet instanceof h) {
			h iq = (h) packet;
			if ("ping".equals(iq.c())) {
				// The text of the "ping" child, from j("ping"), is the key whose status is set to
				// true.
				XmppConnectionManager.getInstance().setUserStatus(iq.j("ping").toString(), true);
			}
		} else if (packet instanceof e) {
			e message = (e) packet;
			// Every e packet's f() text is logged at warning level before its kind is checked.
			LogUtils.logWarning(message.f());
			switch (message.a()) {
			case chat:
				dispatchByMsgType(message);
				break;
				
			case groupchat:
				dispatchByMsgType(message);

				break;
			}
		}
	}
	
	private void dispatchByMsgType(e message) {
		c msgType = (c) message.c("msgType", "jabber:client");
		// Only the values "chat" and "notify" lead anywhere; any other msgType value is ignored.
		switch (msgType.a("msgType")) {
		case "chat":
			handleChatMessage(message);
			break;

		case "notify":
			handleNotifyMessage(message);
			break;
		}
	}
	
	/**
	 * Builds the bean from the msgExt, userInfo and msgType children. userInfo is optional, but
	 * msgExt must carry numeric sendTime, channelType and resourceSize, since they are parsed
	 * here.
	 */
	private void handleChatMessage(e message) {
		c msgExt = (c) message.c("msgExt", "jabber:client");
		c userInfo = (c) message.c("userInfo", "jabber:client");
		c msgType = (c) message.c("msgType", "jabber:client");

		ChannelDatabase channelDatabase = ChannelDatabase.getInstance();
		MessageBean messageBean = new MessageBean();

		messageBean.setMessageId(message.j());
		messageBean.setUserId(SApplication.getInstance().getAccountId());

		if (userInfo != null) {
			messageBean.setSender_name(userInfo.a("nickName"));
			messageBean.setSender_icon(userInfo.a("headImg"));
			messageBean.setChatName(userInfo.a("nickName"));
			messageBean.setChatIcon(userInfo.a("headImg"));
			messageBean.setIsSite(userInfo.a("isSite"));
			// lat and lon are parsed with Double.valueOf whenever userInfo is present.
			messageBean.setLat(Double.valueOf(userInfo.a("lat")));
			messageBean.setLon(Double.valueOf(userInfo.a("lon")));
		}

		messageBean.setSender_time(Long.parseLong(msgExt.a("sendTime")));
		// Worked example: if l() returns "g42@conf/u7", chatId is "g42". For chat the sender is
		// also "g42"; for groupchat the sender is "u7" and the channel id is "g42".
		messageBean.setChatId(message.l().split("@")[0]);
		messageBean.setChannelType(Integer.valueOf(msgExt.a("channelType")));

		switch (message.a()) {
		case chat:
			messageBean.setChatType(1);
			messageBean.setSenderid(message.l().split("@")[0]);
			break;

		case groupchat:
			messageBean.setChatType(2);
			// The value must contain a '/' for index 1 to exist; everything after the first '/' up
			// to any second '/' becomes the sender id.
			messageBean.setSenderid(message.l().split("/")[1]);
			messageBean.setChannelId(message.l().split("@")[0]);
			messageBean.setChannelName(msgExt.a("channelName"));
			break;
		}
		messageBean.setMsgType(msgType.a("msgType"));
		messageBean.setChatMsgType(msgExt.a("chatType"));
		messageBean.setContent(message.d());

		messageBean.setFilePath(msgExt.a("resource"));
		messageBean.setFileSize(Float.valueOf(msgExt.a("resourceSize")));

		// time records local arrival time, while sender_time keeps the sender's sendTime.
		messageBean.setTime(System.currentTimeMillis());
		messageBean.setMsgState(1);
		messageBean.setImageSpan("");
		messageBean.setImageSpanRead(true);
		// When the sender id equals the current account, the row already holding this message id
		// is set to state 1 and an update is broadcast, with no insert. Messages from anyone else
		// are inserted with isRead 0 and broadcast as additions.
		if (SApplication.getInstance().getAccountId().equals(messageBean.getSenderid())) {
			channelDatabase.updateMessageState(message.j(),1);
			broadcastUpdateMessage(messageBean);
		} else {
			messageBean.setIsRead(0);
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
		}
		afterNotifyHandled(messageBean, null);
	}
	
	/**
	 * Optional notify attributes fromUserId, fromUserName, fromUserIcon and admins default to ""
	 * rather than null, which lets handleNotifyAction split admins on ','.
	 */
	private void handleNotifyMessage(e message) {
		c notify = (c) message.c("notify", "jabber:client");
		c msgType = (c) message.c("msgType", "jabber:client");
		MessageBean messageBean = new MessageBean();
		
		messageBean.setMessageId(message.j());
		messageBean.setUserId(SApplication.getInstance().getAccountId());
		messageBean.setMsgType(msgType.a("msgType"));// notify
		messageBean.setNotifyMsgType(notify.a("notifyType"));// notifyType
		messageBean.setSenderid(notify.a("fromUserId")==null?"":notify.a("fromUserId"));
		messageBean.setSender_name(notify.a("fromUserName")==null?"":notify.a("fromUserName"));
		messageBean.setSender_icon(notify.a("fromUserIcon")==null?"":notify.a("fromUserIcon"));
		messageBean.setAdmins(notify.a("admins")==null?"":notify.a("admins"));
		// A sendTime of the literal text "null" is replaced by the current time; any other value
		// must parse as a long, e.g. "12345".
		messageBean.setSender_time("null".equals(notify.a("sendTime")) ? System.currentTimeMillis(): Long.parseLong(notify.a("sendTime")));
		messageBean.setChannelType(Integer.valueOf(notify.a("channelType")));
		
		switch (message.a()) {
		case chat:
			messageBean.setChatType(1);
			break;

		case groupchat:
			messageBean.setChatType(2);
			break;
		}
		
		// Both chat and channel id come from channelId; the friendAdd branch later replaces chatId
		// with the notify's userId.
		messageBean.setChatId(notify.a("channelId"));// channelId
		messageBean.setChannelId(notify.a("channelId"));
		messageBean.setChannelName(notify.a("channelName"));// channelName
		messageBean.setContent(message.d());// content
		messageBean.setTime(System.currentTimeMillis());
		// The whole notify element is serialized to XML, converted to JSON and its "notify" field
		// kept as text; any failure along the way leaves an empty string.
		messageBean.setNotifyExtension(extractNotifyField(xmlToJson(notify.toXML())));
		messageBean.setMsgState(1);
		messageBean.setIsRead(0);
		
		handleNotifyAction(messageBean, notify);
		afterNotifyHandled(messageBean, notify);
	}
	
	/**
	 * Types not named in the switch, and the cases with empty bodies, store and broadcast nothing.
	 */
	private void handleNotifyAction(MessageBean messageBean, c notify) {
		ChannelDatabase channelDatabase = ChannelDatabase.getInstance();
		Intent intent;
		switch (messageBean.getNotifyMsgType()) {
		case "redpacketPublish":
			
			// isSite is copied only for red packet publishes, and before the insert so it is
			// stored with the row.
			messageBean.setIsSite(notify.a("isSite")==null?"":notify.a("isSite"));// isSite
			
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			
			//更新频道页面的红包图标
			broadcastRedpacketState(messageBean, false);
			
			break;

		case "addAdmin":
			// Only the granted user stores the notice via insertMyMessage, but ACTION_ADD_ADMIN
			// goes out for every receiver with the granted id as extra.
			if (SApplication.getInstance().getAccountId()
					.equals(notify.a("beGantedUserId"))) {
				channelDatabase.insertMyMessage(messageBean);
				intent = new Intent(
						"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
				SApplication.getInstance().sendBroadcast(intent);
			}
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_ADD_ADMIN");
			intent.putExtra("beGantedUserId", notify.a("beGantedUserId"));
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "removeAdmin":
			if (SApplication.getInstance().getAccountId()
					.equals(notify.a("beRemoveedUserId"))) {
				channelDatabase.insertMyMessage(messageBean);
				intent = new Intent(
						"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
				SApplication.getInstance().sendBroadcast(intent);
			}
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_REMOVE_ADMIN");
			intent.putExtra("beRemoveedUserId",
					notify.a("beRemoveedUserId"));
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "kickParticipant":
			// Admins listed in the notice also get it in the message stream; insertMyMessage and
			// the kick broadcast happen for every receiver.
			if(containsCurrentUser(messageBean.getAdmins().split(","))){
				channelDatabase.insertMessage(messageBean);
				broadcastAddMessage(messageBean);
			}

			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);

			intent = new Intent(
					"com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL");
			intent.putExtra("userId", notify.a("participantId"));
			intent.putExtra("channel_id", notify.a("channelId"));
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "setSilent":
			// setSilent is stored both ways for everyone, while ACTION_SILENT is sent only when
			// the silenced participant is the current account.
			channelDatabase.insertMessage(messageBean);
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);

			broadcastAddMessage(messageBean);
			if (SApplication.getInstance().getAccountId()
					.equals(notify.a("participantId"))) {
				intent = new Intent("com.privivia.channel.constant.ACTION_SILENT");
				SApplication.getInstance().sendBroadcast(intent);
			}
			break;

		case "cancelSilent":
			// Unlike setSilent, no insertMyMessage row is written here.
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			if (SApplication.getInstance().getAccountId()
					.equals(notify.a("participantId"))) {
				intent = new Intent("com.privivia.channel.constant.ACTION_CANEL_SILENT");
				SApplication.getInstance().sendBroadcast(intent);
			}
			break;

		case "delHistory":
			// Deleting before the inserts below keeps this notice's own rows from being removed.
			// The cutoff is the notice's sender_time, so with sendTime "null" it is the arrival
			// time.
			ChannelDatabase.getInstance().deleteMessagesBefore(
					messageBean.getChannelId(),
					messageBean.getSender_time());
			ChannelDatabase.getInstance().insertNotifyMessage(
					messageBean.getChannelId(), "公告牌",
					"noticeBoard", 0L,
					false);
			if(containsCurrentUser(messageBean.getAdmins().split(","))){
				channelDatabase.insertMessage(messageBean);
				broadcastAddMessage(messageBean);
				
				channelDatabase.insertMyMessage(messageBean);
				intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
				SApplication.getInstance().sendBroadcast(intent);
			}
			intent = new Intent("com.privivia.channel.constant.ACTION_CLEAR_HISTORY");
			intent.putExtra("channel_id", messageBean.getChannelId());
			intent.putExtra("time", messageBean.getSender_time());
			SApplication.getInstance().sendBroadcast(intent);
			break;

		// Every receiver stores the join in the stream; only listed admins also get the
		// insertMyMessage row.
		case "joinChannel":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			
			if(containsCurrentUser(messageBean.getAdmins().split(","))){
				channelDatabase.insertMyMessage(messageBean);
				intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
				SApplication.getInstance().sendBroadcast(intent);
			}
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_JOIN_CHANNEL");
			intent.putExtra("userId", notify.a("userId"));
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "exitChannel":
			// Only admins named in the notice store it; ACTION_EXIT_CHANNEL is sent for everyone.
			if(containsCurrentUser(messageBean.getAdmins().split(","))){
				channelDatabase.insertMessage(messageBean);
				broadcastAddMessage(messageBean);
				
				// Admin notices for channelType 6 stay out of insertMyMessage and its broadcast.
				if(messageBean.getChannelType()!=6){
					channelDatabase.insertMyMessage(messageBean);
					intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
					SApplication.getInstance().sendBroadcast(intent);
				}
			}
			intent = new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
			intent.putExtra("channel_id", notify.a("channelId"));
			intent.putExtra("userId", notify.a("userId"));
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "publishDynamic":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			break;

		case "publishEvent":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			break;

		case "kickDynamic":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "kickEvent":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		// Comments and praises on dynamics also send ACTION_MESSAGE_NOTIFY; the event counterparts
		// below do not.
		case "dynamicComment":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);

			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "dynamicPraise":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);

			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "eventComment":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "eventPraise":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "channelModified":
			// The channel record is updated from the bean before the rows and broadcasts below.
			ChannelDatabase.getInstance().updateChannelFromNotify(
					messageBean);
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			
			if(containsCurrentUser(messageBean.getAdmins().split(","))){
				channelDatabase.insertMyMessage(messageBean);
				intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
				SApplication.getInstance().sendBroadcast(intent);
			}
			
			intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_CHANNEL_NAME");
			intent.putExtra("message", messageBean
					.getChannelName());
			intent.putExtra("channel_id", messageBean.getChannelId());
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "redpacketRefund":
			channelDatabase.insertMyMessage(messageBean);

			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "comAccountChange":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "verifyPased":

			break;

		case "verifyUnpased":

			break;

		case "verifyStop":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		case "unVerifyEvent":
			
			break;

		case "registeEvent":
			// An admin receiver who is neither ownerId nor applyUserId gets the notice in the
			// stream; insertMyMessage and the broadcast happen for all receivers.
			String[] admins = messageBean.getAdmins().split(",");
			if (!SApplication.getInstance().getAccountId()
					.equals(notify.a("ownerId"))
					&& !SApplication.getInstance().getAccountId()
					.equals(notify.a("applyUserId"))
					&& containsCurrentUser(admins)) {
				channelDatabase.insertMessage(messageBean);
				broadcastAddMessage(messageBean);
			}
			channelDatabase.insertMyMessage(messageBean);

			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;

		// Grab-up sends isHide true, the opposite of redpacketPublish.
		case "redpacketGrabUp":
			//抢完红包
			broadcastRedpacketState(messageBean, true);
			break;

		case "cityChannelModified":
			intent = new Intent("action_Send_small_town_story");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "channelEndUp":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			break;
			
		case "drawMoney":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "publishGame":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			break;
			
		case "publishCircleDynamic":
		case "delCircleDynamic":
			// Circle dynamic publish and delete share one branch and are broadcast without being
			// stored.
			broadcastLifeCircleUpdate(messageBean);
			break;
			
		case "channelApply":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "friendAdd":
			// chatId becomes the notify's userId, and deleteFriendAddMessages runs on that id
			// before insertMyMessage adds the new row.
			messageBean.setChatId(notify.a("userId"));
			channelDatabase.deleteFriendAddMessages(messageBean.getChatId());
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "friendAgree":
			// Nothing is stored; the notify-activity broadcast carries a type extra of 1 only in
			// this branch.
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			intent.putExtra("type", 1);
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "friendDel":
			channelDatabase.deleteFriendAddMessages(notify.a("userId"));
			intent = new Intent(
					"com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "userSignIn":
			channelDatabase.insertMessage(messageBean);
			broadcastAddMessage(messageBean);
			break;
			
		case "destroyChannel":
			// Messages up to the notice's send time are deleted. Three broadcasts follow: the
			// push-tag one with DEFAULT_PUSH_SEQUENCE, ACTION_EXIT_CHANNEL with channel and user
			// ids, and action_Send_small_town_story.
			ChannelDatabase.getInstance().deleteMessagesBefore(
					messageBean.getChannelId(),
					messageBean.getSender_time());
			intent = new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
			
			Intent jpushTag = new Intent("action_jpush_tag");
			jpushTag.putExtra("id", MainFragmentActivity.DEFAULT_PUSH_SEQUENCE);
			SApplication.getInstance().sendBroadcast(jpushTag);

			intent.putExtra("channel_id", notify.a("channelId"));
			intent.putExtra("userId", notify.a("userId"));
			SApplication.getInstance().sendBroadcast(intent);
			
			intent = new Intent("action_Send_small_town_story");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "cashDrawVerify":
		case "cashDrawPay":
			channelDatabase.insertMyMessage(messageBean);
			intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
			SApplication.getInstance().sendBroadcast(intent);
			break;
			
		case "destroyCityChannel":
			
			break;

		case "sayHello":
			
			break;

		case "applyJoinChannel":
			
			break;

		case "delMessage":
			
			break;
		default:
		
			
		}
	}
	
	// 更新频道页面的红包图标
	private void broadcastRedpacketState(MessageBean messageBean, boolean isHide) {
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_HAS_REDPACKET");
		intent.putExtra("channel_id",messageBean.getChannelId());
		intent.putExtra("isHide", isHide);
		SApplication.getInstance().sendBroadcast(intent);
	}

	private void broadcastAddMessage(MessageBean messageBean){
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
		// putExtra accepts the bean only through its Serializable or Parcelable overload, so
		// MessageBean must stay one of them for all three broadcast helpers.
		intent.putExtra("messagebean", messageBean);
		SApplication.getInstance().sendBroadcast(intent);
	}
	
	private void broadcastUpdateMessage(MessageBean messageBean){
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
		intent.putExtra("messagebean", messageBean);
		SApplication.getInstance().sendBroadcast(intent);
	}
	
	private void broadcastLifeCircleUpdate(MessageBean messageBean) {
		Intent intent = new Intent("action_update_life_circle");
		intent.putExtra("messagebean", messageBean);
		SApplication.getInstance().sendBroadcast(intent);
	}
	
	private void afterNotifyHandled(MessageBean messageBean, c notify) {
		
	}
	
	/**
	 * Returns the "notify" value as text, or "" when parsing fails or the key is missing, which
	 * includes the "" that xmlToJson returns on failure.
	 */
	private String extractNotifyField(String json) {
		String data = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			data = jsonObject.getString("notify");
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * XML.toJSONObject keys the result by element name, so a <notify a="x"/> string becomes
	 * {"notify":{"a":"x"}}; on failure the error is printed and "" returned.
	 */
	public String xmlToJson(String xmlString) {
		String jsonString = "";
		try {
			jsonString = XML.toJSONObject(xmlString).toString();
		} catch (JSONException e) {
			System.err.println("xml->json失败" + e.getLocalizedMessage());
		}

		return jsonString;
	}
	
	/**
	 * Matches the current account id exactly and case-sensitively against each entry, stopping at
	 * the first hit. "a,b".split(",") with account "b" gives true, and an empty admins string
	 * yields [""], which matches only an empty account id.
	 */
	private boolean containsCurrentUser(String[] admins) {
		boolean contains = false;
		for (int i = 0; i < admins.length; i++) {
			if (SApplication.getInstance().getAccountId()
					.equals(admins[i])) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
