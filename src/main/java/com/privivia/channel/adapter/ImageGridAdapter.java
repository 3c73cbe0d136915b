/*
 * Backs a GridView of image urls with an optional add cell at the end. Callers fill the url list,
 * and the ids and icon beans when they have them, then set maxCount. getCount adds the camera cell
 * only while there is room. getView draws either that cell or an image whose tap opens
 * ImagePagerActivity with copies of every list. The id and icon lists are only passed on to the
 * pager and never drawn.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.privivia.channel.R;
import com.privivia.channel.bean.ImageIconBean;
import com.privivia.channel.callback.StateCallback;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.channel.ImagePagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of chosen images with a trailing add cell while fewer than maxCount are shown. The add
 * cell calls the add listener's getText (which opens the image picker); a tap on an image opens
 * the pager, a long press hands its position and url to the OnImageLongClickListener.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private StateCallback addListener;
    private OnImageLongClickListener longClickListener;
    /**
     * Starts at 0, so no add cell is counted until setMaxCount is called, because size < 0 is
     * never true.
     */
    private int maxCount;
    /**
     * Where the urls come from: 0 channel icons, 1 the user's head images; the images are loaded
     * the same way either way.
     */
    private int sourceType = -1;
    /**
     * Positions 0 to size-1 are images; position size is the add cell when it is shown.
     */
    private List<String> imageUrls = new ArrayList<String>();
    /**
     * Never drawn; only copied into the pager intent when not empty.
     */
    private List<String> imageIds = new ArrayList<String>();
    private List<ImageIconBean> iconList = new ArrayList<ImageIconBean>();

    public ImageGridAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Redraws because the limit decides whether the add cell is counted.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        notifyDataSetChanged();
    }

    public void setAddListener(StateCallback addListener) {
        this.addListener = addListener;
    }

    /**
     * No redraw is needed: the value is read only when an image is tapped.
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setOnImageLongClickListener(OnImageLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * The urls are copied, so the caller's list can change without affecting the grid. A null list
     * empties the grid.
     */
    public void setImageUrls(List<String> urls) {
        imageUrls.clear();
        if (urls != null) {
            imageUrls.addAll(urls);
        }
        notifyDataSetChanged();
    }

    /**
     * No redraw, since ids are not drawn and are read only at tap time.
     */
    public void setImageIds(List<String> ids) {
        imageIds.clear();
        if (ids != null) {
            imageIds.addAll(ids);
        }
    }

    public void setIconList(List<ImageIconBean> icons) {
        iconList.clear();
        if (icons != null) {
            iconList.addAll(icons);
        }
    }

    /**
     * Counts real images only, without the add cell that getCount may include.
     */
    public int getImageUrlCount() {
        return imageUrls.size();
    }

    @Override
    public int getCount() {
        // Example: with maxCount 9 and 3 urls there are 4 cells, the last being the add cell. With
        // 9 urls there are 9 cells and the add cell is gone.
        return imageUrls.size() < maxCount ? imageUrls.size() + 1 : imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so its position returns null.
        return position < imageUrls.size() ? imageUrls.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_image_grid, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_image);
        // A position past the urls can only be the add cell, which getCount adds at most once.
        if (position >= imageUrls.size()) {
            // A recycled cell may still be loading a picture, which would land over the add icon.
            Glide.clear(image);
            image.setImageResource(R.drawable.icon_camera);
            // Drops the long-press listener a recycled image cell left behind, so pressing the add
            // cell can't report an old url.
            image.setOnLongClickListener(null);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addListener != null) {
                        addListener.getText();
                    }
                }
            });
            return convertView;
        }
        // url and position are final, so the listeners report this cell. A later rebind of the
        // view installs new listeners.
        final String url = imageUrls.get(position);
        ImageLoader.loadImage(context, url, 200, 200, image);
        // A tap opens the images in the pager, where one can be deleted (type: the source type).
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImagePagerActivity.class);
                // The copies are made at tap time, so the pager gets the lists as they stand then,
                // not as they were when the cell was bound.
                intent.putStringArrayListExtra("image_urls", new ArrayList<String>(imageUrls));
                // ids and icons go along only where the caller keeps them, one per image
                if (!imageIds.isEmpty()) {
                    intent.putStringArrayListExtra("image_urls_id", new ArrayList<String>(imageIds));
                }
                // The thumbnail paths are the same urls as the full images.
                intent.putStringArrayListExtra("extra_thumbnailpaths", new ArrayList<String>(imageUrls));
                if (!iconList.isEmpty()) {
                    intent.putExtra("channelIconList", new ArrayList<ImageIconBean>(iconList));
                }
                intent.putExtra("extra_thumbnailpaths_local", AppConstants.FILE_CACHE_DIR);
                intent.putExtra("extra_paths_local", AppConstants.FILE_CACHE_DIR);
                // The pager opens on the tapped position.
                intent.putExtra("image_index", position);
                intent.putExtra("is_delete", true);
                intent.putExtra("type", sourceType);
                context.startActivity(intent);
            }
        });
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onClick(position, url);
                }
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
        return convertView;
    }

    public interface OnImageLongClickListener {
        void onClick(int position, String data);
    }
}
