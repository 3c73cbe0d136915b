/*
 * A Serializable update offer with a version, a download URL and size, a force flag and a
 * description. It is built with setters, except description, which has only a getter.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * A newer app version offered by the server (LoginUpdateHelper); passed to AlarmBroadcastReciver
 * as "UpdateInfo".
 */
public class UpdateInfo implements Serializable {

    private String version;
    private String url;
    /**
     * A long, so package sizes past the int range still fit.
     */
    private long length;
    /**
     * Defaults to false, so a missing value means the update is optional.
     */
    private boolean forceUpdate;
    /**
     * Getter only: no setter fills it, so it is empty unless deserialized.
     */
    private String description;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getDescription() {
        return description;
    }
}
