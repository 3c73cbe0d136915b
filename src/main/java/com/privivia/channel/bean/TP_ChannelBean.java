/*
 * Describes one channel together with message, sender, count, location, flag, QR code and
 * membership data, as Serializable fields with plain accessors. No getter computes anything; each
 * returns what its setter stored. Unset primitives read 0 or 0.0, unset strings and
 * remainValidTime read null, and joinIn starts at 1.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class TP_ChannelBean implements Serializable {

    private String channelId;

    /**
     * messageId, sendTime, sendContent and sendUuid are kept as raw strings; no time or content
     * parsing happens in this bean.
     */
    private String messageId;

    private String channelName;

    private String channelImg;

    private String personNum;

    private String sendTime;

    /**
     * The flags and type codes here are ints that read 0 until set. disturbedFlag, topFlag and
     * myChannelType are Strings in StroyChannelsBean, so copying between the beans needs
     * conversion.
     */
    private int sourceFlag;

    /**
     * type is a free String, separate from chatType; nothing here ties the two together.
     */
    private String type;
    // 群主ID
    private String fromUserId;
    // 群主头像
    private String fromUserIcon;

    private String fromUserName;
    // 简介
    private String channelDesc;

    /**
     * maxPersonNum and personNum are both Strings, so comparing current membership against the
     * maximum requires parsing both.
     */
    private String maxPersonNum;
    // channel_type
    private int chatType;

    /**
     * unReadCount and msgNum are separate ints, and neither is derived from the other.
     */
    private int unReadCount;
    // 本人活跃度
    private int active;

    private int disturbedFlag;

    // 消息主体
    private String sendContent;

    private int topFlag;

    private String sendUuid;

    /**
     * roleType stays a String here, while TP_MemberInfoBean keeps roleType as an int matched
     * against its ROLE_ constants.
     */
    private String roleType;

    private int myChannelType;
    // 图片
    private String imageSpan;

    private int msgNum;

    /**
     * The coordinates and validDistance are primitive doubles, so an unset location reads 0.0 and
     * cannot be told apart from a real zero value.
     */
    private double localtionLat;

    private double locationLon;

    private double validDistance;
    // 二维码
    private String twoCode;

    // 剩余有效期
    private Long remainValidTime;

//    1无关 2好友 3 非好友陌生人
    private int relation;

    /**
     * remainValidTime is a boxed Long that stays null until set. Unboxing this result into a
     * primitive long while it is null throws NullPointerException.
     */
    public Long getRemainValidTime() {
        return remainValidTime;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setRemainValidTime(Long remainValidTime) {
        this.remainValidTime = remainValidTime;
    }

    /**
     * joinIn is the only field given a starting value: a fresh bean reports 1 until setJoinIn
     * replaces it. Because it is a boxed Integer, it can also be set to null, which callers that
     * unbox getJoinIn must handle.
     */
    private Integer joinIn = 1;
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public void setChannelImg(String channelImg) {
        this.channelImg = channelImg;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getDisturbedFlag() {
        return disturbedFlag;
    }

    public void setDisturbedFlag(int disturbedFlag) {
        this.disturbedFlag = disturbedFlag;
    }

    public String getFromUserIcon() {
        return fromUserIcon;
    }

    public void setFromUserIcon(String fromUserIcon) {
        this.fromUserIcon = fromUserIcon;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getImageSpan() {
        return imageSpan;
    }

    public void setImageSpan(String imageSpan) {
        this.imageSpan = imageSpan;
    }

    public double getLocaltionLat() {
        return localtionLat;
    }

    public void setLocaltionLat(double localtionLat) {
        this.localtionLat = localtionLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public int getMyChannelType() {
        return myChannelType;
    }

    public void setMyChannelType(int myChannelType) {
        this.myChannelType = myChannelType;
    }

    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getSendContent() {
        return sendContent;
    }

    public void setSendContent(String sendContent) {
        this.sendContent = sendContent;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendUuid() {
        return sendUuid;
    }

    public void setSendUuid(String sendUuid) {
        this.sendUuid = sendUuid;
    }

    public int getSourceFlag() {
        return sourceFlag;
    }

    public void setSourceFlag(int sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public int getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(int topFlag) {
        this.topFlag = topFlag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

    public String getMaxPersonNum() {
        return maxPersonNum;
    }

    public void setMaxPersonNum(String maxPersonNum) {
        this.maxPersonNum = maxPersonNum;
    }

    public String getTwoCode() {
        return twoCode;
    }

    public void setTwoCode(String twoCode) {
        this.twoCode = twoCode;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public double getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(double validDistance) {
        this.validDistance = validDistance;
    }

    public Integer getJoinIn() {
        return joinIn;
    }

    public void setJoinIn(Integer joinIn) {
        this.joinIn = joinIn;
    }
}
