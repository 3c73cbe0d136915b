/*
 * A Serializable holder of one notice's fields, filled through setters and read through getters,
 * so it can ride in an Intent or Bundle. Every field is a String or an int, so default Java
 * serialization covers the whole object. Two fields hold text that is parsed elsewhere.
 * notifyExtension carries JSON that CommentAndPariseExtension or RedPackageExtension describe.
 * createTime carries a number kept as a string.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * A praise, comment or wallet notice in my notice list. createTime is the time in milliseconds as
 * text.
 */
public class MyMessageNotifyBean implements Serializable {

    private String uuid;
    /**
     * Has a setter but no getter, so nothing in this class exposes the account once it is set.
     */
    private String account;
    /**
     * A plain int code; the class defines no constants for it, so callers compare raw numbers.
     */
    private int messageType;
    private String channelId;
    private String channelName;
    private String dynamicId;
    private int dynamicType;
    private String filePath;
    private String fromUserId;
    private String fromUserName;
    private String fromUserIcon;
    private String deleteUserId;
    private String name;
    private String content;
    private String informMessage;
    /**
     * Raw JSON text, not an object; it must be parsed into CommentAndPariseExtension or
     * RedPackageExtension before its fields can be read, and it may be null when a notice has
     * none.
     */
    private String notifyExtension;
    /**
     * Being a string, any arithmetic or sorting by time needs a parse first, and Long.parseLong
     * throws on null or non-numeric text.
     */
    private String createTime;
    /**
     * A String rather than a boolean, so a read check is a text comparison and is sensitive to the
     * exact value stored.
     */
    private String isRead;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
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

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public void setDynamicType(int dynamicType) {
        this.dynamicType = dynamicType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserIcon() {
        return fromUserIcon;
    }

    public void setFromUserIcon(String fromUserIcon) {
        this.fromUserIcon = fromUserIcon;
    }

    public String getDeleteUserId() {
        return deleteUserId;
    }

    public void setDeleteUserId(String deleteUserId) {
        this.deleteUserId = deleteUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInformMessage() {
        return informMessage;
    }

    public void setInformMessage(String informMessage) {
        this.informMessage = informMessage;
    }

    public String getNotifyExtension() {
        return notifyExtension;
    }

    public void setNotifyExtension(String notifyExtension) {
        this.notifyExtension = notifyExtension;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
