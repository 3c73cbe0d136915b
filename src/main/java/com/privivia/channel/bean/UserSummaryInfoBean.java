/*
 * A read-only Gson target holding the account, the nickname, the icon and a QR code URL for the
 * current user.
 */
package com.privivia.channel.bean;

/**
 * Summary of the signed-in user for the Me tab and the phone check.
 */
public class UserSummaryInfoBean {

    private String userAccount;
    private String nickName;
    private String icon;
    /**
     * A URL string, not an image, so it still has to be loaded before it can be shown.
     */
    private String qrCodeUrl;

    public String getUserAccount() {
        return userAccount;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIcon() {
        return icon;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }
}
