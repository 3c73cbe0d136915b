package com.talletra.pay.bean;

/**
 * Payment status response. payFlag reports the state of the order.
 */
public class PayStatusBean {

    public boolean success;
    public int errorCode;
    public DataBean data;

    public static class DataBean {

        public int payFlag;
        public String orderCode;
        public int orderType;
    }
}
