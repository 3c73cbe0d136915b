/*
 * Carries the fields of a packet to send; RedEditPresenter.submitOrder fills it from the form and
 * passes it to the sender.
 */
package com.privivia.channel.ui.red.model;

import java.io.Serializable;

public class RedPacketRequest implements Serializable {
	private String orderId;
    /**
     * Kept as the typed text; validateInput parses it as an int and requires at least 1.
     */
    private String count;
    /**
     * Kept as the typed text; validateInput parses it as a float and requires at least 10 in total
     * and at least 1 per packet.
     */
    private String amount;
    private String message;
    /**
     * rpType starts at 1 and payType at "0"; submitOrder sets both from the view and from its
     * payType argument.
     */
    private int rpType = 1;
    private String remark;
    private boolean exclusive;
    private String payType = "0";

    public RedPacketRequest(){}
    
    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRpType() {
        return rpType;
    }

    public void setRpType(int rpType) {
        this.rpType = rpType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean getExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}
}
