/*
 * Plain data holder with getters and setters and no logic. Every getter returns the field itself,
 * so the object changes only through its setters. Unset strings read null, ints 0 and auto false.
 */
package com.privivia.channel.bean;

/**
 * The signed-in account: login result, saved by ChannelDatabase2 and handed out by
 * SApplication.getAccount().
 */
public class AccountBean {

    /**
     * id and uid are separate strings; nothing here derives one from the other.
     */
    private String id;
    private String uid;
    private String account;
    private String password;
    private String nickName;
    private String email;
    /**
     * sex and type are plain ints with no range check; 0 when never set.
     */
    private int sex;
    private String userIcon;
    private String headUrl;
    private String details;
    private int type;
    /**
     * False until setAuto(true) is called.
     */
    private boolean auto;
    /**
     * Both tokens are stored exactly as given; nothing here checks or renews them.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * The three IM fields have getters only: nothing in this class assigns them, so they stay null
     * and 0 unless filled by code that writes fields directly.
     */
    private String imServerIp;
    private int imServerPort;
    private String imServiceName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getImServerIp() {
        return imServerIp;
    }

    public int getImServerPort() {
        return imServerPort;
    }

    public String getImServiceName() {
        return imServiceName;
    }
}
