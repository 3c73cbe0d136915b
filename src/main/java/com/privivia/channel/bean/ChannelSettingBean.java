/*
 * Holds a channel's settings and derives two display values: a comma-joined string of manager
 * names and a reply message that falls back to a default text.
 */
package com.privivia.channel.bean;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道设置
 */
public class ChannelSettingBean {
	private String channelNickName;
	/**
	 * Starts empty, but setManagerList can store null, and getManageName handles that case.
	 * getManagerList returns this same list, so edits to it change the bean.
	 */
	private List<String> managerList = new ArrayList<>();//频道管理员名字列表
	private boolean privateChatFlag;//是否允许成员私聊，true允许；false不允许
	private int maxPersionNum;//频道最大人数
	private String backMsg;//消息回执内容，为空时使用默认文字
	private boolean visibility;//对路人是否可见

    public String getChannelNickName() {
        return channelNickName;
    }

    public void setChannelNickName(String channelNickName) {
        this.channelNickName = channelNickName;
    }

    public List<String> getManagerList() {
        return managerList;
    }

    public void setManagerList(List<String> managerList) {
        this.managerList = managerList;
    }

    public String getManageName() {
        StringBuilder managerSb = new StringBuilder();
        if (null != managerList && !managerList.isEmpty()) {
            for (String manager : managerList) {
                managerSb.append(manager).append(",");
            }
            // Removes the comma added after the last name. For example, ["a","b"] becomes "a,b",
            // and a null or empty list yields an empty string.
            managerSb.deleteCharAt(managerSb.length() - 1);
        }
        return managerSb.toString();
    }

    public boolean isPrivateChatFlag() {
        return privateChatFlag;
    }

    public void setPrivateChatFlag(boolean privateChatFlag) {
        this.privateChatFlag = privateChatFlag;
    }

    public int getMaxPersionNum() {
        return maxPersionNum;
    }

    public void setMaxPersionNum(int maxPersionNum) {
        this.maxPersionNum = maxPersionNum;
    }

    public String getBackMsg() {
        // When AppUtils.isEmptyString(backMsg) is true, returns the tv_setting_auto string from
        // the SApplication instance. The stored field is left as it is.
        String backDefaultMsg = AppUtils.isEmptyString(backMsg)? SApplication.getInstance().getString(R.string.tv_setting_auto):backMsg;
        return backDefaultMsg;
    }

    public void setBackMsg(String backMsg) {
        this.backMsg = backMsg;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
}
