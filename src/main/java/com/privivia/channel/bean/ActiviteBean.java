/*
 * Mutable, serializable record of one activity. Every field has a setter, and most have a getter
 * that returns the stored value itself, with no copying or checks. Only getFormatTime derives
 * anything, turning the createTime text into milliseconds through AppUtils. Every field type is
 * Serializable, from strings and primitives to ArrayList, Date and the static nested CommentBean,
 * so the whole object, including its comment, can be written as one Intent extra.
 */
package com.privivia.channel.bean;

import com.privivia.channel.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A channel activity or vote as the screens use it, with yes/no flags as booleans. Travels as
 * "ACTIVITE_LIST_BEAN" back from ActivityDetailActivity.
 */
public class ActiviteBean implements Serializable {

    /**
     * id and messageId are separate strings; nothing here derives one from the other.
     */
    private String id;
    private String messageId;
    private String channelId;
    private String title;
    private String desc;
    private String url;
    /**
     * Kept as text here, unlike the int activityType of ActiviteListBean; vote is a separate
     * boolean.
     */
    private String activityType;
    private boolean vote;
    private boolean allDay;
    /**
     * Start and end times are text in whatever form they were set; only createTime is ever parsed,
     * by getFormatTime.
     */
    private String start_time;
    private String end_time;
    /**
     * Amount kept as text; nothing in this class parses it as a number.
     */
    private String money;
    private String activiteMap;
    private String activityAddr;
    /**
     * Coordinates default to 0.0 when never set, so 0,0 cannot be told apart from no location
     * here.
     */
    private double locationLat;
    private double locationLon;
    /**
     * tip, createTime and clickDate have setters but no getters; createTime is read only through
     * getFormatTime.
     */
    private String tip;
    /**
     * These yes/no flags are booleans here, while ActiviteListBean and ActiviteDetailBean carry
     * similar flags such as isSite, topFlag and applyFlag as ints.
     */
    private boolean adavance;
    private boolean site;
    private boolean top;
    private boolean apply;
    private boolean praise;
    private int praiseNum;
    private int commentNum;
    private int readNum;
    private int applyNum;
    private String createTime;
    private String creatorId;
    private String nickName;
    private String userCode;
    /**
     * verified, managerFlag, endFlag and state are plain ints with no range check here.
     */
    private int verified;
    private int managerFlag;
    private int endFlag;
    private int state;
    private Date clickDate;
    /**
     * Declared as ArrayList rather than List, so the field type itself is Serializable; both lists
     * may be null until set.
     */
    private ArrayList<String> extraContent;
    private ArrayList<String> fileList;
    private CommentBean commentBean;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public boolean isVote() {
        return vote;
    }

    public void setVote(boolean vote) {
        this.vote = vote;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getActiviteMap() {
        return activiteMap;
    }

    public void setActiviteMap(String activiteMap) {
        this.activiteMap = activiteMap;
    }

    public String getActivityAddr() {
        return activityAddr;
    }

    public void setActivityAddr(String activityAddr) {
        this.activityAddr = activityAddr;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isAdavance() {
        return adavance;
    }

    public void setAdavance(boolean adavance) {
        this.adavance = adavance;
    }

    public boolean isSite() {
        return site;
    }

    public void setSite(boolean site) {
        this.site = site;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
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

    public int getApplyNum() {
        return applyNum;
    }

    public void setApplyNum(int applyNum) {
        this.applyNum = applyNum;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public int getManagerFlag() {
        return managerFlag;
    }

    public void setManagerFlag(int managerFlag) {
        this.managerFlag = managerFlag;
    }

    public int getEndFlag() {
        return endFlag;
    }

    public void setEndFlag(int endFlag) {
        this.endFlag = endFlag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setClickDate(Date clickDate) {
        this.clickDate = clickDate;
    }

    /**
     * Returns the stored list, not a copy: changes made through it change this bean.
     */
    public ArrayList<String> getExtraContent() {
        return extraContent;
    }

    public void setExtraContent(ArrayList<String> extraContent) {
        this.extraContent = extraContent;
    }

    public ArrayList<String> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<String> fileList) {
        this.fileList = fileList;
    }

    public CommentBean getCommentBean() {
        return commentBean;
    }

    public void setCommentBean(CommentBean commentBean) {
        this.commentBean = commentBean;
    }

    /**
     * createTime (yyyy-MM-dd HH:mm:ss) in milliseconds; 0 when it does not parse.
     */
    public long getFormatTime() {
        // createTime is read at call time, so a later setCreateTime changes the result.
        return AppUtils.parseDateTimeSafe(createTime);
    }

    /**
     * One comment of an activity.
     */
    public static class CommentBean implements Serializable {

        /**
         * CommentBean is static, so a comment holds no reference to an outer ActiviteBean and
         * serializes on its own.
         */
        private int activityCommentId;
        private String userId;
        private String userNickName;
        private String userIcon;
        /**
         * targetUserId is an int while userId is a String; targetUserId and targetUserNickName
         * have setters only.
         */
        private int targetUserId;
        private String targetUserNickName;
        private String commentContent;
        /**
         * A long number, unlike the outer createTime text; nothing here converts between the two.
         */
        private long createTime;

        public int getActivityCommentId() {
            return activityCommentId;
        }

        public void setActivityCommentId(int activityCommentId) {
            this.activityCommentId = activityCommentId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserNickName() {
            return userNickName;
        }

        public void setUserNickName(String userNickName) {
            this.userNickName = userNickName;
        }

        public String getUserIcon() {
            return userIcon;
        }

        public void setUserIcon(String userIcon) {
            this.userIcon = userIcon;
        }

        public void setTargetUserId(int targetUserId) {
            this.targetUserId = targetUserId;
        }

        public void setTargetUserNickName(String targetUserNickName) {
            this.targetUserNickName = targetUserNickName;
        }

        public String getCommentContent() {
            return commentContent;
        }

        public void setCommentContent(String commentContent) {
            this.commentContent = commentContent;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
    }
}
