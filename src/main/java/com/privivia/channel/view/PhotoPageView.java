/*
 * Holds one PhotoView filling the frame and loads into it through Glide, with the full url as the
 * main request and a second request for thumbUrl as its thumbnail.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoView;

/**
 * One zoomable page of the photo viewer: the thumbnail shows first and the full image replaces
 * it when it has loaded.
 */
public class PhotoPageView extends FrameLayout {
    private PhotoView photoView;

    public PhotoPageView(Context context) {
        super(context);
        photoView = new PhotoView(context);
        addView(photoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadImage(String thumbUrl, String url) {
        // dontAnimate turns off Glide's transition when the full image arrives.
        Glide.with(getContext()).load(url)
                .thumbnail(Glide.with(getContext()).load(thumbUrl))
                .dontAnimate()
                .into(photoView);
    }
}
