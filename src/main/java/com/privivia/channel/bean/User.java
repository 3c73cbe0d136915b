/*
 * A write-only roster entry: every field has a setter and none has a getter. Presence comes from
 * the available flag and the status and type strings.
 */
package com.privivia.channel.bean;

/**
 * One contact of the chat roster with its presence (RosterLoader).
 */
public class User {

    private String name;
    /**
     * Named JID in capitals, so a reflection-based mapper that expects "jid" would not find it.
     */
    private String JID;
    private String from;
    private String status;
    /**
     * An int with no unit defined here.
     */
    private int size;
    /**
     * A primitive boolean, so an unset contact counts as unavailable.
     */
    private boolean available;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setType(String type) {
        this.type = type;
    }
}
