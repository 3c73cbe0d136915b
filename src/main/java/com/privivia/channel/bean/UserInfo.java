package com.privivia.channel.bean;

/**
 * Sender slot of a BodyExtension. toXML() builds the userInfo element from the account at send
 * time, so nothing is kept here.
 */
public class UserInfo {
}
