package com.talletra.pay.bean;

/**
 * Prepay response. For WeChat, data carries the fields for WxPayUtil.pay. For a balance payment
 * only success is read.
 */
public class GetOrderPayBean {

    public boolean success;
    public int errorCode;
    public DataBean data;

    @Override
    public String toString() {
        return "GetOrderPayBean [success=" + success + ", errorCode=" + errorCode + ", data=" + data + "]";
    }

    public static class DataBean {

        public String appid;
        public String timestamp;
        public String noncestr;
        /**
         * Holds the WeChat "package" value, since package is a reserved Java word.
         */
        public String packageX;
        public String partnerid;
        public String prepayid;
        public String sign;
    }

}
