package com.privivia.channel.bean;

/**
 * Account info. Amounts are strings, and amount is what feeds PayActivity.balance.
 */
public class QueryAccountTaskBean {

    public int userId;
    public boolean wcToday;
    public String wcAmount;
    public String amount;
    public String minimumLimit;
    public String maximumLimit;

    public String getAmount() {
        return amount;
    }


}
