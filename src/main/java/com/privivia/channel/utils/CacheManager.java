/*
 * A lazily created singleton pairs two steps on the picture loaders: close() before memory-heavy
 * camera use and reload() afterwards.
 */
package com.privivia.channel.utils;

import android.content.Context;

/**
 * The app's in-memory picture caches: close() frees them while the camera needs the memory,
 * reload() makes the picture loader ready again afterwards.
 */
public class CacheManager {

	private static CacheManager instance;

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	private CacheManager() {
	}

	public void close() {
		// ImageLoader2's memory cache is emptied directly, while ImageLoader3 frees its memory
		// through its own release call.
		ImageLoader2.getInstance().memoryCache.evictAll();
		ImageLoader3.getInstance().release();
	}

	public void reload() {
		ImageLoader3.getInstance();
	}
}
