/*
 * Shows each POI's name and address in a list row and puts a check mark on a single row, the one
 * at selectedIndex. The activity changes the checked row with setSelectedIndex after a refill or a
 * tap, and reads it back with getSelectedItem when the user confirms.
 */
package com.privivia.channel.map;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.privivia.channel.R;
import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class PoiInfoAdapter extends BaseListAdapter<PoiInfo>{

    /**
     * Not checked against the list size; the activity resets it to 0 on each refill and checks
     * that the list is not empty before reading it.
     */
    private int selectedIndex = 0;

    public PoiInfoAdapter(Context context, List<PoiInfo> list, int layoutId)
    {
        super(context, list, layoutId);
    }

    @Override
    public void bindItemExtra(ViewHolder holder, PoiInfo item, int position)
    {
        TextView nameView = (TextView) holder.getView(R.id.adapter_baidumap_location_name);
        TextView addressView = (TextView) holder.getView(R.id.adapter_baidumap_location_address);
        ImageView checkView = (ImageView) holder.getView(R.id.adapter_baidumap_location_checked);

        // GONE rather than INVISIBLE means the check mark takes no space on rows that are not
        // selected.
        if(position == selectedIndex){
            checkView.setVisibility(View.VISIBLE);
        }else{
            checkView.setVisibility(View.GONE);
        }

        nameView.setText(item.name);
        addressView.setText(item.address);
    }

    @Override
    public void bindItem(ViewHolder holder, PoiInfo item) {}

    public PoiInfo getSelectedItem()
    {
        // The index is not checked here, so callers must make sure the list has a row at
        // selectedIndex.
        return this.getItem(selectedIndex);
    }

    public void setSelectedIndex(int position)
    {
        selectedIndex = position;
        // Redrawing the rows moves the check mark. It also shows list contents the activity
        // changed just before this call.
        notifyDataSetChanged();
    }
}
