/*
 * A Serializable channel record read by Gson, with two nested lists whose element types are
 * Serializable too. Location uses double latitude and longitude. unReadCount and position are the
 * only fields with setters, so the app can update the unread badge and the item's slot after
 * loading.
 */
package com.privivia.channel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A small town story (video) channel; travels as "extra_bean" / "tp_same_channel".
 */
public class XC_SmallTownStoryBean implements Serializable {

    private String channelId;
    private String channelName;
    private String channelImg;
    private String channelAddress;
    /**
     * A double, so coordinates keep full precision; an absent value reads as 0.0.
     */
    private double locationLat;
    private double locationLng;
    /**
     * An int count here, unlike the String personNum of TP_SameChannelBean.
     */
    private int personNum;
    /**
     * An int code with no constants defined here.
     */
    private int joinIn;
    private int friendship;
    /**
     * Has a setter so the badge can be cleared locally without fetching again.
     */
    private int unReadCount;
    /**
     * Not tied to any index check here; the caller that sets it has to keep it matched to the
     * list.
     */
    private int position;
    private String videoPath;
    /**
     * Null when the JSON omits it, so callers check before iterating.
     */
    private List<XC_SmallTownStoryJoinedUsersBean> joinedUsers;
    private List<XC_SmallTownStoryVideoListBean> videoList;

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public String getChannelAddress() {
        return channelAddress;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLng() {
        return locationLng;
    }

    public int getPersonNum() {
        return personNum;
    }

    public int getJoinIn() {
        return joinIn;
    }

    public int getFriendship() {
        return friendship;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public List<XC_SmallTownStoryJoinedUsersBean> getJoinedUsers() {
        return joinedUsers;
    }

    public List<XC_SmallTownStoryVideoListBean> getVideoList() {
        return videoList;
    }
}
