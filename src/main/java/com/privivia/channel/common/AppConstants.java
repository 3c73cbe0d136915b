package com.privivia.channel.common;

import android.os.Environment;

public class AppConstants {

    /**
     * Read once when the class loads. Every path below is built from this value.
     */
    private static final String externalStorage = Environment.getExternalStorageDirectory().toString();

    public static String storageRoot = "/storage/";

    static {
        storageRoot = "/storage/";
        protocol = "http";
        // Keeps the path up to the second slash, so "/storage/emulated/0" becomes "/storage". With
        // no slash after index 1, "/storage/" stays.
        int idx = externalStorage.indexOf("/", 2);
        if (idx > 0) {
            storageRoot = externalStorage.substring(0, idx);
        }
    }

    /**
     * This has no initializer, so the value assigned in the static block above stays in place.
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
}
