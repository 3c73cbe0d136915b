/*
 * A single static call, made for each activity, that sets the window flag status bar colouring
 * needs.
 */
package com.privivia.channel.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Lets the window draw its own status bar background, which setStatusBarColor needs.
 */
public class StatusBarHelper {

	public static void init(Activity activity) {
		// The flag exists only from Android 5.0 (API 21); older versions are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}
}
