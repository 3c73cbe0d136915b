/*
 * Records one mention's span and the mentioned user through setters only. Nothing here reads the
 * fields back, so they matter once the list is turned into text.
 */
package com.privivia.channel.bean;

/**
 * Where an @-mention sits in the chat input text; the list is sent with the message as its
 * imageSpan.
 */
public class ImageSpanPosition {

    private int start;
    private int end;
    private String userId;
    private String userName;

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
