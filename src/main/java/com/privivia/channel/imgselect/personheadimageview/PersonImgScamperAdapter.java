/*
 * Pager adapter that shows each image path in a zoomable large image view and reuses recycled page
 * views through a holder stored in the view's tag. Each binding hands the path to
 * ImageLoader.loadImage. It keeps no per-holder path, and entries are used exactly as given.
 */
package com.privivia.channel.imgselect.personheadimageview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.R;
import com.privivia.channel.adapter.RecyclingPagerAdapter;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.shizhefei.view.largeimage.LargeImageView;

import java.util.List;

public class PersonImgScamperAdapter extends RecyclingPagerAdapter {

    class ViewHolder {
        LargeImageView image;
    }

    private final Context context;
    private final List<String> images;
    private String pathPrefix = "";

    public PersonImgScamperAdapter(Context context, List<String> images) {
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
        // A new page view is inflated only when the pager supplies no recycled one. Otherwise the
        // holder comes from the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.img_select_img_scamper_item, null);
            holder.image = (LargeImageView) view.findViewById(R.id.img_scamper_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Starts a load on every binding, including recycled views, with 0 passed through as the
        // last argument.
        ImageLoader.loadImage(context, images.get(position), holder.image, 0);
        return view;
    }
}
