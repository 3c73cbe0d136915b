/*
 * Serializable record of one red packet in a channel, with its sender, amount, remaining count,
 * timing fields and the grab and visibility status. The eight-argument constructor fills only the
 * identifying and descriptive fields; totalNum stays 1, and countdown, serverTime, grabFlag and
 * rpStatus stay zero until their setters run.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * 随机红包 | 福利红包
 * 
 */
public class RedpackageBean implements Serializable {

	private static final long serialVersionUID = 5039651852204842479L;

	/**
	 * These 1 and 2 values match the codes documented for grabFlag, but no field in this class
	 * refers to them.
	 */
	public static final int FLAG_ENALE = 1;// 可领取
	public static final int FLAG_DISENALE = 2;// 不可领取

	private String sendRedPacketId;// 红包ID
	private String channelId;// 圈子ID
	private String sendPeople;// 发送人
	/**
	 * Amount and remaining count are Strings, so any arithmetic on them needs parsing first.
	 */
	private String totalAmount;// 红包金额
	private String description;// 描述
	/**
	 * Defaults to 1, so a bean built with the no-argument constructor counts as a random packet
	 * until set.
	 */
	private int arFlag = 1;// 红包类型（1为随机红包，2为福利红包）
	private String remainingRPNum;// 红包可领取个数
	private String startTime;// 开始时间（格式为：2010-10-31
								// 10:10:10）
	private int totalNum = 1;
	private int countdown;
	private long serverTime;
	private int grabFlag;// 是否可抢 1 可抢，2 不可抢
	private int rpStatus;// 红包是否可见（领取状态）,返回1(剩余人数为0,并且有用户领取了,并且用户没有领取),返回2(剩余人数为0,并且用户没有领取)
	private String fromUserIcon;// 红包发送人头像

	public String getFromUserIcon() {
		return fromUserIcon;
	}

	public void setFromUserIcon(String fromUserIcon) {
		this.fromUserIcon = fromUserIcon;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getCountdown() {
		return countdown;
	}

	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public int getGrabFlag() {
		return grabFlag;
	}

	public void setGrabFlag(int grabFlag) {
		this.grabFlag = grabFlag;
	}

	public int getRpStatus() {
		return rpStatus;
	}

	public void setRpStatus(int rpStatus) {
		this.rpStatus = rpStatus;
	}

	public String getSendRedPacketId() {
		return sendRedPacketId;
	}

	public void setSendRedPacketId(String sendRedPacketId) {
		this.sendRedPacketId = sendRedPacketId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getSendPeople() {
		return sendPeople;
	}

	public void setSendPeople(String sendPeople) {
		this.sendPeople = sendPeople;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getArFlag() {
		return arFlag;
	}

	public void setArFlag(int arFlag) {
		this.arFlag = arFlag;
	}

	public String getRemainingRPNum() {
		return remainingRPNum;
	}

	public void setRemainingRPNum(String remainingRPNum) {
		this.remainingRPNum = remainingRPNum;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public RedpackageBean() {
		super();
	}

	/**
	 * Arguments follow field declaration order, so swapping two String parameters, such as
	 * totalAmount and remainingRPNum, still compiles.
	 */
	public RedpackageBean(String sendRedPacketId, String channelId,
			String sendPeople, String totalAmount, String description,
			int arFlag, String remainingRPNum, String startTime) {
		super();
		this.sendRedPacketId = sendRedPacketId;
		this.channelId = channelId;
		this.sendPeople = sendPeople;
		this.totalAmount = totalAmount;
		this.description = description;
		this.arFlag = arFlag;
		this.remainingRPNum = remainingRPNum;
		this.startTime = startTime;
	}

	/**
	 * Prints only the eight constructor fields; totalNum, countdown, serverTime, grabFlag,
	 * rpStatus and fromUserIcon do not appear, so log output omits the grab state.
	 */
	@Override
	public String toString() {
		return "RedpackageBean [sendRedPacketId=" + sendRedPacketId
				+ ", channelId=" + channelId + ", sendPeople=" + sendPeople
				+ ", totalAmount=" + totalAmount + ", description="
				+ description + ", arFlag=" + arFlag + ", remainingRPNum="
				+ remainingRPNum + ", startTime=" + startTime + "]";
	}

}
