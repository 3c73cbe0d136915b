/*
 * Stores one city's channel summary (city code and name, a total count, the user's own channel and
 * its counts) as Serializable fields with plain accessors and no logic.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class SmallTownStroyChannelsBean implements Serializable{

    private String cityCode;
    private String cityName;
    /**
     * The counts in this bean (totalCnt, latestVideoViewCnt, myChannelUserCnt) are Strings, so any
     * arithmetic or numeric sort must parse them first. They are null until set.
     */
    private String totalCnt;
    private String myChannelId;
    private String myChannelName;
    private String latestVideoViewCnt;
    private String myChannelUserCnt;
    /**
     * The only int field. It reads 0 until set, and the code here gives no meaning to particular
     * values.
     */
    private int dynamicResultFlag;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(String totalCnt) {
        this.totalCnt = totalCnt;
    }

    public String getMyChannelId() {
        return myChannelId;
    }

    public void setMyChannelId(String myChannelId) {
        this.myChannelId = myChannelId;
    }

    public String getMyChannelName() {
        return myChannelName;
    }

    public void setMyChannelName(String myChannelName) {
        this.myChannelName = myChannelName;
    }

    public String getLatestVideoViewCnt() {
        return latestVideoViewCnt;
    }

    public void setLatestVideoViewCnt(String latestVideoViewCnt) {
        this.latestVideoViewCnt = latestVideoViewCnt;
    }

    public String getMyChannelUserCnt() {
        return myChannelUserCnt;
    }

    public void setMyChannelUserCnt(String myChannelUserCnt) {
        this.myChannelUserCnt = myChannelUserCnt;
    }

    public int getDynamicResultFlag() {
        return dynamicResultFlag;
    }

    public void setDynamicResultFlag(int dynamicResultFlag) {
        this.dynamicResultFlag = dynamicResultFlag;
    }
}
