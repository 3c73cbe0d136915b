/*
 * Serializable snapshot of a user's sign-in state: whether today's sign-in is done, the day count,
 * and the title, picture, tip, in-site news text and link shown with it.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * 签到类
 * 
 */
public class SignBean implements Serializable {

	private static final long serialVersionUID = 3090741215324893032L;

	/**
	 * Exposed through isSign() and setSign(), so bean tools see a property named sign rather than
	 * isSign.
	 */
	private boolean isSign;// true为已签到，false为还没签到
	/**
	 * No range is enforced; any int, including zero or a negative value, is stored as given.
	 */
	private int signDay;// 签到天数
	private String signTitle;// 签到标题
	private String signPic;// 签到图片路径
	private String signTip;// 签到提示语句
	private String signTitleStr;// 站内动态
	private String signUrl;// 穿透路径

	public String getSignTitleStr() {
		return signTitleStr;
	}

	public void setSignTitleStr(String signTitleStr) {
		this.signTitleStr = signTitleStr;
	}

	public String getSignUrl() {
		return signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public boolean isSign() {
		return isSign;
	}

	public void setSign(boolean isSign) {
		this.isSign = isSign;
	}

	public int getSignDay() {
		return signDay;
	}

	public void setSignDay(int signDay) {
		this.signDay = signDay;
	}

	public String getSignTitle() {
		return signTitle;
	}

	public void setSignTitle(String signTitle) {
		this.signTitle = signTitle;
	}

	public String getSignPic() {
		return signPic;
	}

	public void setSignPic(String signPic) {
		this.signPic = signPic;
	}

	public String getSignTip() {
		return signTip;
	}

	public void setSignTip(String signTip) {
		this.signTip = signTip;
	}
}
