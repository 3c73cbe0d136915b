/*
 * Backs a grid of a contact's photos. setPhotos copies the url list and redraws; getView reuses or
 * inflates a cell and loads the url at that position into it.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo wall of a contact: one image per photo url.
 */
public class PhotoGalleryAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private List<String> photos = new ArrayList<String>();

    public PhotoGalleryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The urls are copied, so the grid changes only when setPhotos is called again.
     */
    public void setPhotos(ArrayList<String> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the photo's url string.
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_photo_gallery, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.iv_photo);
        // The image loads on every bind, so a recycled cell gets the new url's picture instead of
        // keeping the old one.
        ImageLoader.loadImage(context, photos.get(position), photo);
        return convertView;
    }
}
