/*
 * Mutable holder for one channel entry: id, name, description, image, coordinates, member count,
 * valid distance, visibility, a shield flag and a list position. Every value passes through its
 * getter and setter unchanged, with no parsing or validation. Coordinates, counts and distances
 * stay strings, so callers must parse them and handle null or non-numeric text themselves.
 */
package com.privivia.channel.bean;

/**
 * No constructor is declared, so fields start as null strings and 0 ints until the setters run.
 */
public class LifeCircleFragmentHeaderBean {

    /**
     * 用户频道信息
     */
    private String channelId;
    /**
     * 频道名称
     */
    private String channelName;
    /**
     * 频道描述
     */
    private String channelDesc;
    /**
     * 频道所在的经度
     */
    private String locationLon;
    /**
     * 频道所在的纬度
     */
    private String localtionLat;
    /**
     * 频道图片
     */
    private String channelImg;

    /**
     * 频道人数
     */
    private String personNum;
    /**
     * 频道有效距离
     */
    private String validDistance;

    /**
     * 可视性
     */
    private String visibility;
    //屏蔽设置
    private int livecircleShield;
    /**
     * Defaults to 0 until setPosition is called. Nothing in the class derives it from the other
     * fields.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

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

    public int getLivecircleShield() {
        return livecircleShield;
    }

    public void setLivecircleShield(int livecircleShield) {
        this.livecircleShield = livecircleShield;
    }

    /**
     * The accessor keeps the field's spelling, localtionLat. Any name-based mapping must use that
     * spelling.
     */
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

    /**
     * The member count is stored as text. Reading it as a number requires parsing it outside this
     * class.
     */
    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }

    public String getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(String validDistance) {
        this.validDistance = validDistance;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
