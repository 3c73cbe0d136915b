/*
 * A read-only Gson target for one channel entry. isExist selects which action a list shows for the
 * entry.
 */
package com.privivia.channel.bean;

/**
 * One same-topic channel in a search or in my lists; isExist: 0 create, 1 join, 2 joined.
 */
public class TP_SameChannelBean {

    private String channelId;
    private String channelName;
    private String channelImg;
    /**
     * A String, though it is a count, so numeric use needs a parse.
     */
    private String personNum;
    private int isExist;
    /**
     * A long, wide enough for epoch milliseconds without overflow.
     */
    private long createDateTime;

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public String getPersonNum() {
        return personNum;
    }

    public int getIsExist() {
        return isExist;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }
}
