/*
 * A share payload with mostly getter-only fields. Title, image and link are filled from data. The
 * share title, content and the top flag have setters, so they can be changed before sharing.
 */
package com.privivia.channel.bean;

/**
 * What the share sheet (SharePopupManager) sends out.
 */
public class ShareBean {

    /**
     * An int code; the class gives no names to its values.
     */
    private int type;
    private String title;
    private String shareTitle;
    private String content;
    private String imgUrl;
    private String url;
    /**
     * Defaults to false until setTop is called.
     */
    private boolean top;
    /**
     * Getter only, so it comes from deserialized data and stays false otherwise.
     */
    private boolean video;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isVideo() {
        return video;
    }
}
