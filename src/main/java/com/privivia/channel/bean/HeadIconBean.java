/*
 * Serializable pair of an icon id and its path, both strings that stay null until set. No
 * serialVersionUID is declared, so changing the fields changes the computed one.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class HeadIconBean implements Serializable {

    private String userIconId;
    private String iconPath;

    public String getUserIconId() {
        return userIconId;
    }

    public void setUserIconId(String userIconId) {
        this.userIconId = userIconId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
