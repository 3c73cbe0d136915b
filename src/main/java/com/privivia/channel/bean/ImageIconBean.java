/*
 * Holds one channel cover image's id and path, with getters only. It is Serializable so the list
 * can travel in an intent extra.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * One cover image of a channel; the list travels as "channelIconList" to ImagePagerActivity.
 */
public class ImageIconBean implements Serializable {

    private String channelIconId;
    private String iconPath;

    public String getChannelIconId() {
        return channelIconId;
    }

    public String getIconPath() {
        return iconPath;
    }
}
