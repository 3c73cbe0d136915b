/*
 * Builds one banner page and loads its image. createView must run before updateUI, which fills the
 * ImageView made there, so each holder serves one page.
 */
package com.privivia.channel.view.convenient_banner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * One banner page: an image filling the page, loaded from the page's url.
 */
public class BannerHolder {
    private ImageView imageView;

    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    public void updateUI(Context context, int position, String url) {
        // Glide loads the url into the ImageView that createView made.
        Glide.with(context).load(url).into(imageView);
    }
}
