/*
 * Backs a photo-picker grid where position 0 is a camera tile and every other cell is an image
 * file in one folder. Tapping a cell's select badge toggles that cell's full path in a static
 * selection list, capped at maxSelectCount, and reports the new count to the callback. Tapping the
 * image fires the camera callback for position 0 and otherwise opens a full-screen pager over the
 * folder's images at that image. The selection list is static, so every instance shares it, and it
 * is emptied whenever a new adapter is built.
 */
package com.privivia.channel.imgselect.imgloader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.imgselect.common.BaseAdapter2;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.imgselect.imgscamper.ImgScamperPopup;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter2<String> {

    /**
     * Holds full paths in the form folder + "/" + file name. Because it is static, a selection
     * stays until the constructor or clearSelection empties it.
     */
    public static ArrayList<String> selectedPaths = new ArrayList<>();

    public interface SelectCallback {
        void onSelectionChanged(int count);

        void onClick();
    }

    private String dirPath;
    private int maxSelectCount;
    private boolean singleSelect;
    /**
     * Copy of the data without its first entry, so index i here matches grid position i + 1. The
     * preview pager pages over this list.
     */
    private List<String> imagePaths = new ArrayList<>();
    private SelectCallback selectCallback;
    private final View anchorView;

    public ImageGridAdapter(Context context, List<String> mDatas, int itemLayoutId,
                            String dirPath, int maxSelectCount, boolean singleSelect, View anchorView) {
        super(context, mDatas, itemLayoutId);
        imagePaths.addAll(mDatas);
        // the first grid item is the camera entry, not an image
        imagePaths.remove(0);
        this.dirPath = dirPath;
        this.maxSelectCount = maxSelectCount;
        this.singleSelect = singleSelect;
        this.anchorView = anchorView;
        // Any selection left by an earlier adapter is dropped here, and no callback is fired.
        selectedPaths.clear();
    }

    @Override
    public void bindView(final ViewHolder holder, final String path) {
        final ImageView imageView = holder.getView(R.id.id_item_image_img);
        final ImageView selectImg = holder.getView(R.id.item_select_img);
        final View selectContainer = holder.getView(R.id.ll_item_select);
        final RelativeLayout imageContainer = holder.getView(R.id.rl_image);
        LinearLayout cameraLayout = holder.getView(R.id.item_select_camera);

        // Views are recycled, so the badge is reset to unselected first. The selected look is
        // restored at the end of bindView only if this cell's path is in the list.
        holder.setImageRes(R.id.item_select_img, R.drawable.picture_unselected);

        // Position 0 shows the camera layout over a background image and hides the select badge,
        // so it cannot be selected.
        if (holder.getPosition() == 0) {
            imageView.setImageResource(R.drawable.img_select_background);
            cameraLayout.setVisibility(View.VISIBLE);
            selectContainer.setVisibility(View.GONE);
        } else {
            selectContainer.setVisibility(View.VISIBLE);
            holder.setImageRes(R.id.id_item_image_img, R.drawable.icon_default_head);
            imageContainer.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);
            selectImg.setImageResource(R.drawable.picture_unselected);
            // A placeholder is set before the URL load so that a recycled cell does not keep
            // showing its previous image while the new one loads.
            holder.setImageByUrl(R.id.id_item_image_img, dirPath + "/" + path);
        }

        // Clears any dimming left on a recycled view.
        imageView.setColorFilter(null);

        selectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths are compared as folder + "/" + name, the same form that getSelectedPaths
                // returns.
                if (selectedPaths.contains(dirPath + "/" + path)) {
                    selectedPaths.remove(dirPath + "/" + path);
                    if (selectCallback != null) {
                        selectCallback.onSelectionChanged(selectedPaths.size());
                    }
                    selectImg.setImageResource(R.drawable.picture_unselected);
                    imageView.setColorFilter(null);
                } else {
                    // With maxSelectCount 9 and 9 paths already selected, a tenth tap shows a
                    // toast naming the limit and leaves the list and the badge unchanged.
                    if (selectedPaths.size() >= maxSelectCount) {
                        Toast.makeText(context, "最多能选择" + maxSelectCount + "张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedPaths.add(dirPath + "/" + path);
                    if (selectCallback != null) {
                        selectCallback.onSelectionChanged(selectedPaths.size());
                    }
                    if (singleSelect) {
                    }
                    selectImg.setImageResource(R.drawable.pictures_selected);
                    // A translucent black filter dims selected images. The same filter is
                    // reapplied at bind time for paths already in the list.
                    imageView.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it reflects the holder's latest
                // binding.
                if (holder.getPosition() == 0) {
                    if (selectCallback != null) {
                        selectCallback.onClick();
                    }
                } else {
                    ImgScamperPopup popup = new ImgScamperPopup(context);
                    popup.setDirPrefix(dirPath);
                    popup.show(anchorView, imagePaths);
                    // Grid position p maps to preview index p - 1 because imagePaths lacks the
                    // camera entry. For example, position 3 opens at index 2. show must come
                    // first, since setCurrentIndex only moves the pager after show has created it.
                    popup.setCurrentIndex(holder.getPosition() - 1);
                }
            }
        });

        if (selectedPaths.contains(dirPath + "/" + path)) {
            selectImg.setImageResource(R.drawable.pictures_selected);
            imageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    /**
     * Empties the shared list, reports a count of 0 and rebinds every cell so that badges and
     * dimming are reset.
     */
    public void clearSelection() {
        selectedPaths.clear();
        if (selectCallback != null) {
            selectCallback.onSelectionChanged(0);
        }
        notifyDataSetChanged();
    }
}
