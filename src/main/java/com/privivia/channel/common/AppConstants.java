/*
 * Builds the app's storage paths once, when the class loads: every directory sits under
 * "/channelChat" in the external storage directory, and many constants are aliases for a few
 * shared folders. A static block derives storageRoot and sets protocol before the later field
 * initializers read it.
 */
package com.privivia.channel.common;

import android.os.Environment;

public class AppConstants {

    /**
     * Declared before the static block so that it is already set when the block and every path
     * below use it.
     */
    private static final String externalStorage = Environment.getExternalStorageDirectory().toString();

    public static String storageRoot = "/storage/";

    static {
        storageRoot = "/storage/";
        protocol = "http";
        // Cuts the path at the first slash found from index 2: "/storage/emulated/0" gives index 8
        // and storageRoot "/storage". A path with no slash after index 1, such as "/sdcard", keeps
        // the default "/storage/".
        int idx = externalStorage.indexOf("/", 2);
        if (idx > 0) {
            storageRoot = externalStorage.substring(0, idx);
        }
    }

    /**
     * Has no initializer, so the "http" assigned in the static block above is kept when class
     * initialization reaches this line.
     */
    public static String protocol;

    public static final String appDir = externalStorage + "/channelChat";

    public static final String headDir = appDir + "/head/";

    public static final String chatImageDir = appDir + "/chat_image/";

    public static final String thumbnailDir = appDir + "/chat_thumbnailpath/";

    public static final String logDir = appDir + "/log/";

    public static final String videoDir = appDir + "/video/";

    public static final String recordDir = appDir + "/record/";

    public static final String apkPath = appDir + "/channel.apk";

    public static final String databaseDir = appDir + "/database/";

    public static final String webviewDir = appDir + "/webview/";

    public static final String webviewJsDir = appDir + "/webview/js/";

    public static final String tempImagePath = thumbnailDir + "temp.png";

    public static final String tempPublicImagePath = thumbnailDir + "temp_public.png";

    public static final String tempImage2Path = thumbnailDir + "temp2.png";

    public static final String APP_DIR = appDir;

    public static final String LOG_DIR = logDir;

    public static final String APK_FILE_PATH = apkPath;

    public static final String AVATAR_FILE_PATH = headDir + "avatar.png";

    /**
     * IMAGE_DIR, IMAGE_CACHE_DIR and STREAM_LOAD_TYPE all resolve to the chat image folder.
     */
    public static final String IMAGE_DIR = chatImageDir;

    public static final String IMAGE_CACHE_DIR = IMAGE_DIR;

    public static final String STREAM_LOAD_TYPE = IMAGE_DIR;

    public static final String RECORD_DIR = recordDir;

    public static final String AUDIO_RECORD_DIR = recordDir;

    public static final String MEDIA_DIR = recordDir;

    public static final String VOICE_DIR = appDir + "/voice/";

    public static final String downloadDir = VOICE_DIR;

    public static final String VIDEO_DIR = videoDir;

    public static final String VIDEO_CACHE_DIR = videoDir;

    public static final String PHOTO_DIR = appDir + "/photo/";

    /**
     * Temporary files made before an upload (names starting with "temp_channel_public_") and
     * cached ".dat" files share one folder.
     */
    public static final String FILE_DIR = thumbnailDir;

    public static final String FILE_CACHE_DIR = FILE_DIR;

    public static final String TEMP_DIR = FILE_DIR;

    public static final String tempPath = FILE_DIR;

    public static final String PATH_OUTGOING = FILE_DIR;

    public static final String TEMP_UPLOAD_IMAGE_PATH = tempPublicImagePath;

    public static final String CACHE_UPLOAD_FILE_TEMP = tempImage2Path;

    /**
     * A path starting with this is a full URL; any other path is relative to a media host.
     */
    public static final String URL_PREFIX = protocol;

    /**
     * Like URL_PREFIX, this reads protocol during class initialization after the static block, so
     * both hold "http"; later writes to protocol do not change them.
     */
    public static final String httpPrefix = protocol;

    public static final String IMAGE_HOST = "http://image.example";

    public static final String cdnPrefix = IMAGE_HOST;

    public static final String RESIZABLE_IMAGE_HOST = "http://image.media.example";
}
