/*
 * Holds one channel entry (ID, name, image, location, member count, distance and flags) as
 * Serializable fields with plain accessors and no logic. Every field, including the coordinates
 * and flags, is a String and is null until set.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class StroyChannelsBean implements Serializable{
    /**
     * disturbedFlag and topFlag are Strings here but ints in TP_ChannelBean, so copying between
     * the two beans needs parsing or formatting.
     */
    private String disturbedFlag;
    private String lastActiveTime;
    /**
     * localtionLat and locationLon are Strings here, while TP_ChannelBean stores the same names as
     * doubles. The field and accessor names keep the localtion spelling, so code that maps by name
     * must use it as written.
     */
    private String localtionLat;
    private String locationLon;
    private String myChannelType;
    private String personNum;
    private String roleType;
    private String topFlag;
    /**
     * validDistance is also a String, so any distance comparison must parse it, and an unset value
     * is null rather than 0.
     */
    private String validDistance;
    private String channelId;
    private String channelName;
    private String channelImg;

    public String getDisturbedFlag() {
        return disturbedFlag;
    }

    public void setDisturbedFlag(String disturbedFlag) {
        this.disturbedFlag = disturbedFlag;
    }

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public String getLocaltionLat() {
        return localtionLat;
    }

    public void setLocaltionLat(String localtionLat) {
        this.localtionLat = localtionLat;
    }

    public String getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(String locationLon) {
        this.locationLon = locationLon;
    }

    public String getMyChannelType() {
        return myChannelType;
    }

    public void setMyChannelType(String myChannelType) {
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

    public String getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(String topFlag) {
        this.topFlag = topFlag;
    }

    public String getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(String validDistance) {
        this.validDistance = validDistance;
    }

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

    public String getChannelImg() {
        return channelImg;
    }

    public void setChannelImg(String channelImg) {
        this.channelImg = channelImg;
    }
}
