/*
 * The constructor fixes the target file. doInBackground deletes any earlier file and downloads
 * into it off the main thread. onPostExecute runs back on the main thread and starts the package
 * installer if a file exists. Only the application context is kept, so the task holds no activity.
 */
package com.privivia.channel.utils;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.privivia.channel.bean.UpdateInfo;
import com.privivia.channel.common.AppConstants;

/**
 * Downloads the new version offered by the update notification (AlarmBroadcastReciver) and opens
 * the installer when the file is complete. An empty savePath means AppConstants.APK_FILE_PATH.
 */
public class UpdateTask extends AsyncTask<Void, Integer, Boolean> {

	private Context context;
	private String url;
	private File file;
	private UpdateInfo updateInfo;

	public UpdateTask(Context context, String url, String savePath,
			UpdateInfo updateInfo) {
		this.context = context.getApplicationContext();
		this.url = url;
		this.file = new File(AppUtils.isEmptyString(savePath) ? AppConstants.APK_FILE_PATH
				: savePath);
		this.updateInfo = updateInfo;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (AppUtils.isEmptyString(url)) {
			return false;
		}
		if (file.exists()) {
			// The earlier download is removed first, so the exists check below only sees a file
			// written by this run.
			file.delete();
		}
		// The expected length comes from updateInfo when one was given, otherwise 0 is passed.
		AppUtils.downloadFile(null, url, file, updateInfo == null ? 0
				: updateInfo.getLength(), null);
		// Success means only that the file exists; its size is not compared here.
		return file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			// NEW_TASK is needed because the installer is started from the application context,
			// not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
