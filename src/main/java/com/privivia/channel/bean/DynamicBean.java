/*
 * Mutable, serializable record of a post, with its author, praise and comment users as UserInfo
 * objects. Raw server JSON for files, comments, praises and author is kept only as text through
 * the JSON setters, so the object stays Serializable even though org.json types are not.
 * isCurrentUser is the only method that reads shared state, comparing the stamped user id with the
 * account SApplication reports at call time. Getters return stored lists as they are, with no
 * copying.
 */
package com.privivia.channel.bean;

import com.privivia.channel.base.SApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A post (dynamic) of a channel circle, or a channel activity shown as one (sourceFlag 3). state 0
 * is a record from the server, 1 a local post still being sent. Travels as "dynamicBean".
 */
public class DynamicBean implements Serializable {

    private String dynamicId;
    private String messageId;
    private String channelId;
    private String channelName;
    /**
     * type, uiType and dynamicType are three separate ints; nothing here derives one from another,
     * and uiType has a setter only.
     */
    private int type;
    private int uiType;
    private int dynamicType;
    private int sourceFlag;
    private int state;
    private String content;
    private String actName;
    private String location;
    private int visibility;
    /**
     * A long number here, unlike the createTime text of ActiviteBean.
     */
    private long createTime;
    private String creatorId;
    /**
     * creatorId, location, visibility, topFlag, applyNum and readNum have setters only.
     */
    private int applyFlag;
    private int localeFlag;
    private int topFlag;
    private int applyNum;
    private int praiseNum;
    private int commentNum;
    private int readNum;
    /**
     * files and thumbnailPaths are separate lists; nothing here keeps them the same length.
     */
    private List<String> files;
    private List<String> thumbnailPaths;
    private List<UserInfo> commentList;
    private List<UserInfo> praiseList;
    private UserInfo userInfo;
    /**
     * Stamped by setCurrentUserId; while null, isCurrentUser is false.
     */
    private String currentUserId;
    /**
     * praise and read each have two setters (setPraise and setPraises, setRead and setReads)
     * writing the same field, so the last call wins; read has no getter.
     */
    private boolean praise;
    private boolean read;
    /**
     * JSON text of the last array or object passed in, or null; these four have no getters.
     */
    private String fileArray;
    private String commentArray;
    private String praiseArray;
    private String userInfoJson;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public void setDynamicType(int dynamicType) {
        this.dynamicType = dynamicType;
    }

    public int getSourceFlag() {
        return sourceFlag;
    }

    public void setSourceFlag(int sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getApplyFlag() {
        return applyFlag;
    }

    public void setApplyFlag(int applyFlag) {
        this.applyFlag = applyFlag;
    }

    public int getLocaleFlag() {
        return localeFlag;
    }

    public void setLocaleFlag(int localeFlag) {
        this.localeFlag = localeFlag;
    }

    public void setTopFlag(int topFlag) {
        this.topFlag = topFlag;
    }

    public void setApplyNum(int applyNum) {
        this.applyNum = applyNum;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    /**
     * Returns the stored list itself; changes made through it change this bean.
     */
    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public List<String> getThumbnailPaths() {
        return thumbnailPaths;
    }

    public void setThumbnailPaths(List<String> thumbnailPaths) {
        this.thumbnailPaths = thumbnailPaths;
    }

    public void setCommentList(List<UserInfo> commentList) {
        this.commentList = commentList;
    }

    public List<UserInfo> getCommentList() {
        return commentList;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public List<UserInfo> getPraiseList() {
        return praiseList;
    }

    public void setPraiseList(List<UserInfo> praiseList) {
        this.praiseList = praiseList;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * True while the signed-in user is the one stamped by setCurrentUserId, so work started for one
     * account is dropped once another account signs in.
     */
    public boolean isCurrentUser() {
        // Example: stamped "u1" while account "u2" is signed in gives false; stamped null gives
        // false without asking SApplication.
        return currentUserId != null && currentUserId.equals(SApplication.getInstance().getAccountId());
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    /**
     * The only getter for praise; there is no isPraise() in this class.
     */
    public boolean isPraises() {
        return praise;
    }

    public void setPraises(boolean praise) {
        this.praise = praise;
    }

    public void setPraise(boolean praise) {
        this.praise = praise;
    }

    public void setReads(boolean read) {
        this.read = read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The server's files array ({filePath, thumbnailPath} items), kept as JSON text for the store.
     */
    public void setFileArray(JSONArray fileArray) {
        // toString gives compact JSON text; passing null clears the stored text instead of
        // throwing.
        this.fileArray = fileArray == null ? null : fileArray.toString();
    }

    public void setCommentArray(JSONArray commentArray) {
        this.commentArray = commentArray == null ? null : commentArray.toString();
    }

    public void setPraiseArray(JSONArray praiseArray) {
        this.praiseArray = praiseArray == null ? null : praiseArray.toString();
    }

    public void setUserInfoJson(JSONObject userInfoJson) {
        this.userInfoJson = userInfoJson == null ? null : userInfoJson.toString();
    }

    /**
     * A user attached to a post: its author, one who praised it, or one who commented (content and
     * target).
     */
    public static class UserInfo implements Serializable {

        /**
         * UserInfo is static, so it holds no reference to a DynamicBean and serializes on its own;
         * fields a role does not fill stay null or 0.
         */
        private String id;
        private String userId;
        private String nickName;
        private String userIcon;
        /**
         * sex and birthday have setters only.
         */
        private int sex;
        private String birthday;
        private String content;
        /**
         * A String here, unlike the int targetUserId of ActiviteBean.CommentBean.
         */
        private String targetUserId;
        private String targetUserName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getUserIcon() {
            return userIcon;
        }

        public void setUserIcon(String userIcon) {
            this.userIcon = userIcon;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTargetUserId() {
            return targetUserId;
        }

        public void setTargetUserId(String targetUserId) {
            this.targetUserId = targetUserId;
        }

        public String getTargetUserName() {
            return targetUserName;
        }

        public void setTargetUserName(String targetUserName) {
            this.targetUserName = targetUserName;
        }
    }
}
