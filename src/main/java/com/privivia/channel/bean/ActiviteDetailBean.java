/*
 * Getter-only Gson target: with no setters, every value comes from the parsed JSON, and keys
 * missing from it leave fields at null, 0, 0.0 or false.
 */
package com.privivia.channel.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The detail of one activity (Gson), as a notice opens it.
 */
public class ActiviteDetailBean {

    private String activityId;
    private String activityName;
    private String channelID;
    private String channelName;
    private String creatorId;
    private String createTime;
    private String url;
    /**
     * Flags such as applyFlag and topFlag arrive as ints here, not as the booleans ActiviteBean
     * uses.
     */
    private int applyFlag;
    private int topFlag;
    private int state;
    /**
     * Maps the JSON key isPraise onto praise, so the getter can be isPraise(); without the
     * annotation Gson would look for a key named praise.
     */
    @SerializedName("isPraise")
    private boolean praise;
    private int praiseNum;
    private int commentNum;
    private int readNum;
    private int joinNum;
    private double validDistance;

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUrl() {
        return url;
    }

    public int getApplyFlag() {
        return applyFlag;
    }

    public int getTopFlag() {
        return topFlag;
    }

    public int getState() {
        return state;
    }

    public boolean isPraise() {
        return praise;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getReadNum() {
        return readNum;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public double getValidDistance() {
        return validDistance;
    }
}
