/*
 * A lazily created singleton opens the private preferences file once through the application
 * context, so it holds no activity, and hands out raw stored values.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads values of any type from the app's "channel" preferences file.
 */
public class PrefsHelper {

	private static PrefsHelper instance;

	private SharedPreferences prefs;

	private PrefsHelper(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("channel",
				Context.MODE_PRIVATE);
	}

	public static synchronized PrefsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsHelper(context);
		}
		return instance;
	}

	/**
	 * The stored value, or null when the key was never written.
	 */
	public Object get(String key) {
		// getAll returns each entry as its stored type (String, Integer, Boolean, Long, Float or a
		// string set), so callers must cast; nothing is converted.
		return prefs.getAll().get(key);
	}
}
