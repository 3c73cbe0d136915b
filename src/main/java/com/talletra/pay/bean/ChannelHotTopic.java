/*
 * Response model for a list of channel entries: a success flag, an error code, and for each entry
 * its name, description, image, coordinates, id and person count.
 */
package com.talletra.pay.bean;

import java.util.List;

public class ChannelHotTopic {

    public boolean success;
    public int errorCode;
    public List<DataBean> data;

    public static class DataBean {

        public String channelDesc;
        public String channelName;
        public String locationLon;
        public String channelImg;
        public int personNum;
        public String localtionLat;
        public String channelId;
    }
}
