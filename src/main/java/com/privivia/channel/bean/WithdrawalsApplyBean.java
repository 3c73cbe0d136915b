/*
 * Collects the amounts, fee parameters, account number, token and code for one withdrawal request
 * as Serializable fields with plain accessors. Every amount and rate is an int that reads 0 until
 * set, and the strings read null.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * 正式提现的时候会生成的bean  传递到下一页面
 */
public class WithdrawalsApplyBean implements Serializable{
    /**
     * The amounts are plain ints with no unit conversion here, so every producer and consumer of
     * this bean must agree on one unit.
     */
    private int withdrawalsAmt;
    private int withdrawalsMaxAmt;
    private int withdrawalsMaxRateAmt;
    private String alipayNo;
    private int chargeMinAmt;
    /**
     * token and code are plain Strings and are included whenever the bean is serialized.
     */
    private String token;
    /**
     * chargeRate, chargeMinAmt, chargeLowAmt and withdrawalsMaxRateAmt are only stored; this bean
     * computes no fee, so any fee must be calculated by the caller.
     */
    private int chargeRate;
    private int totalAmt;
    private int chargeLowAmt;
    private String code;



    public int getWithdrawalsAmt() {
        return withdrawalsAmt;
    }

    public void setWithdrawalsAmt(int withdrawalsAmt) {
        this.withdrawalsAmt = withdrawalsAmt;
    }

    public int getWithdrawalsMaxAmt() {
        return withdrawalsMaxAmt;
    }

    public void setWithdrawalsMaxAmt(int withdrawalsMaxAmt) {
        this.withdrawalsMaxAmt = withdrawalsMaxAmt;
    }

    public int getWithdrawalsMaxRateAmt() {
        return withdrawalsMaxRateAmt;
    }

    public void setWithdrawalsMaxRateAmt(int withdrawalsMaxRateAmt) {
        this.withdrawalsMaxRateAmt = withdrawalsMaxRateAmt;
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    public void setAlipayNo(String alipayNo) {
        this.alipayNo = alipayNo;
    }

    public int getChargeMinAmt() {
        return chargeMinAmt;
    }

    public void setChargeMinAmt(int chargeMinAmt) {
        this.chargeMinAmt = chargeMinAmt;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getChargeRate() {
        return chargeRate;
    }

    public void setChargeRate(int chargeRate) {
        this.chargeRate = chargeRate;
    }

    public int getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(int totalAmt) {
        this.totalAmt = totalAmt;
    }

    public int getChargeLowAmt() {
        return chargeLowAmt;
    }

    public void setChargeLowAmt(int chargeLowAmt) {
        this.chargeLowAmt = chargeLowAmt;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
