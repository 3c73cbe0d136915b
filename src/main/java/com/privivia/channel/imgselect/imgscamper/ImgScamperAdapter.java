/*
 * Pager adapter that shows one zoomable large image per page and loads each bitmap asynchronously
 * from the path prefix plus the entry. Recycled page views keep a holder whose path field records
 * the latest request. A bitmap that arrives for an earlier binding of that view is therefore
 * dropped instead of replacing the current image.
 */
package com.privivia.channel.imgselect.imgscamper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.R;
import com.privivia.channel.adapter.RecyclingPagerAdapter;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.shizhefei.view.largeimage.LargeImageView;

import java.util.List;

/**
 * 图像放大预览Adapter
 */
public class ImgScamperAdapter extends RecyclingPagerAdapter {

    class ViewHolder {
        LargeImageView image;
        /**
         * The path this holder was last bound to, checked in the load callback.
         */
        String path;
    }

    private final Context context;
    private final List<String> images;
    /**
     * Empty by default, so entries are used as given until setPathPrefix adds a folder followed by
     * a slash.
     */
    private String pathPrefix = "";

    public ImgScamperAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public View getView2(int position, View view, ViewGroup container) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.img_select_img_scamper_item, null);
            holder.image = (LargeImageView) view.findViewById(R.id.img_scamper_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The bitmap loads asynchronously into the holder's view. A bitmap is applied only if the
        // holder still shows the path it was requested for.
        final String path = pathPrefix + images.get(position);
        final ViewHolder holderRef = holder;
        holderRef.path = path;
        ImageLoader.loadBitmap(context, path, new ImageLoader.BitmapLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (path.equals(holderRef.path)) {
                    holderRef.image.setImage(bitmap);
                }
            }
        });
        return view;
    }

    /**
     * A prefix that AppUtils.isEmptyString rejects leaves the current prefix unchanged. Any other
     * prefix gets a slash appended, so "pics" becomes "pics/".
     */
    public void setPathPrefix(String prefix) {
        if (!AppUtils.isEmptyString(prefix)) {
            pathPrefix = prefix + "/";
        }
    }
}
