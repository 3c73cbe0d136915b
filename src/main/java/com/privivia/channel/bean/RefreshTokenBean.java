/*
 * Wraps a single boolean token result, which is false until set.
 */
package com.privivia.channel.bean;

public class RefreshTokenBean {

    /**
     * token : true
     */

    private boolean token;

    public boolean isToken() {
        return token;
    }

    public void setToken(boolean token) {
        this.token = token;
    }
}
