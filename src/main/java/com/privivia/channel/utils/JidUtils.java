/*
 * One static helper that cuts the user name off a chat address.
 */
package com.privivia.channel.utils;

/**
 * Splits chat addresses of the form user@server/resource.
 */
public class JidUtils {

	/**
	 * The part before "@"; a JID without "@" is returned whole.
	 */
	public static String getUserName(String jid) {
		if (jid == null) {
			return null;
		}
		// Example: "user1@host/res" gives "user1"; a null JID returns null.
		int at = jid.indexOf("@");
		return at < 0 ? jid : jid.substring(0, at);
	}
}
