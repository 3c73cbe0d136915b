/*
 * Carries one channel's details, such as members, location and status, as a Serializable bean with
 * getters and setters and no logic. The location fields default to "0" strings rather than null,
 * while the other object fields start as null. No serialVersionUID is declared, so the serialized
 * form depends on the computed id, and adding, removing or retyping fields can stop earlier
 * serialized instances from reading back.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class ChannelDetailBean implements Serializable {
    private String channelId;    //频道ID
    private String channelName;  //频道名
    private String channelDesc;     //频道描述
    private String channelImg;//频道头像
    /**
     * No code ties personNum to maxPersonNum, so a count above the maximum is accepted.
     */
    private int personNum; //频道成员数量
    private int maxPersonNum; //频道最大成员数量
    /**
     * Coordinates are strings that default to "0", so an unset location reads as "0" rather than
     * null. Callers must parse them before using them as numbers.
     */
    private String locationLon = "0";
    /**
     * The field and its accessors keep the spelling localtionLat, so the bean property name taken
     * from the getter carries it too.
     */
    private String localtionLat = "0";
    private String provinceName;
    private String cityName;
    private String areaName;
    private String channelAddress;
    /**
     * A String here, while ChannelSummaryBean holds channelStatus as an int.
     */
    private String channelStatus;
    /**
     * Defaults to 0.0 until set.
     */
    private double validDistance;
    private int myChannelType = 0; // 0 不在频道内  1我的频道  2 他人频道 3 附近频道
    private String chTelphone; // 电话号码

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public void setChannelImg(String channelImg) {
        this.channelImg = channelImg;
    }

    public int getPersonNum() {
        return personNum;
    }

    public void setPersonNum(int personNum) {
        this.personNum = personNum;
    }

    public int getMaxPersonNum() {
        return maxPersonNum;
    }

    public void setMaxPersonNum(int maxPersonNum) {
        this.maxPersonNum = maxPersonNum;
    }

    public String getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(String locationLon) {
        this.locationLon = locationLon;
    }

    public String getLocaltionLat() {
        return localtionLat;
    }

    public void setLocaltionLat(String localtionLat) {
        this.localtionLat = localtionLat;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getChannelAddress() {
        return channelAddress;
    }

    public void setChannelAddress(String channelAddress) {
        this.channelAddress = channelAddress;
    }

    public String getChannelStatus() {
        return channelStatus;
    }

    public void setChannelStatus(String channelStatus) {
        this.channelStatus = channelStatus;
    }

    public double getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(double validDistance) {
        this.validDistance = validDistance;
    }

    public int getMyChannelType() {
        return myChannelType;
    }

    /**
     * Stores any int; values outside the codes listed on the field are not rejected.
     */
    public void setMyChannelType(int myChannelType) {
        this.myChannelType = myChannelType;
    }

    public String getChTelphone() {
        return chTelphone;
    }

    public void setChTelphone(String chTelphone) {
        this.chTelphone = chTelphone;
    }
}
