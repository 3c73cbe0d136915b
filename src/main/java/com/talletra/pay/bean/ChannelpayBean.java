package com.talletra.pay.bean;

/**
 * 获取支付预订单信息的响应bean
 */
public class ChannelpayBean {

    public boolean success;
    public int errorCode;
    public DataBean data;

    public static class DataBean {

        public int payFlag;
        public String orderCode;
        public String orderPrice;
    }

}
