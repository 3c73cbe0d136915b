/*
 * A Gson target for a prepay reply. Its fields are public and also have getters; appid has no
 * getter, so it is read through the field. toString prints every field, sign included.
 */
package com.privivia.channel.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Prepay response. For WeChat it carries the fields for WxPayUtils.pay. For a balance payment
 * nothing of it is read.
 */
public class OrderPayBean {

    public String appid;
    public String timestamp;
    public String noncestr;
    /**
     * Holds the WeChat "package" value, since package is a reserved Java word.
     */
    @SerializedName("package")
    public String packageX;
    public String partnerid;
    public String prepayid;
    public String sign;

    @Override
    public String toString() {
        // Prints appid, prepayid and sign as plain text, so any log line built from it will
        // contain them.
        return "OrderPayBean [appid=" + appid + ", timestamp=" + timestamp + ", noncestr=" + noncestr + ", packageX=" + packageX + ", partnerid=" + partnerid + ", prepayid=" + prepayid + ", sign=" + sign + "]";
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getSign() {
        return sign;
    }

}
