/*
 * Holds a pay flag, an order code and an order price as public fields; only the order code has a
 * getter.
 */
package com.privivia.channel.bean;

/**
 * 获取支付预订单信息的响应bean
 */
public class ChannelpayBean {

    public int payFlag;
    public String orderCode;
    public String orderPrice;

    public String getOrderCode() {
        return orderCode;
    }

}
