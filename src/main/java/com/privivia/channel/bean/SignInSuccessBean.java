/*
 * Carries the outcome of one sign-in as stored fields with plain accessors, and is Serializable so
 * it can go through Java object serialization. isWinPrize and signCnt are ints that read 0 until
 * set, and every ID is kept as a String.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class SignInSuccessBean implements Serializable{

    private int isWinPrize;
    private int signCnt;
    /**
     * A String here, while SignInBean holds signId as an int, so comparing the two needs a
     * conversion.
     */
    private String signId;
    private String signPrizeId;
    private String signRecId;
    private String userTicketId;

    public int getIsWinPrize() {
        return isWinPrize;
    }

    public void setIsWinPrize(int isWinPrize) {
        this.isWinPrize = isWinPrize;
    }

    public int getSignCnt() {
        return signCnt;
    }

    public void setSignCnt(int signCnt) {
        this.signCnt = signCnt;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getSignPrizeId() {
        return signPrizeId;
    }

    public void setSignPrizeId(String signPrizeId) {
        this.signPrizeId = signPrizeId;
    }

    public String getSignRecId() {
        return signRecId;
    }

    public void setSignRecId(String signRecId) {
        this.signRecId = signRecId;
    }

    public String getUserTicketId() {
        return userTicketId;
    }

    public void setUserTicketId(String userTicketId) {
        this.userTicketId = userTicketId;
    }
}
