/*
 * Holds one page of a channel's member listing. It keeps head counts for users, men, women and
 * managers, managers and ordinary members as two separate lists, and a flag marking the last page.
 */
package com.privivia.channel.bean;

import java.util.ArrayList;

public class MemberListBean {

    /**
     * The counts are set on their own and are not derived from the sizes of the lists below. Any
     * count that was never set reads as 0.
     */
    private int userNum;
    private int manNum;
    private int managerNum;
    private int womanNum;
    private ArrayList<MemberInfoBean> managerList; // 管理员数据
    private ArrayList<MemberInfoBean> userList;  // 频道用户成员数据
    private boolean lastPage; // 是否是最后一页

    /**
     * The flag is false until set. A caller paging through members can stop asking for more pages
     * once this returns true.
     */
    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getManNum() {
        return manNum;
    }

    public void setManNum(int manNum) {
        this.manNum = manNum;
    }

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

    public int getWomanNum() {
        return womanNum;
    }

    public void setWomanNum(int womanNum) {
        this.womanNum = womanNum;
    }

    /**
     * Returns the stored list reference itself, so any change the caller makes is seen through
     * this bean. It is null if never set.
     */
    public ArrayList<MemberInfoBean> getManagerList() {
        return managerList;
    }

    public void setManagerList(ArrayList<MemberInfoBean> managerList) {
        this.managerList = managerList;
    }

    public ArrayList<MemberInfoBean> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<MemberInfoBean> userList) {
        this.userList = userList;
    }
}
