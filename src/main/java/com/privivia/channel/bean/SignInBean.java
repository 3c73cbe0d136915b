/*
 * Stores one user's sign-in campaign state (end time, today's flag, counts, cycle and limit
 * values) plus a list of UserSignRecListBean records, each carrying one sign-in's prize data.
 * Nothing is validated or derived: each getter returns what its setter last stored. Unset fields
 * keep Java defaults, which is 0 for ints and null for strings and for the list.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * Not Serializable, unlike SignInSuccessBean, so it cannot go through Java object serialization as
 * written.
 */
public class SignInBean {

    private String endDateTime;
    /**
     * An int flag rather than a boolean, so it is compared as a number; it reads 0 until set.
     */
    private int signedInToday;
    private int actualTimes;
    private int cycleTime;
    private int maxTimes;
    /**
     * The explicit 0 matches the int default, so a fresh bean reports signId 0 before any setter
     * runs. It is an int here, while SignInSuccessBean keeps signId as a String, so moving a value
     * between the two needs a conversion.
     */
    private int signId = 0;
    private String signName;
    private int signValid;
    private int userCurrSignCnt;//用户已连续签到的天数
    /**
     * Null until setUserSignRecList is called. The setter stores the caller's list reference, so
     * later changes to that list show through getUserSignRecList.
     */
    private List<UserSignRecListBean> userSignRecList;


    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public int getSignedInToday() {
        return signedInToday;
    }

    public void setSignedInToday(int signedInToday) {
        this.signedInToday = signedInToday;
    }

    public int getUserCurrSignCnt() {
        return userCurrSignCnt;
    }

    public void setUserCurrSignCnt(int userCurrSignCnt) {
        this.userCurrSignCnt = userCurrSignCnt;
    }

    public int getActualTimes() {
        return actualTimes;
    }

    public void setActualTimes(int actualTimes) {
        this.actualTimes = actualTimes;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(int cycleTime) {
        this.cycleTime = cycleTime;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public int getSignId() {
        return signId;
    }

    public void setSignId(int signId) {
        this.signId = signId;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public int getSignValid() {
        return signValid;
    }

    public void setSignValid(int signValid) {
        this.signValid = signValid;
    }

    public List<UserSignRecListBean> getUserSignRecList() {
        return userSignRecList;
    }

    public void setUserSignRecList(List<UserSignRecListBean> userSignRecList) {
        this.userSignRecList = userSignRecList;
    }

    /**
     * Static nested, so records can be created without an outer SignInBean; like the outer class
     * it only stores values.
     */
    public static class UserSignRecListBean {

        /**
         * isSigned and isWinPrize are int flags, not booleans, and both read 0 until set. Their
         * accessors keep the is prefix in names such as getIsSigned.
         */
        private int isSigned;
        private int isWinPrize;
        private String prizeImg;
        private String prizeName;
        private int prizeSignNum;
        private String signPrizeId;
        private int signRecordId;
        private String signTime;
        private String userTicketId;

        public int getIsSigned() {
            return isSigned;
        }

        public void setIsSigned(int isSigned) {
            this.isSigned = isSigned;
        }

        public int getIsWinPrize() {
            return isWinPrize;
        }

        public void setIsWinPrize(int isWinPrize) {
            this.isWinPrize = isWinPrize;
        }

        public String getPrizeImg() {
            return prizeImg;
        }

        public void setPrizeImg(String prizeImg) {
            this.prizeImg = prizeImg;
        }

        public String getPrizeName() {
            return prizeName;
        }

        public void setPrizeName(String prizeName) {
            this.prizeName = prizeName;
        }

        public int getPrizeSignNum() {
            return prizeSignNum;
        }

        public void setPrizeSignNum(int prizeSignNum) {
            this.prizeSignNum = prizeSignNum;
        }

        public String getSignPrizeId() {
            return signPrizeId;
        }

        public void setSignPrizeId(String signPrizeId) {
            this.signPrizeId = signPrizeId;
        }

        public int getSignRecordId() {
            return signRecordId;
        }

        public void setSignRecordId(int signRecordId) {
            this.signRecordId = signRecordId;
        }

        public String getSignTime() {
            return signTime;
        }

        public void setSignTime(String signTime) {
            this.signTime = signTime;
        }

        public String getUserTicketId() {
            return userTicketId;
        }

        public void setUserTicketId(String userTicketId) {
            this.userTicketId = userTicketId;
        }
    }
}
