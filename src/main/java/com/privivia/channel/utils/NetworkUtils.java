/*
 * Two network queries: the dotted IPv4 address of the current Wi-Fi connection, and a coarse code
 * for the active network type.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * 将整型ip值转为字符型
	 */
	public static String intToIpString(int ipInt) { 
        StringBuilder sb = new StringBuilder(); 
        sb.append(ipInt & 0xFF).append("."); 
        sb.append((ipInt >> 8) & 0xFF).append("."); 
        sb.append((ipInt >> 16) & 0xFF).append("."); 
        sb.append((ipInt >> 24) & 0xFF); 
        return sb.toString(); 
    }

	/**
	 * 获取当前ip地址
	 */
	public static String getWifiIp(Context context) {
		String forinatedString = " ";
		// Any exception returns an error message with the exception text instead of an address.
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			forinatedString = intToIpString(ipAddress);
		} catch (Exception e) {
			forinatedString = " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n"
					+ e.getMessage();
		}
		return forinatedString;
	}

	public static int getNetworkType(Context context) {
		// Returns 0 when there is no active network or it is neither Wi-Fi nor mobile, and 1 for
		// Wi-Fi. For mobile it returns 4 for non-roaming LTE, 3 or 2 for the listed subtypes, and
		// 2 for all others.
		int netType = 0;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null) {
			int nType = info.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				int nSubType = info.getSubtype();
				TelephonyManager mTelephony = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Because && binds tighter than ||, roaming is checked only for LTE and the last
				// subtype of each group. UMTS and HSDPA give 3 even when roaming, and roaming LTE
				// ends in 2.
				if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
						&& !mTelephony.isNetworkRoaming()) {
					netType = 4;
				} else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
						|| nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
						&& !mTelephony.isNetworkRoaming()) {
					netType = 3;
				} else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
						|| nSubType == TelephonyManager.NETWORK_TYPE_EDGE
						|| nSubType == TelephonyManager.NETWORK_TYPE_CDMA
						&& !mTelephony.isNetworkRoaming()) {
					netType = 2;
				} else {
					netType = 2;
				}
			}
		}
		return netType;
	}
}
