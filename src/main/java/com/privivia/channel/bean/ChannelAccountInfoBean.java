/*
 * Holds one channel's coin account figures as plain fields with getters and setters and no logic
 * of its own. Amounts are ints, so they carry no fractional part, and the ids are a mix of String
 * and int. Setters store values as given, without range or null checks.
 */
package com.privivia.channel.bean;

/**
 * 频道 - 我的频道币管理
 */

public class ChannelAccountInfoBean {

    private int activityTotalAmt;
    private String alipayNo;
    /**
     * balance and frozenBalance are independent fields; nothing here keeps one within the other.
     */
    private int balance;
    /**
     * A numeric id, unlike channelId and creatorId, which are Strings.
     */
    private int ceaId;
    private String channelId;
    private String channelName;
    /**
     * Times are kept as raw strings; no parsing or formatting happens in this class.
     */
    private String createTime;
    private String creatorId;
    private int frozenBalance;
    private int otherTotalAmt;
    private String updateTime;
    /**
     * An int, while creatorId is a String, so the two ids can't be compared directly.
     */
    private int updaterId;
    /**
     * The totals are separate ints with no derived sum here; a caller that adds them up must watch
     * for int overflow.
     */
    private int withdrawalsTotalAmt;
    private int zwwTotalAmt;

    public int getWithdrawalsTotalAmt() {
        return withdrawalsTotalAmt;
    }

    public void setWithdrawalsTotalAmt(int withdrawalsTotalAmt) {
        this.withdrawalsTotalAmt = withdrawalsTotalAmt;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getActivityTotalAmt() {
        return activityTotalAmt;
    }

    public void setActivityTotalAmt(int activityTotalAmt) {
        this.activityTotalAmt = activityTotalAmt;
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    public void setAlipayNo(String alipayNo) {
        this.alipayNo = alipayNo;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Accepts any int, negative values included.
     */
    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getCeaId() {
        return ceaId;
    }

    public void setCeaId(int ceaId) {
        this.ceaId = ceaId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getFrozenBalance() {
        return frozenBalance;
    }

    public void setFrozenBalance(int frozenBalance) {
        this.frozenBalance = frozenBalance;
    }

    public int getOtherTotalAmt() {
        return otherTotalAmt;
    }

    public void setOtherTotalAmt(int otherTotalAmt) {
        this.otherTotalAmt = otherTotalAmt;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getUpdaterId() {
        return updaterId;
    }

    public void setUpdaterId(int updaterId) {
        this.updaterId = updaterId;
    }

    public int getZwwTotalAmt() {
        return zwwTotalAmt;
    }

    public void setZwwTotalAmt(int zwwTotalAmt) {
        this.zwwTotalAmt = zwwTotalAmt;
    }
}
