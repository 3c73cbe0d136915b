/*
 * An ImageSpan built from a bitmap that also carries a user id and name; the constructor only
 * hands the context and bitmap to ImageSpan, so both stay null until their setters are called.
 */
package com.privivia.channel.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * The image of an @-mention in the chat input, remembering the user it names.
 */
public class MyImageSpan extends ImageSpan {

    private String userId;
    private String userName;

    public MyImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
