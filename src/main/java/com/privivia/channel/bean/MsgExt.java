package com.privivia.channel.bean;

/**
 * Extra message data sent alongside a chat message. chatType is a String here, unlike the int used
 * in MessageBean.
 */
public class MsgExt {
	private String chatType;// 聊天类型
	private String resource;// 资源（视频、音频的路径、地理位置的具体信息）
	private long sendTime;// 发送时间

	/**
	 * A double, unlike the float fileSize in MessageBean. No unit is stated in this class.
	 */
	private double resourceSize;
	private String channelName;
	private int channelType;

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public double getResourceSize() {
		return resourceSize;
	}

	public void setResourceSize(double resourceSize) {
		this.resourceSize = resourceSize;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

}
