/*
 * Row of the sent-red-packet history: channel name, amount and count sent, amount and count
 * received, packet type and send time. Every field, counts and type code included, is a String, so
 * values pass through as received and must be parsed before arithmetic or comparison.
 */
package com.privivia.channel.bean;

/**
 * 发红包记录
 * 
 */
public class SendRedPackageDetails {
	private String channelName;// 发送红包的圈子名字
	private String totalAmount;// 激活的金额
	private String totalNum;// 总个数
	private String receiveAmount;// 入账
	private String receiveNum;// 已领个数
	/**
	 * Holds the type as the text "1" or "2", while RedpackageBean stores the same codes in the int
	 * arFlag.
	 */
	private String rpType;// (1随机红包, 2福利红包)
	private String sendTime;// 发送时间(格式:2015-08-21 00:00:00)

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}

	public String getReceiveAmount() {
		return receiveAmount;
	}

	public void setReceiveAmount(String receiveAmount) {
		this.receiveAmount = receiveAmount;
	}

	public String getReceiveNum() {
		return receiveNum;
	}

	public void setReceiveNum(String receiveNum) {
		this.receiveNum = receiveNum;
	}

	public String getRpType() {
		return rpType;
	}

	public void setRpType(String rpType) {
		this.rpType = rpType;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public SendRedPackageDetails() {
		super();
	}

	/**
	 * Parameters follow field order and all seven are Strings, so the compiler cannot catch a
	 * swapped pair.
	 */
	public SendRedPackageDetails(String channelName, String totalAmount,
			String totalNum, String receiveAmount, String receiveNum,
			String rpType, String sendTime) {
		super();
		this.channelName = channelName;
		this.totalAmount = totalAmount;
		this.totalNum = totalNum;
		this.receiveAmount = receiveAmount;
		this.receiveNum = receiveNum;
		this.rpType = rpType;
		this.sendTime = sendTime;
	}

	/**
	 * The printed label reads RedPackageDetails, not this class's name.
	 */
	@Override
	public String toString() {
		return "RedPackageDetails [channelName=" + channelName
				+ ", totalAmount=" + totalAmount + ", totalNum=" + totalNum
				+ ", receiveAmount=" + receiveAmount + ", receiveNum="
				+ receiveNum + ", rpType=" + rpType + ", sendTime=" + sendTime
				+ "]";
	}

}
