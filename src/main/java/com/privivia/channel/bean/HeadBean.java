/*
 * Holds one head image URL, which can be read but is never set here.
 */
package com.privivia.channel.bean;

/**
 * One of the default channel heads offered by ChannelSelectHeadActivity.
 */
public class HeadBean {

    private String headUrl;

    public String getHeadUrl() {
        return headUrl;
    }
}
