/*
 * Carries a payment's order code and applyid; the one-argument constructor sets only applyid,
 * leaving the order code null until its setter runs.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class PayBean implements Serializable {
	public PayBean(){}
	public PayBean(String applyid){this.applyid=applyid;}
	private String orderCode;
	private String applyid;
	public String getOrderCode() {
		return orderCode;
	}
	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}
	public String getApplyid() {
		return applyid;
	}
	public void setApplyid(String applyid) {
		this.applyid = applyid;
	}
	
}
