/*
 * Wraps a hot-topic response in public fields: errorCode, a success flag and a list of channel
 * entries. data stays null until it is assigned.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * 热门话题
 */
public class ChannelHotTopic {

    public int errorCode;
    public boolean success;
    public List<DataBean> data;

    public static class DataBean {

        public String channelId;
        public String channelName;
        public String channelImg;
        public String channelDesc;
        public int personNum;
        public String locationLon;
        public String localtionLat;
    }
}
