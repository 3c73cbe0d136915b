/*
 * Gson fills the fields from the list JSON and the class adds no logic; being Serializable, a row
 * can be handed to another screen in an Intent. Only praise, the three counters and position have
 * setters, so these are the only values that can change after parsing.
 */
package com.privivia.channel.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the activity list (Gson). activityType 1 activity, 2 vote, 3 game; state 0 sent, 1
 * sending, 2 failed. Travels as "ACTIVITE_LIST_BEAN".
 */
public class ActiviteListBean implements Serializable {

    private String activityId;
    private String activityName;
    private String activityDesc;
    /**
     * An int here, while ActiviteBean keeps activityType as text.
     */
    private int activityType;
    private String channelID;
    private String creatorId;
    private String createTime;
    private String url;
    private String gameId;
    private int gameStatus;
    private int applyFlag;
    private int localeFlag;
    /**
     * The field itself is named isSite, so its getter is getIsSite().
     */
    private int isSite;
    private int topFlag;
    private int delFlag;
    private int state;
    /**
     * Reads the JSON key isPraise into praise, so the getter can be named isPraise().
     */
    @SerializedName("isPraise")
    private boolean praise;
    private int praiseNum;
    private int commentNum;
    private int readNum;
    private int joinNum;
    private double validDistance;
    /**
     * Null when the JSON has no resList key; the getter returns the stored list itself.
     */
    private List<String> resList;
    /**
     * Stays 0 unless setPosition is called or the JSON carries a position key.
     */
    private int position;

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityDesc() {
        return activityDesc;
    }

    public int getActivityType() {
        return activityType;
    }

    public String getChannelID() {
        return channelID;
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

    public String getGameId() {
        return gameId;
    }

    public int getGameStatus() {
        return gameStatus;
    }

    public int getApplyFlag() {
        return applyFlag;
    }

    public int getLocaleFlag() {
        return localeFlag;
    }

    public int getIsSite() {
        return isSite;
    }

    public int getTopFlag() {
        return topFlag;
    }

    public int getDelFlag() {
        return delFlag;
    }

    public int getState() {
        return state;
    }

    public boolean isPraise() {
        return praise;
    }

    public void setPraise(boolean praise) {
        this.praise = praise;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public double getValidDistance() {
        return validDistance;
    }

    public List<String> getResList() {
        return resList;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
