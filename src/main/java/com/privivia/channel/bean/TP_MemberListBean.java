/*
 * Holds a channel's member roster split into two lists of TP_MemberInfoBean, with separate head
 * counts by group and by sex, as Serializable fields with plain accessors.
 */
package com.privivia.channel.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 升级的群员列表，区分了管理者，管理员和一般群员或者隐藏状态的群员
 *
 */
public class TP_MemberListBean implements Serializable {

    //管理者数
    private int managerNum;
    //一般群员数
    private int userNum;
    //男群员
    private int manNum;
    //女群员
    private int womanNum;
    //管理者和管理员的列表
    private ArrayList<TP_MemberInfoBean> managerList;
    //一般群员或者隐藏状态的群员
    private ArrayList<TP_MemberInfoBean> userList;

    /**
     * managerNum and the other counts are stored as given, not computed from the sizes of
     * managerList or userList. They can differ from the lists unless the caller keeps them in
     * step.
     */
    public int getManagerNum() {
        return managerNum;
    }

    public void setManagerNum(int managerNum) {
        this.managerNum = managerNum;
    }

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    public int getManNum() {
        return manNum;
    }

    public void setManNum(int manNum) {
        this.manNum = manNum;
    }

    public int getWomanNum() {
        return womanNum;
    }

    public void setWomanNum(int womanNum) {
        this.womanNum = womanNum;
    }

    /**
     * Returns the stored list itself, which is null until set, so changes made through it alter
     * this bean's list.
     */
    public ArrayList<TP_MemberInfoBean> getManagerList() {
        return managerList;
    }

    public void setManagerList(ArrayList<TP_MemberInfoBean> managerList) {
        this.managerList = managerList;
    }

    public ArrayList<TP_MemberInfoBean> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<TP_MemberInfoBean> userList) {
        this.userList = userList;
    }
}
