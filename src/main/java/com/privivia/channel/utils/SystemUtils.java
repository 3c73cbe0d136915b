/*
 * Static helpers that read app and device facts or drive system UI through Android services,
 * reached through the SApplication instance or a passed Context. Several lookups return a fixed
 * value or try a second source when the first fails.
 */
package com.privivia.channel.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.privivia.channel.base.SApplication;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SystemUtils {

	public final static void copyToClipboard(String text) {
		ClipboardManager cmb = (ClipboardManager) SApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		// The android.content ClipboardManager's setText replaces the clipboard with plain text.
		cmb.setText(text);
	}
	public static String getVersionName() {
		PackageInfo info = null;
		try {
			PackageManager manager = SApplication.getInstance().getPackageManager();
			info = manager.getPackageInfo(SApplication.getInstance().getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
		}
		// Any failure, including the package not being found, gives "1".
		return "1";
	}

	/**
	 * Whether the app's process is the one the user sees (foreground importance).
	 */
	public static boolean isAppInForeground() {
		android.app.ActivityManager manager = (android.app.ActivityManager) SApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			// A null process list counts as not in the foreground.
			return false;
		}
		for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named exactly like the package counts, and the first match decides.
			if (process.processName.equals(SApplication.getInstance().getPackageName())) {
				return process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static int getVersionCode() {
		PackageInfo info = null;
		try {
			PackageManager manager = SApplication.getInstance().getPackageManager();
			info = manager.getPackageInfo(SApplication.getInstance().getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
		}
		// Any failure gives 0.
		return 0;
	}
	
	public static String getMacAddress2() {
		String mac = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iF =  interfaces.nextElement();
				// Only the interface named wlan0, in any case, is read.
				if (iF.getName().equalsIgnoreCase("wlan0")) {
					byte[] addr = iF.getHardwareAddress();
					// A wlan0 with no address returns null at once, without the WifiManager
					// fallback below.
					if (addr == null || addr.length == 0) {
						return null;
					}
					StringBuilder buf = new StringBuilder();
					for (byte b : addr) {
						// Each byte becomes two uppercase hex digits; a negative byte prints as
						// its unsigned value, so 0xAB gives "AB:". The last colon is then removed,
						// giving e.g. "0A:1B".
						buf.append(String.format("%02X:", b));
					}
					if (buf.length() > 0) {
						buf.deleteCharAt(buf.length() - 1);
					}
					mac = buf.toString();

					break;
				}
			}
		} catch (SocketException e) {
		}
		// Reached without a MAC when there is no wlan0 or listing the interfaces failed; the
		// address then comes from the current Wi-Fi connection info.
		if (TextUtils.isEmpty(mac)) {
			Context context = SApplication.getInstance().getApplicationContext();
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = manager.getConnectionInfo();
			mac = winfo.getMacAddress();
		}
		return mac;
	}
	public static final void hideKeyboard(Context ctx, View editText) {
		// Does nothing if either argument is null; the keyboard is hidden for the window the view
		// belongs to.
		if (ctx != null && editText != null){
			InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public static final void showKeyboard(Context ctx, View editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText, 0);
	}
	 public static String getDeviceModel() {
			String model = Build.MODEL;
			// Spaces are removed, so a model "A B 1" gives "AB1".
			model = model.replace(" ", "");
			return model;
		}
	
	
}
