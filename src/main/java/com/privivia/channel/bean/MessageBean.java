/*
 * Carries one chat message or system notice between the network, storage and the chat screens. Int
 * constants give the codes held in its fields: content kinds MSG_*, send and read states, channel
 * visibility and numbered notices TYPE_*. Two accessor pairs convert between in-memory booleans
 * and their stored forms: isSite goes to and from "1"/"0" strings, and isRead is set from an int.
 * equals and hashCode rest on uuid alone, so hash sets, maps and List.contains treat two beans
 * with the same uuid as one message, whatever their other fields hold.
 */
package com.privivia.channel.bean;

import com.privivia.channel.utils.AppUtils;

import java.io.Serializable;

/**
 * 
 * 消息
 * 
 */
public class MessageBean implements Serializable {

	/**
	 * Fixed serialization version; keep it unchanged so that instances serialized earlier can
	 * still be read back.
	 */
	private static final long serialVersionUID = -2280148041059330733L;

	/**
	 * Numeric id, separate from the string messageId and uuid. Only uuid takes part in equals and
	 * hashCode.
	 */
	private int id;// ID
	private String messageId;// 消息ID
	private String uuid;// 聊天记录uuid
	private String title;// 消息名称
	private long time;// 时间戳
	private long sender_time;// 发送时间
	private int type;// 消息类型
	private String chatId;// 聊天ID 即对方的xmpp名称
	private int chatType;// 聊天类型
	/**
	 * IS_NOT_SITE and IS_SITE are int flags, while isSite below is stored as a boolean.
	 */
	public static final int IS_NOT_SITE = 0;
	public static final int IS_SITE = 1;// 正常圈子
	/**
	 * Starts at 0 unless set. channelType below has no initial value, so it also reads 0 when
	 * unset.
	 */
	private int myChannelType = 0;
	/**
	 * Compared against TYPE_PRIVATE (1), TYPE_PUBLIC (2) or TYPE_EXPECT (-100). The default 0
	 * matches none of them, so a bean whose type was never set is neither private nor public.
	 */
	private int channelType;// 圈子的公开性
	public static final int TYPE_PRIVATE = 1;// 私密圈子
	public static final int TYPE_PUBLIC = 2; // 公开圈子
	/**
	 * channelType values. TYPE_EXPECT sits outside the 1 and 2 range used for private and public
	 * channels.
	 */
	public static final int TYPE_EXPECT = -100;
	/**
	 * Message content kinds. These are separate from the TYPE_* notification codes that start at
	 * 10.
	 */
	public static final int MSG_TEXT = 1;// 文本消息
	public static final int MSG_IMAGE = 2;// 图片消息
	public static final int MSG_RECORD = 3;// 录音消息
	public static final int MSG_VIDEO = 4;// 视频消息
	public static final int MSG_RED_PACKET = 5;// 红包消息
	/**
	 * Continues the content kinds after MSG_RED_PACKET (5) with the value 6.
	 */
	public static final int FIND_AR_RED = 6;
	/**
	 * STATE_FAILURE is 2, after STATE_SENDING (0) and STATE_SUCCESS (1) further down, so the three
	 * message states form 0, 1 and 2.
	 */
	public static final int STATE_FAILURE = 2;// 消息接收失败
	/**
	 * Its value of -1 lies outside the content kinds (1 to 6), the states (0 to 2) and the notice
	 * codes that start at 10.
	 */
	public static final int TYPE_MESSAGE_TIP_NOTYFY = -1;// 消息提示
	/**
	 * Notification codes are not contiguous. 21, 24, 28, 41 and 45 are unused, and 30 is declared
	 * after 31 and 32.
	 */
	public static final int TYPE_NORMAL = 10;// 普通消息

	public static final int TYPE_JOIN_CHANNEL_NOTYFY = 11;// 有人加入圈子通知
	public static final int TYPE_EXIT_CHANNEL_NOTYFY = 12;// 有人退出圈子通知
	public static final int TYPE_DYNAMIC_NOTYFY = 13;// 圈子动态通知
	public static final int TYPE_COMMENT_NOTYFY = 14;// 圈子动态评论通知

	public static final int TYPE_ZAN_NOTYFY = 15;// 圈子动态点赞通知
	public static final int TYPE_ADD_ADMINISTARATOR = 16;
	public static final int TYPE_CANCEL_ADMINISTARATOR = 17;
	public static final int TYPE_SLIENT_NOTYFY = 18;// 禁言通知
	public static final int TYPE_SLIENT_CANCEL_NOTYFY = 19;// 取消禁言通知

	public static final int TYPE_JOIN_ACTIVITY_NOTYFY = 20;// 参加活动通知
	public static final int TYPE_ACTIVITY_NOTYFY = 22;// 活动审核通知
	public static final int TYPE_DELETE_NOTYFY = 23;

	public static final int TYPE_ADD_FANS_NOTYFY = 25;// 加圈子提醒
	public static final int TYPE_DELETE_DYNAMIC_NOTYFY = 26;// 圈子动态删除时，删除对应分享红包
	public static final int TYPE_RED_PACKET = 27;// 抢到红包
	public static final int TYPE_NO_RED_PACKET = 29;// 没有抢到红包

	public static final int TYPE_REFUND = 31;// 退款
	public static final int TYPE_ARRIVAL = 32;// 消息到达
	public static final int TYPE_CLEAR_HISTORY = 30;// 清除离线消息

	public static final int TYPE_MODIFY_CHANNEL_NAME = 33;// 修改圈子名称
	public static final int TYPE_MODIFY_CHANNEL_IMG = 34;// 修改圈子头像
	public static final int TYPE_MODIFY_CHANNEL_PEOPLE = 35;// 修改圈子上限人数
	public static final int TYPE_MODIFY_CHANNEL_VISIBLE = 36;// 修改圈子可见度（公开 私密圈）
	public static final int TYPE_MODIFY_CHANNEL_ATTITUDE = 37;// 修改圈子 态度

	public static final int TYPE_ACTIVITE_GAME = 38;// 活动
	public static final int TYPE_ACTIVITY_WAIT_AUDIT = 39;// 已经提交活动-审核中
	public static final int TYPE_ACTIVITY_PASS_AUDIT = 40;// 审核通过
	public static final int TYPE_ACTIVITY_PRAISE = 42;// 点赞更新消息
	public static final int TYPE_ACTIVITY_COMMENT = 43;// 评论更新消息

	public static final int TYPE_STORY_CHANNEL = 44;// 圈子故事消息
	public static final int TYPE_BREAKUO_STORY_CHANNEL = 46;// 圈子故事退出消息
	public static final int TYPE_DELETE_LIFE_CIRCLE = 47;// 删除动态
	public static final int TYPE_SENG_SMALL_TIWN_STORY = 48;
	public static final int TYPE_JOININ_CHANNEL_FROM_GAME = 49;// 从游戏中进入圈子

	private String sender;// 发送者
	private String sender_name;// 发送者名字
	private String sender_icon;// 发送者头像
	/**
	 * The read states use 0 and 1, the same numbers as STATE_SENDING and STATE_SUCCESS. A value
	 * alone does not tell which set it belongs to.
	 */
	public static final int STATE_UNREAD = 0;// 消息未读
	public static final int STATE_READ = 1;// 消息已读
	private String filePath;// 文件路径
	private String thumbnailPath;// 缩略图路径
	private float fileSize;// 文件大小
	/**
	 * Kept as a boolean in memory. STATE_UNREAD and STATE_READ give the 0 and 1 it maps to when
	 * stored.
	 */
	private boolean isRead;// 是否已读数据库存储值(0为未读，1为已读)
	/**
	 * Defaults to 0, which equals STATE_SENDING, so a bean that was never given a state reads as
	 * still sending.
	 */
	private int msgState;// 消息状态
	public static final int STATE_SENDING = 0;// 消息正在发送
	public static final int STATE_SUCCESS = 1;// 消息发送|接收成功
	public static final int IS_TOURIST = 1;// 游客
	public static final int IS_NOT_TOURIST = 0;// 非游客
	/**
	 * setSite takes a boolean and setIsSite takes the string form. Both write this one field, and
	 * getIsSite reads it back as "1" or "0".
	 */
	private boolean isSite;// 是否是球圈（true为球圈，false为单聊）
	private boolean isTourist;// 是否是游客
	private int channelCount;// 球圈人数
	private String channelName;// 球圈名称
	private String channelId;// 圈子ID
	/**
	 * A plain counter held on the bean. Nothing here changes it when isRead changes.
	 */
	private int unReadCount;// 未读数
	private float seconds;// 语音消息时长
	private String userIcon;// 对方头像（语音或图片消息）
	private String channelIcon;// 球圈头像
	private String content;
	/**
	 * Held as text, so whatever format or unit the setter passed is kept as given.
	 */
	private String distance;
	/**
	 * lat and lon default to 0.0, so a bean with no position set cannot be told apart from one at
	 * 0,0.
	 */
	private double lat;
	private double lon;

	/**
	 * imageSpanRead is a separate flag from isRead. Each has its own setter, and neither updates
	 * the other.
	 */
	private boolean imageSpanRead;
	/**
	 * Holds the mention list in string form. This class stores and returns it but never parses it.
	 */
	private String imageSpan;
	/**
	 * Starts false and changes only through setShowDate.
	 */
	private boolean showDate;
	private String userId;// 本人ID
	private String senderid;// 发送者ID
	private String chatName;// 聊天名称
	private String chatIcon;// 聊天头像
	private String chatMsgType;// 聊天内容类型(text/img/voice/video/file)
	private String notifyMsgType;// 通知类型
	/**
	 * Kept as a raw string. Parsing it, and handling a null value, falls to the code that reads
	 * it.
	 */
	private String notifyExtension;// 通知扩展(JSON)
	private String admins;// 管理员ID(逗号分隔)

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSenderid() {
		return senderid;
	}

	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}

	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}

	public String getChatIcon() {
		return chatIcon;
	}

	public void setChatIcon(String chatIcon) {
		this.chatIcon = chatIcon;
	}

	public String getChatMsgType() {
		return chatMsgType;
	}

	public void setChatMsgType(String chatMsgType) {
		this.chatMsgType = chatMsgType;
	}

	public String getNotifyMsgType() {
		return notifyMsgType;
	}

	public void setNotifyMsgType(String notifyMsgType) {
		this.notifyMsgType = notifyMsgType;
	}

	public String getNotifyExtension() {
		return notifyExtension;
	}

	public void setNotifyExtension(String notifyExtension) {
		this.notifyExtension = notifyExtension;
	}

	public String getAdmins() {
		return admins;
	}

	public void setAdmins(String admins) {
		this.admins = admins;
	}

	public boolean isShowDate() {
		return showDate;
	}

	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMyChannelType() {
		return myChannelType;
	}

	public void setMyChannelType(int myChannelType) {
		this.myChannelType = myChannelType;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public boolean isImageSpanRead() {
		return imageSpanRead;
	}

	public void setImageSpanRead(boolean imageSpanRead) {
		this.imageSpanRead = imageSpanRead;
	}

	public String getImageSpan() {
		return imageSpan;
	}

	public void setImageSpan(String imageSpan) {
		this.imageSpan = imageSpan;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public boolean isTourist() {
		return isTourist;
	}

	public void setTourist(boolean isTourist) {
		this.isTourist = isTourist;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getChannelIcon() {
		return channelIcon;
	}

	public void setChannelIcon(String channelIcon) {
		this.channelIcon = channelIcon;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public float getSeconds() {
		return seconds;
	}

	public void setSeconds(float seconds) {
		this.seconds = seconds;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public float getFileSize() {
		return fileSize;
	}

	public void setFileSize(float fileSize) {
		this.fileSize = fileSize;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public boolean isSite() {
		return isSite;
	}

	public void setSite(boolean isSite) {
		this.isSite = isSite;
	}

	/**
	 * isSite as sent in the message: "1" (IS_SITE) or "0" (IS_NOT_SITE).
	 */
	public String getIsSite() {
		return String.valueOf(isSite ? IS_SITE : IS_NOT_SITE);
	}

	public void setIsSite(String isSite) {
		// Only the exact string "1" gives true; null, "0", " 1" and "true" all give false. Calling
		// equals on the constant's string rather than on the argument also means a null argument
		// does not throw.
		this.isSite = String.valueOf(IS_SITE).equals(isSite);
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSender_time() {
		return sender_time;
	}

	public void setSender_time(long sender_time) {
		this.sender_time = sender_time;
	}

	public String getSender_icon() {
		return sender_icon;
	}

	public void setSender_icon(String sender_icon) {
		this.sender_icon = sender_icon;
	}

	/**
	 * This is a String tag, separate from the int type field. Both describe the message and are
	 * set independently.
	 */
	private String msgType;// 消息类型

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Falls back to the sender id when no display name is set. Callers may therefore get the raw
	 * sender instead of a name, and null only when both are empty.
	 */
	public String getSender_name() {
		return AppUtils.isEmptyString(sender_name) ? sender : sender_name;
	}

	public void setSender_name(String sender_name) {
		this.sender_name = sender_name;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public boolean isRead() {
		return isRead;
	}

	/**
	 * setRead takes the in-memory boolean, while setIsRead below takes the stored int. Both write
	 * the same field.
	 */
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	/**
	 * Takes the stored value, STATE_UNREAD or STATE_READ.
	 */
	public void setIsRead(int isRead) {
		// Only STATE_READ (1) gives true. 0 and any other number, for example 2, give false.
		this.isRead = isRead == STATE_READ;
	}

	/**
	 * Lists most fields but leaves out msgType, myChannelType, channelType, showDate, userId,
	 * senderid, the chat and notify fields and admins. A new field appears in this string only if
	 * it is added to it by hand.
	 */
	@Override
	public String toString() {
		// Contains message content and location, so anything that logs this string also logs them.
		return "MessageBean [id=" + id + ", messageId=" + messageId + ", uuid=" + uuid + ", title=" + title + ", time=" + time + ", sender_time=" + sender_time + ", type=" + type + ", chatId=" + chatId + ", chatType=" + chatType + ", content=" + content + ", sender_name=" + sender_name + ", sender=" + sender + ", filePath=" + filePath + ", fileSize=" + fileSize + ", thumbnailPath=" + thumbnailPath + ", isRead=" + isRead + ", msgState=" + msgState + ", isSite=" + isSite + ", isTourist=" + isTourist + ", channelName=" + channelName + ", channelId=" + channelId + ", channelCount=" + channelCount + ", unReadCount=" + unReadCount + ", seconds=" + seconds + ", userIcon=" + userIcon + ", channelIcon=" + channelIcon + ", distance=" + distance + ", lat=" + lat + ", lon=" + lon + ", imageSpan=" + imageSpan + ", imageSpanRead=" + imageSpanRead + "]";
	}

	@Override
	public boolean equals(Object obj) {
		// Identity depends only on uuid. A bean whose uuid is null is never equal to anything, not
		// even to itself.
		if (obj == null || uuid == null) {
			return false;
		} else {
			if (this == obj) {
				return true;
			}
			// The argument is cast to MessageBean before its uuid is compared.
			MessageBean messageBean = (MessageBean) obj;

			// Compares the two uuids with String.equals, so the result is false when the other
			// bean's uuid is null.
			return uuid.equals(messageBean.getUuid());
		}


	}

	@Override
	public int hashCode() {
		// Hash follows the same uuid-only identity as equals.
		int hash = getHashCode(uuid, 37);
		return hash;
	}

	/**
	 * Java int arithmetic wraps on overflow, so mul*37 plus a large string hash can turn negative.
	 * Any int, negative ones included, is a valid hash code.
	 */
	private int getHashCode(String str, int mul) {
		// A null string gives mul. Otherwise the result is mul*37 plus the string's hash: with mul
		// 37 that is 1369 + uuid.hashCode(), and 37 when uuid is null.
		return (str != null ? (mul * 37 + str.hashCode()) : mul);
	}

}
