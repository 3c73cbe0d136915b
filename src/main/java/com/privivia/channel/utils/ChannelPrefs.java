/*
 * Reads and writes boolean flags in SharedPreferences, with keys that include the current
 * account's id so each account keeps its own values.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privivia.channel.base.SApplication;

public class ChannelPrefs {

	public static String topSpKey = "sp_channel_top";
	public static String notDisturbSpKey = "sp_channel_not_disturb";
	
	public static void putChannelFlag(Context ctx, String session_recipient, String typeName, boolean renew){
		if(!AppUtils.isEmptyString(session_recipient)){
			SharedPreferences.Editor edit = ctx.getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
			// The key is typeName_accountId_recipient, e.g. type "t", account 7 and recipient "r"
			// give "t_7_r"; an empty recipient writes nothing.
			String format = String.format("%s_%s_%s",typeName, SApplication.getInstance().getAccount().getId(), session_recipient);
			edit.putBoolean(format, renew);
			edit.commit();
		}
	}
	/**
	 * Reads the same key layout from the "channel_info" file; a key never written reads as false.
	 */
	public static boolean getChannelFlag(Context ctx, String session_recipient,String typeName){
		return ctx.getSharedPreferences("channel_info", Context.MODE_PRIVATE).getBoolean(String.format("%s_%s_%s",typeName, SApplication.getInstance().getAccount().getId(), session_recipient), false);
	}
	public static boolean getGlobalFlag(String String, boolean defaultValue) {
		// The parameter named String hides the type here, so String.format is the static method
		// reached through that variable; the key is accountId_name in SApplication.prefs, the same
		// layout getUserFlag builds.
		String key = String.format("%s_%s", SApplication.getInstance().getAccount().getId(),String);
		return SApplication.prefs.getBoolean(key, defaultValue);
	}
	public static boolean getUserFlag(String type,boolean defvalue){
		String key = String.format("%s_%s",SApplication.getInstance().getAccount().getId(),type);
		return SApplication.prefs.getBoolean(key, defvalue);
	}
}
