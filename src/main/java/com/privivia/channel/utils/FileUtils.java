/*
 * Two independent startup helpers: one makes sure every app folder on external storage exists, the
 * other puts a bundled asset into the internal cache folder, where it can be reached by file path.
 */
package com.privivia.channel.utils;

import android.content.Context;

import com.privivia.channel.common.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates the app's folders on external storage and copies bundled assets into the cache folder.
 */
public class FileUtils {

	/**
	 * mkdirs also creates missing parent folders, so the order of these paths does not matter.
	 */
	private static final String[] CACHE_DIRS = { AppConstants.appDir,
			AppConstants.headDir, AppConstants.IMAGE_DIR,
			AppConstants.FILE_DIR, AppConstants.LOG_DIR,
			AppConstants.VIDEO_DIR, AppConstants.RECORD_DIR,
			AppConstants.VOICE_DIR, AppConstants.PHOTO_DIR };

	public static void createCacheDirs() {
		for (String dir : CACHE_DIRS) {
			File folder = new File(dir);
			// Folders that already exist are left as they are.
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	/**
	 * Copies the asset once; a copy already in the cache folder is kept. A missing asset is only
	 * logged.
	 */
	public static void copyAssetToCache(Context context, String assetName) {
		File target = new File(context.getCacheDir(), assetName);
		// An existing copy is kept even when its content differs from the current asset.
		if (target.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(target);
			byte[] buf = new byte[4096];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is removed, so the exists check above does not keep a truncated
			// copy on the next call.
			target.delete();
		} finally {
			// Both streams are closed whether the copy succeeded or failed.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
