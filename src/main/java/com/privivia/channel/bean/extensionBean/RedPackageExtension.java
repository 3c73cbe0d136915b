/*
 * A read-only Gson view of the extension JSON for a packet notice. It holds the packet id, the
 * description, a flag and the start time. The start time is kept as text, so timing checks must
 * parse it.
 */
package com.privivia.channel.bean.extensionBean;

/**
 * The notifyExtension JSON of a "red packet published" notice (Gson). needSignin 2 means the
 * packet asks for a sign-in first.
 */
public class RedPackageExtension {

    private String sendRedPacketId;
    private String redDescription;
    /**
     * An int flag with no named values here.
     */
    private int arFlag;
    /**
     * Any value other than 2 is read as no sign-in needed.
     */
    private int needSignin;
    private String startTime;

    public String getSendRedPacketId() {
        return sendRedPacketId;
    }

    public String getRedDescription() {
        return redDescription;
    }

    public int getArFlag() {
        return arFlag;
    }

    public int getNeedSignin() {
        return needSignin;
    }

    public String getStartTime() {
        return startTime;
    }
}
