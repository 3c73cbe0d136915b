/*
 * Forwards a plain load to ImageLoader.loadUrl, which keeps the view's own picture while loading
 * and on failure.
 */
package com.privivia.channel.network.imgLoading;

import android.content.Context;
import android.widget.ImageView;

/**
 * The same loading as ImageLoader, under the name DynamicDetailInfoActivity uses.
 */
public class ImageLoadHelper {

    public static void load(Context context, String url, ImageView view) {
        ImageLoader.loadUrl(context, url, view);
    }
}
