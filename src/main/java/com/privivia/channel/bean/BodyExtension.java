/*
 * Serializes a chat message's extra data as an XML fragment through toXML, under the element name
 * bodyExtension with no namespace, and implements g. The userInfo part is filled from the
 * SApplication singleton (user icon, saved channel nickname, latitude, longitude) plus this
 * object's isSite. The msgExt part comes from the MsgExt set here, and the userInfo field itself
 * is not read by toXML. Every value passes through escapeXml, and setMsgExt must be called before
 * toXML.
 */
package com.privivia.channel.bean;

import com.privivia.channel.base.SApplication;

import org.a.a.c.g;

public class BodyExtension implements g {

    private UserInfo userInfo;

    /**
     * Written out as the isSite element; stays "0" unless setIsSite changes it.
     */
    private String isSite = "0";
    /**
     * No setter exists, so toXML always emits "chat" as the message type.
     */
    private String msgType = "chat";

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public MsgExt getMsgExt() {
        return msgExt;
    }

    public void setMsgExt(MsgExt msgExt) {
        this.msgExt = msgExt;
    }

    /**
     * Must be non-null when toXML runs, because its six getters are called on it without a check.
     */
    private MsgExt msgExt;

    public String getIsSite() {
        return isSite;
    }

    public void setIsSite(String isSite) {
        this.isSite = isSite;
    }

    @Override
    public String getElementName() {
        return "bodyExtension";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {

        // Elements appear in a fixed order: msgType, then userInfo, then msgExt. A null from any
        // getter is written as the text null rather than left out.
        return "<msgType><msgType>" + escapeXml(msgType) + "</msgType></msgType>" + "<userInfo>" +
                "<headImg>" + escapeXml(SApplication.getInstance().getAccount().getUserIcon()) + "</headImg>" +
                "<nickName>" + escapeXml(SApplication.getInstance().getSavedChannelNickName()) + "</nickName>"+
                "<isSite>" + escapeXml(isSite) + "</isSite>" +
                "<lat>"+ escapeXml(SApplication.getInstance().getChannelLatitude()) +"</lat>" +
                "<lon>"+ escapeXml(SApplication.getInstance().getChannelLongitude()) +"</lon>" +
                "</userInfo>" + "<msgExt><chatType>" + escapeXml(msgExt.getChatType())
                + "</chatType><sendTime>" + escapeXml(msgExt.getSendTime())
                + "</sendTime><resource>" + escapeXml(msgExt.getResource())
                + "</resource><resourceSize>" + escapeXml(msgExt.getResourceSize())
                + "</resourceSize><channelName>" + escapeXml(msgExt.getChannelName())
                + "</channelName><channelType>" + escapeXml(msgExt.getChannelType())
                + "</channelType></msgExt>";
    }

    /**
     * Escapes the five XML special characters so values cannot break the markup, e.g. a<b&c
     * becomes a&lt;b&amp;c. A null argument yields the four-letter string "null".
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // Starts at the input's length and grows when an entity replaces one character with up to
        // six.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
