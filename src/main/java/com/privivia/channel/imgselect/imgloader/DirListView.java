/*
 * Shows a popup list of image folders, each row with the folder's name, its first image as a
 * thumbnail and its image count, and passes a tapped folder to a registered listener. setListeners
 * uses the list view that initView looks up, so initView must run first.
 */
package com.privivia.channel.imgselect.imgloader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.imgselect.bean.ImageDirBean;
import com.privivia.channel.imgselect.common.BaseAdapter2;
import com.privivia.channel.imgselect.common.BaseListPopup;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class DirListView extends BaseListPopup<ImageDirBean> {

    private ListView dirListView;

    private OnDirSelectListener dirSelectListener;

    /**
     * The base popup takes the content view first, then the window size, the flag true and the
     * folder list.
     */
    public DirListView(int windowWidth, int windowHeight, List<ImageDirBean> dirs, View contentView) {
        super(contentView, windowWidth, windowHeight, true, dirs);
    }

    @Override
    public void initView() {
        dirListView = findView(R.id.id_list_dir);
        dirListView.setAdapter(new BaseAdapter2<ImageDirBean>(context, items, R.layout.img_select_list_dir_item) {
            @Override
            public void bindView(ViewHolder holder, ImageDirBean object) {
                holder.setText2(R.id.id_dir_item_name, object.getName());
                holder.setImageByUrl(R.id.id_dir_item_image, object.getFirstImagePath());
                // The count is shown followed by a fixed suffix character.
                holder.setText2(R.id.id_dir_item_count, object.getCount() + "张");
            }
        });
    }

    public interface OnDirSelectListener {
        void onDirSelected(ImageDirBean floder);
    }

    public void setDirSelectListener(OnDirSelectListener dirSelectListener) {
        this.dirSelectListener = dirSelectListener;
    }

    @Override
    public void setListeners() {
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dirSelectListener != null) {
                    // The click position indexes items directly, so list rows must map one-to-one
                    // onto the items with no header rows. If no listener is set, taps do nothing.
                    dirSelectListener.onDirSelected(items.get(position));
                }
            }
        });
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    protected void onUpdate(Object... params) {
    }
}
