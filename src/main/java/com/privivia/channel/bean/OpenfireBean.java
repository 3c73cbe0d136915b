/*
 * A mutable settings holder for the chat server. It keeps the host, the numeric port and the
 * server name, plus a second port held as text and a password. It is not Serializable, so it is
 * passed around in memory or rebuilt from storage rather than put into an Intent.
 */
package com.privivia.channel.bean;

/**
 * Chat server settings, saved by ChannelDatabase2 and used by XmppConnectionManager to connect.
 */
public class OpenfireBean {

    private String server;
    /**
     * An int; an unset port stays 0.
     */
    private int port;
    private String serverName;
    /**
     * A String, unlike port, so it needs a parse before it can be used as a number.
     */
    private String staticPort;
    private String password;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getStaticPort() {
        return staticPort;
    }

    public void setStaticPort(String staticPort) {
        this.staticPort = staticPort;
    }

    /**
     * Write-only here: the class has no getter for the password.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
