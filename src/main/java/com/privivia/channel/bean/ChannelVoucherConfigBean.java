package com.privivia.channel.bean;

/**
 * The discount coupon a channel grants (DiscountCouponConfigurationActivity); id 0 means none is
 * running.
 */
public class ChannelVoucherConfigBean {

    private int id;
    private double amount;
    private double minMonetary;
    private int termType;
    private int goingDays;

    public int getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public double getMinMonetary() {
        return minMonetary;
    }

    public int getTermType() {
        return termType;
    }

    public int getGoingDays() {
        return goingDays;
    }
}
