/*
 * Five int fields with getters only; nothing here assigns them, so an unfilled instance reads 0
 * throughout and its id of 0 counts as no coupon.
 */
package com.privivia.channel.bean;

/**
 * The discount coupon a channel grants (DiscountCouponConfigurationActivity); id 0 means none is
 * running.
 */
public class ChannelVoucherConfigBean {

    private int id;
    private int amount;
    private int minMonetary;
    private int termType;
    private int goingDays;

    public int getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    public int getMinMonetary() {
        return minMonetary;
    }

    public int getTermType() {
        return termType;
    }

    public int getGoingDays() {
        return goingDays;
    }
}
