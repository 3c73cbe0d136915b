/*
 * Holds a pay flag, an order code and an order type as public fields; only the pay flag has a
 * getter.
 */
package com.privivia.channel.bean;

public class PayStatusBean {

    public int payFlag;
    public String orderCode;
    public int orderType;

    public int getPayFlag() {
        return payFlag;
    }
}
