/*
 * Hands out one DiskCache per cache directory and process. On creation it makes the directory and
 * starts a background thread that counts the files already in it, keeping their total size, count
 * and last-modified times in a CacheEngine alongside the size and count limits it was given.
 */
package com.privivia.channel.utils;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiskCache {

	/**
	 * Keyed by absolute directory path plus "_" and the process id, so the same directory used
	 * from two processes gets two instances.
	 */
	private static Map<String, DiskCache> instances = new HashMap<String, DiskCache>();

	public static DiskCache get(Context ctx) {
		return get(ctx, false, "ACache");
	}

	public static DiskCache get(Context ctx, boolean userExternal, String cacheName) {
		// userExternal picks the app's cache directory; otherwise the directory is placed under
		// the app's data directory.
		File f = userExternal ? new File(ctx.getCacheDir(), cacheName) : new File(ctx.getApplicationInfo().dataDir, cacheName);
		// 100,000,000 bytes, with no practical limit on the file count.
		long MAX_SIZE=1000 * 1000 * 100L;
		int MAX_COUNT = Integer.MAX_VALUE;
		return get(f, MAX_SIZE, MAX_COUNT);
	}

	public static DiskCache get(File cacheDir, long max_zise, int max_count) {
		// Adding a string to getAbsoluteFile() uses the File's path text, the same string
		// getAbsolutePath() gives on the put below, so lookups find earlier entries.
		DiskCache manager = instances.get(cacheDir.getAbsoluteFile() + processKey());
		if (manager == null) {
			manager = new DiskCache(cacheDir, max_zise, max_count);
			instances.put(cacheDir.getAbsolutePath() + processKey(), manager);
		}
		return manager;
	}
	private static String processKey() {
		return "_" + android.os.Process.myPid();
	}
	
	private CacheEngine engine;
	
	private DiskCache(File cacheDir, long max_zise, int max_count) {
		// Fails fast when the directory is missing and can't be created.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
		}

		this.engine = new CacheEngine(cacheDir, max_zise, max_count);
	}
	
	
	public class CacheEngine {
		protected File cacheDir;
		/**
		 * Synchronized because the scanning thread writes it while other threads may read it.
		 */
		private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());

		private final long maxSize;
		private final int maxCount;

		private final AtomicLong totalSize;
		private final AtomicInteger totalCount;

		private CacheEngine(File cacheDir, long maxSize, int maxCount) {
			this.cacheDir = cacheDir;
			this.maxSize = maxSize;
			this.maxCount = maxCount;
			this.totalSize = new AtomicLong();
			this.totalCount = new AtomicInteger();
			loadExisting();
		}
		/**
		 * 异步来载入已经存在的缓存
		 */
		private void loadExisting() {
			Thread t = new Thread(new Runnable() {
				public void run() {
					int curTotalCount = 0;
					int curTotalSize = 0;

					File[] children = cacheDir.listFiles();
					if (children != null) {
						for (File file : children) {
							long fileSize = fileSize(file);
							curTotalSize += fileSize;
							curTotalCount++;
							fileTimes.put(file, file.lastModified());
						}
						// Totals are set once, after the whole scan, so until it finishes they
						// read 0.
						totalSize.set(curTotalSize);
						totalCount.set(curTotalCount);
					}
				}
			});
			t.start();
		}
		private long fileSize(File file) {
			return file.length();
		}
	}
	
}
