// Stand-in for the Umeng share sample's ShareThree helper (Umeng share is not served by Maven Central):
// there is no share service here, so nothing is sent; each request is only logged.
package com.umeng.soexample.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

public class ShareThree {

    private static final String TAG = "ShareThree";

    public ShareThree(Activity activity) {
    }

    /**
     * Shares a link card to a platform (0 QQ, 1 WeChat, 2 Sina, 4 WeChat friends).
     */
    public void share(int platform, String imageUrl, String content, String title, String url, boolean isVideo) {
        Log.i(TAG, "not shared (no share service): platform " + platform + ", " + title + ", " + url);
    }

    public void share(String imageUrl, String content, String title, String url, boolean isVideo) {
        Log.i(TAG, "not shared (no share service): " + title + ", " + url);
    }

    /**
     * Shares an image, such as a channel's QR code, to a platform.
     */
    public void share2Code(int platform, String content, String title, Bitmap image) {
        Log.i(TAG, "not shared (no share service): platform " + platform + ", " + title);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
