package com.talletra.pay.bean;

/**
 * Account info. Amounts are strings, and amount is presumably what feeds PayActivity.overage.
 */
public class QueryAccountTaskBean {

    public boolean success;
    public int errorCode;
    public DataBean data;

    public static class DataBean {

        public int userId;
        public boolean wcToday;
        public String wcAmount;
        public String amount;
        public String minimumLimit;
        public String maximumLimit;
    }


}
