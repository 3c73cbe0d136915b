/*
 * Holds one channel's summary record as plain fields with getters and setters and no logic.
 * Statuses are ints and dates are strings. No constants or parsing here say what a status number
 * means.
 */
package com.privivia.channel.bean;

/**
 * Function :  我的值点 - 我的频道
 */

public class ChannelSummaryBean {

    /**
     * The status fields default to 0 until set; this class gives no meaning to any value.
     */
    private int annualPayStatus;
    private int annualVerifyStatus;
    private String channelId;
    private String channelImg;
    private String channelName;
    /**
     * An int here, while ChannelDetailBean stores its channelStatus as a String, so copying
     * between the two needs a conversion.
     */
    private int channelStatus;
    private String createTime;
    private int entBizLicenseStatus;
    /**
     * juMinId and juMinName are stored separately; nothing here keeps them in step.
     */
    private String juMinId;
    private String juMinName;
    /**
     * End dates, like createTime, are raw strings, so comparing them needs parsing outside this
     * class.
     */
    private String payEndDate;
    private String verifyEndDate;

    public int getAnnualPayStatus() {
        return annualPayStatus;
    }

    public void setAnnualPayStatus(int annualPayStatus) {
        this.annualPayStatus = annualPayStatus;
    }

    public int getAnnualVerifyStatus() {
        return annualVerifyStatus;
    }

    public void setAnnualVerifyStatus(int annualVerifyStatus) {
        this.annualVerifyStatus = annualVerifyStatus;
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

    public int getChannelStatus() {
        return channelStatus;
    }

    /**
     * Stores any int without validation.
     */
    public void setChannelStatus(int channelStatus) {
        this.channelStatus = channelStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getEntBizLicenseStatus() {
        return entBizLicenseStatus;
    }

    public void setEntBizLicenseStatus(int entBizLicenseStatus) {
        this.entBizLicenseStatus = entBizLicenseStatus;
    }

    public String getJuMinId() {
        return juMinId;
    }

    public void setJuMinId(String juMinId) {
        this.juMinId = juMinId;
    }

    public String getJuMinName() {
        return juMinName;
    }

    public void setJuMinName(String juMinName) {
        this.juMinName = juMinName;
    }

    public String getPayEndDate() {
        return payEndDate;
    }

    public void setPayEndDate(String payEndDate) {
        this.payEndDate = payEndDate;
    }

    public String getVerifyEndDate() {
        return verifyEndDate;
    }

    public void setVerifyEndDate(String verifyEndDate) {
        this.verifyEndDate = verifyEndDate;
    }
}
