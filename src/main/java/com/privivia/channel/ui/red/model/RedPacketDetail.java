/*
 * Holds a red packet's grab detail: the sender's name and icon, a status text and one page of
 * records, all filled by fromJson from a JSON string. fromJson reads the flat fields itself and
 * passes the page block to parsePageInfo, which builds a RedPacketPage. Every class in this graph
 * is Serializable, so a filled detail can be serialized whole.
 */
package com.privivia.channel.ui.red.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketDetail implements Serializable{
	private String userId;
	private String sendPeopleName;
	private String sendPeopleIcon;
	private String statusDesc;
	private RedPacketPage pageInfo;
	
	public RedPacketDetail(){}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSendPeopleName() {
		return sendPeopleName;
	}
	public void setSendPeopleName(String sendPeopleName) {
		this.sendPeopleName = sendPeopleName;
	}
	public String getSendPeopleIcon() {
		return sendPeopleIcon;
	}
	public void setSendPeopleIcon(String sendPeopleIcon) {
		this.sendPeopleIcon = sendPeopleIcon;
	}
	public String getStatusDesc() {
		return statusDesc;
	}
	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
	public RedPacketPage getPageInfo() {
		return pageInfo;
	}
	public void setPageInfo(RedPacketPage pageInfo) {
		this.pageInfo = pageInfo;
	}
	
	public void fromJson(String json) throws JSONException{
		final JSONObject obj = new JSONObject(json);
		// optString gives an empty string for a missing key, so these four fields are set to text
		// even when the reply omits them.
		setUserId(obj.optString("userId"));
		setStatusDesc(obj.optString("statusDesc"));
		setSendPeopleName(obj.optString("sendPeopleName"));
		setSendPeopleIcon(obj.optString("sendPeopleIcon"));
		setPageInfo(parsePageInfo(obj.getJSONObject("rpGrabDetailDtoPageInfo")));
	}
	
	/**
	 * Expects a page block; fromJson reads it with getJSONObject, so a missing one throws a
	 * JSONException before this is called.
	 */
	public RedPacketPage parsePageInfo(final JSONObject obj) throws JSONException{
		final RedPacketPage page = new RedPacketPage();
		page.fromJson(obj);
		return page;
	}
}
