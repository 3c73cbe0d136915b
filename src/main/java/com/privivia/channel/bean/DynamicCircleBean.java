/*
 * Holds one life-circle post with its comments, attached files, author and praising users, and
 * passes them between screens as a Serializable extra. The outer bean keeps the post's ids, text,
 * int codes and counters. CommentListBean, FilesBean and UserInfo each hold one comment, file or
 * user. Every nested type is Serializable as well, because default Java serialization of a post
 * walks into its lists and author. None of these classes declares a serialVersionUID, so Java
 * derives one from the class shape, and adding or removing a field changes it.
 */
package com.privivia.channel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A post of the life circle, as the server sends it (Gson). isPraise is 1 when the signed-in user
 * praised it. Travels as "dynamicBean" / "extra_bean".
 */
public class DynamicCircleBean implements Serializable {

    private String dynamicId;
    private String messageId;
    private String channelId;
    /**
     * Has a getter but no setter, so it gets a value only from Gson, which fills fields directly,
     * or from code inside this class.
     */
    private String channelName;
    private String userId;
    /**
     * These int codes, like state and delFlag below, read 0 when the JSON leaves them out. No
     * named constants for their values are defined here.
     */
    private int dynamicType;
    private int sourceFlag;
    private int state;
    private int delFlag;
    private String content;
    /**
     * A long that reads 0 when the server sends no value.
     */
    private long createTime;
    /**
     * Kept as an int rather than a boolean, so it starts at 0, the not-praised state, when the
     * JSON lacks it.
     */
    private int isPraise;
    /**
     * Counters stored apart from praiseList and commentList. Nothing here keeps praiseNum equal to
     * praiseList's size or commentNum to commentList's, so code that changes one has to change the
     * other itself.
     */
    private int praiseNum;
    private int commentNum;
    private UserInfo userInfo;
    /**
     * Each list stays null when it is missing from the JSON. Its getter returns the list itself
     * rather than a copy, so changes made through it alter this post.
     */
    private List<FilesBean> files;
    private List<UserInfo> praiseList;
    private List<CommentListBean> commentList;
    /**
     * Starts false. It is a flag held beside the data and is not derived from commentNum or
     * commentList.
     */
    private boolean showAllComment;
    /**
     * Reads 0 until setPosition is called or the JSON supplies a value.
     */
    private int position;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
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

    public String getUserId() {
        return userId;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public int getSourceFlag() {
        return sourceFlag;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDynamicType(int dynamicType) {
        this.dynamicType = dynamicType;
    }

    public void setSourceFlag(int sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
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

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    public void setFiles(List<FilesBean> files) {
        this.files = files;
    }

    public List<UserInfo> getPraiseList() {
        return praiseList;
    }

    public void setPraiseList(List<UserInfo> praiseList) {
        this.praiseList = praiseList;
    }

    public List<CommentListBean> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentListBean> commentList) {
        this.commentList = commentList;
    }

    public boolean isShowAllComment() {
        return showAllComment;
    }

    public void setShowAllComment(boolean showAllComment) {
        this.showAllComment = showAllComment;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * One comment of a post, with the user it answers (target).
     */
    public static class CommentListBean implements Serializable {

        private String dynamicCommentId;
        private String userId;
        /**
         * Stores the commenter's nickname and icon as plain strings instead of nesting a UserInfo,
         * and the answered user the same way below.
         */
        private String nickName;
        private String userIcon;
        private String targetUserId;
        private String targetNickName;
        private String commentContent;
        private long createTime;

        public String getDynamicCommentId() {
            return dynamicCommentId;
        }

        public void setDynamicCommentId(String dynamicCommentId) {
            this.dynamicCommentId = dynamicCommentId;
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

        public String getTargetUserId() {
            return targetUserId;
        }

        public void setTargetUserId(String targetUserId) {
            this.targetUserId = targetUserId;
        }

        public String getTargetNickName() {
            return targetNickName;
        }

        public void setTargetNickName(String targetNickName) {
            this.targetNickName = targetNickName;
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

    /**
     * One image or video of a post.
     */
    public static class FilesBean implements Serializable {

        /**
         * Both paths are plain strings and are null when absent.
         */
        private String filePath;
        private String thumbnailPath;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }
    }

    /**
     * The author of a post, or a user who praised it.
     */
    public static class UserInfo implements Serializable {

        private String userId;
        private String nickName;
        private String userIcon;
        /**
         * Has a setter but no getter in this class, and reads 0 when unset.
         */
        private int sex;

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
    }
}
