/*
 * A profile read by Gson through private fields with mostly getter-only access. A few fields also
 * have setters so the screen can change them after loading. It is Serializable so it can be put
 * into an Intent. The nested list of praising users is built from UserHeadBean, which is itself
 * Serializable.
 */
package com.privivia.channel.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile page (Gson). Travels as "data".
 */
public class PersonDetailBean implements Serializable {

    private String userId;
    private String userCode;
    private String nickName;
    /**
     * An int code with no constants defined here.
     */
    private int sex;
    private String birthday;
    private String constellation;
    private String signature;
    private String provinceName;
    private String cityName;
    /**
     * A List of HeadIconBean; whether the whole bean serializes also depends on that type.
     */
    private List<HeadIconBean> userIcon;
    private String voice;
    /**
     * A long, unlike the int counters, so a duration is never truncated; its unit is not set by
     * this class.
     */
    private long voiceDuration;
    private String vcr;
    /**
     * A long for the same reason as voiceDuration.
     */
    private long vcrDuration;
    private int zhimaScore;
    private int qinMi;
    /**
     * Has a setter so a follow or unfollow can be shown on the page without reloading the whole
     * profile.
     */
    private int attentionStatus;
    private int channelOpen;
    private int dynamicOpen;
    /**
     * Counted apart from praiseUserList, so the number can be larger than the list's size when
     * only part of the list is sent.
     */
    private int praiseNum;
    /**
     * Declared as ArrayList, not List, so it can go straight into APIs that need an ArrayList or a
     * Serializable list.
     */
    private ArrayList<UserHeadBean> praiseUserList;

    public String getUserId() {
        return userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getConstellation() {
        return constellation;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public List<HeadIconBean> getUserIcon() {
        return userIcon;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public long getVoiceDuration() {
        return voiceDuration;
    }

    public String getVcr() {
        return vcr;
    }

    public void setVcr(String vcr) {
        this.vcr = vcr;
    }

    public long getVcrDuration() {
        return vcrDuration;
    }

    public int getZhimaScore() {
        return zhimaScore;
    }

    public void setZhimaScore(int zhimaScore) {
        this.zhimaScore = zhimaScore;
    }

    public int getQinMi() {
        return qinMi;
    }

    public int getAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(int attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    public int getChannelOpen() {
        return channelOpen;
    }

    public int getDynamicOpen() {
        return dynamicOpen;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public ArrayList<UserHeadBean> getPraiseUserList() {
        return praiseUserList;
    }

    public void setPraiseUserList(ArrayList<UserHeadBean> praiseUserList) {
        this.praiseUserList = praiseUserList;
    }

    /**
     * A user who praised the person's profile.
     */
    public static class UserHeadBean implements Serializable {

        private String userId;
        /**
         * A single icon String here, unlike the outer userIcon list.
         */
        private String userIcon;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserIcon() {
            return userIcon;
        }

        public void setUserIcon(String userIcon) {
            this.userIcon = userIcon;
        }
    }
}
