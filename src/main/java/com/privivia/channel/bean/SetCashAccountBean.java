/*
 * A Serializable pair of a token and a code. They are set through setters before the bean is
 * passed on, while securityMobile is only read.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * Token and code for changing a channel's cash account or security phone; travels as "extra_bean".
 */
public class SetCashAccountBean implements Serializable {

    private String token;
    private String code;
    /**
     * Has a getter but no setter, so it is filled by deserialization, not by the caller.
     */
    private String securityMobile;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSecurityMobile() {
        return securityMobile;
    }
}
