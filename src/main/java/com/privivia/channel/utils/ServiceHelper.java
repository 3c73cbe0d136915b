/*
 * A lazily created singleton that stores the context passed to init; the field stays null until
 * init is called.
 */
package com.privivia.channel.utils;

import android.content.Context;

/**
 * Holds the application context for helpers that start or reach services outside an activity.
 */
public class ServiceHelper {

	private static ServiceHelper instance;

	private Context context;

	public static synchronized ServiceHelper getInstance() {
		if (instance == null) {
			instance = new ServiceHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the application context is kept, so the singleton never holds an activity.
		this.context = context.getApplicationContext();
	}
}
