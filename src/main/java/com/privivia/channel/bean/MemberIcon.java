/*
 * A Serializable pair of an icon id and an icon string, both stored unchanged. HomeContactBean and
 * MemberInfoBean each hold lists of these.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

public class MemberIcon implements Serializable {
    private String memberIconId;
    private String memberIcon;

    public String getMemberIcon() {
        return memberIcon;
    }

    public void setMemberIcon(String memberIcon) {
        this.memberIcon = memberIcon;
    }

    public String getMemberIconId() {
        return memberIconId;
    }

    public void setMemberIconId(String memberIconId) {
        this.memberIconId = memberIconId;
    }
}
