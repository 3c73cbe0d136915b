/*
 * Holds one download-finished flag, which is false until setDownloadFinish(true) is called.
 */
package com.privivia.channel.bean;

/**
 * 常量
 */
public class ConstBean {
    private boolean isDownloadFinish;

    public boolean isDownloadFinish() {
        return isDownloadFinish;
    }

    public void setDownloadFinish(boolean downloadFinish) {
        isDownloadFinish = downloadFinish;
    }
}
