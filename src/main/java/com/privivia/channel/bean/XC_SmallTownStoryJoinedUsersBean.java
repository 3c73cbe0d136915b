/*
 * The icon URL of one joined user, read by Gson.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * A user who joined a small town story channel.
 */
public class XC_SmallTownStoryJoinedUsersBean implements Serializable {

    private String userIcon;

    public String getUserIcon() {
        return userIcon;
    }
}
