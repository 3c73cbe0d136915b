/*
 * Starts a background scan of the photo directory when constructed and delivers the list of
 * matching file paths through the callback. The list may be empty but is never null.
 */
package com.privivia.channel.activity2;

import android.os.AsyncTask;

import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalPhotoPresenter extends ChannelPresenter {

	public LocalPhotoPresenter(BaseActivity context) {
		super(context);
		loadLocalPhotos();
	}
	
	public void loadLocalPhotos() {
		new LocalPhotoScanTask().execute();
	}
	
	class LocalPhotoScanTask extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			return scanPhotos(params);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			deliverPhotos(result);
		}

		protected ArrayList<String> scanPhotos(Void... params) {
			
			ArrayList<String> photoPaths = new ArrayList<String>();
			File picFile = new File(AppConstants.PHOTO_DIR);
			// The timestamp part must have as many digits as the current millisecond clock, 13
			// digits today.
			int nameCheckLength = String.valueOf(System.currentTimeMillis()).length();
			File[] fs = picFile.listFiles();
			if (fs == null) {
				return photoPaths;
			}
			for (int i = 0, length = fs.length; i < length; i++) {
				String fileName = fs[i].getName();
				int pointIndex = fileName.indexOf(".");
				// Names starting with a dot are skipped. Otherwise everything from the first dot
				// is cut off, so a.b.jpg becomes a.
				if (pointIndex == 0) {
					continue;
				} else if (pointIndex != -1) {
					fileName = fileName.substring(0, pointIndex);
				}
				String[] nameStrings = fileName.split("_");
				// 符合命名规则的文件名
				if (nameStrings.length == 2 && AppUtils.isNumeric(nameStrings[1]) && nameStrings[1].length() == nameCheckLength) {
					Long.parseLong(nameStrings[1]);
					photoPaths.add(fs[i].getAbsolutePath());
				}
			}

			return photoPaths;
		}

		protected void deliverPhotos(ArrayList<String> results) {
			
			if (destroyed) {
				return;
			}
			
			if (results != null) {
				callback.onResult(results, 2);
			} else {
				callback.onResult(null, 3);
			}
		}
	}
}
