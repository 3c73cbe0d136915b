/*
 * Stores every field as text, the amount and time included, so an amount is shown exactly as
 * received, with no floating-point rounding. Sorting or summing them needs a parse first.
 */
package com.privivia.channel.bean;

/**
 * 收红包记录
 * A record of one received red packet, kept as text as received (WalletHelper,
 * ReceivedRedPacketAdapter).
 */
public class ReceviceRedPackageDetails {

    /**
     * Has a setter but no getter here.
     */
    private String userId;
    private String nickName;
    private String userIcon;
    private String channelName;
    private String receiveAmount;
    /**
     * Set through setReceiveTime but never read back by this class.
     */
    private String receiveTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getReceiveAmount() {
        return receiveAmount;
    }

    public void setReceiveAmount(String receiveAmount) {
        this.receiveAmount = receiveAmount;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }
}
