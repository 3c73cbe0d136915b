/*
 * Forwards three ImageLoader calls unchanged, so mode keeps its corner-radius meaning and sized
 * loads add the resize suffix only to http urls.
 */
package com.privivia.channel.network.imgLoading;

import android.content.Context;
import android.widget.ImageView;

/**
 * The same loading as ImageLoader, under the names XC_TodayHotSpotsActivity uses.
 */
public class ImageLoadUtils {

    public static void loadImage(Context context, String url, ImageView view, int mode) {
        ImageLoader.displayImage(context, url, view, mode);
    }

    public static void loadSizedImage(Context context, String url, int width, int height, ImageView view, int mode) {
        ImageLoader.loadSizedImage(context, url, width, height, view, mode);
    }

    /**
     * For example, sizeSuffix(100) gives "?imageView2/1/w/100/h/100".
     */
    public static String sizeSuffix(int size) {
        return ImageLoader.sizeSuffix(size);
    }
}
