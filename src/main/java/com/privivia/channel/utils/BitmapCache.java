/*
 * Keeps one process-wide LRU map from emoticon key to bitmap; getInstance creates it on first use
 * and init only forces that creation early. Entries are weighed in bytes, so the least recently
 * used bitmaps are dropped once their total passes the limit.
 */
package com.privivia.channel.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of decoded bitmaps (emoticons) keyed by name, sized to an eighth of the heap.
 */
public class BitmapCache {

	private static BitmapCache instance;

	private LruCache<String, Bitmap> cache;

	private BitmapCache() {
		// Example: a 256 MB heap limit gives a 32 MB budget, in bytes like sizeOf below.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static void init() {
		getInstance();
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		// LruCache throws on a null key or value, so such pairs are skipped without error.
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
