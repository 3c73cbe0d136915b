/*
 * One person's grab of a packet, read from one JSON entry: who took it, when, how much, a lucky
 * flag and a remark.
 */
package com.privivia.channel.ui.red.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketRecord implements Serializable {
	private String userId;
	private String userName;
	private String userIcon;
	private String tradeTime;
	private String luckyFlag;
	private String remark;
	private double tradeAmount;
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getLuckyFlag() {
		return luckyFlag;
	}

	public void setLuckyFlag(String luckyFlag) {
		this.luckyFlag = luckyFlag;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public double getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(double tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	/**
	 * Every key is required: a missing one throws JSONException after the earlier setters have
	 * run, leaving the object half filled, and RedPacketPage then drops it with the whole page.
	 */
	public void fromJson(final JSONObject obj) throws JSONException{
		setUserId(obj.getString("userId"));
		setUserName(obj.getString("userName"));
		setUserIcon(obj.getString("userIcon"));
		setTradeTime(obj.getString("tradeTime"));
		setLuckyFlag(obj.getString("luckyFlag"));
		setRemark(obj.getString("remark"));
		// getDouble also accepts a numeric string, so "1.50" yields 1.5.
		setTradeAmount(obj.getDouble("tradeAmount"));
	}
}
