/*
 * A read-only Serializable record of a prize and its ticket, filled by deserialization. All fields
 * are strings, so the end time is text, not a parsed date.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * The user's sign-in ticket of a channel sign-in; travels as "extra_bean".
 */
public class SignTicketInfoBean implements Serializable {

    private String prizeName;
    private String prizeImg;
    private String prizeDesc;
    /**
     * Only a won prize has a ticket; the prize preview (/sign/prizeInfo) leaves these two empty.
     */
    private String ticketCode;
    /**
     * Kept as text, so any date check needs parsing first, and on a preview it is empty along with
     * ticketCode.
     */
    private String endTime;

    public String getPrizeName() {
        return prizeName;
    }

    public String getPrizeImg() {
        return prizeImg;
    }

    public String getPrizeDesc() {
        return prizeDesc;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public String getEndTime() {
        return endTime;
    }
}
