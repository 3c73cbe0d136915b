/*
 * Plain data holder for one member's profile and standing in a channel, filled by a caller or a
 * deserializer and read back through matching getters. Every setter stores its argument directly,
 * with no validation or conversion, so the bean carries exactly the values it was given.
 */
package com.privivia.channel.bean;

public class ChannelManageInfoBean {

    /**
     * The String fields stay null until set. The int and long fields start at 0, so an unset
     * roleType, sex or attentionStatus reads as 0 rather than as missing.
     */
    private String userAccount;
    private int attentionStatus;
    private String birthday;
    private String channelNickName;
    /**
     * Stored as a raw long. This class never converts, compares or formats it, so its units are
     * whatever the source supplied.
     */
    private long lastActiveTime;
    private int qinMi;
    private int roleType;
    private int sex;
    private String signature;
    /**
     * Silence is held in two fields, this long end time and the String silentFlag below. Each has
     * its own setter and neither updates the other, so code that reads silence state should check
     * both.
     */
    private long silentEndTime;
    private String silentFlag;
    private String userIcon;
    /**
     * The numeric id is kept apart from the String userAccount above, and no setter checks that
     * the two agree.
     */
    private int userId;
    private int zhimaScore;

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public int getAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(int attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getChannelNickName() {
        return channelNickName;
    }

    public void setChannelNickName(String channelNickName) {
        this.channelNickName = channelNickName;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public int getQinMi() {
        return qinMi;
    }

    public void setQinMi(int qinMi) {
        this.qinMi = qinMi;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getSilentEndTime() {
        return silentEndTime;
    }

    public void setSilentEndTime(long silentEndTime) {
        this.silentEndTime = silentEndTime;
    }

    public String getSilentFlag() {
        return silentFlag;
    }

    public void setSilentFlag(String silentFlag) {
        this.silentFlag = silentFlag;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getZhimaScore() {
        return zhimaScore;
    }

    public void setZhimaScore(int zhimaScore) {
        this.zhimaScore = zhimaScore;
    }
}
