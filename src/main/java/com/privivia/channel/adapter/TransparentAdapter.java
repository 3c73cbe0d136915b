/*
 * Pages a blank transparent layout through the recycling base adapter. setData decides only how
 * many pages there are.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @see com.privivia.channel.adapter.RecyclingPagerAdapter
 */
public class TransparentAdapter extends RecyclingPagerAdapter {

    private Context context;
    private ArrayList<String> items;

    public TransparentAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> items) {
        this.items = new ArrayList<String>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items != null && !items.isEmpty()) {
            // More than one item reports Integer.MAX_VALUE pages for near-endless paging. One item
            // gives a single page, and none gives zero.
            return (items.size() != 1) ? Integer.MAX_VALUE : 1;
        }
        return 0;
    }

    @Override
    public View getView2(int position, View convertView, ViewGroup parent) {
        // Inflates a new view every time; the convertView passed in is not reused.
        convertView = View.inflate(context, R.layout.item_transparent, null);
        return convertView;
    }

}
