/*
 * Keeps its own list of channel rows that setItems replaces, addItems extends and removeItem
 * shortens, each followed by a redraw. getView binds a row's image, name, member count and
 * relative date straight from that list, and row positions double as item ids.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Same-topic channels the user collected or visited: image, name, member count and date.
 */
public class SameChannelListAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private ResultHandler listener;
    /**
     * Owned list; the callers' lists are copied in, never kept.
     */
    private List<TP_SameChannelBean> channels = new ArrayList<TP_SameChannelBean>();

    public SameChannelListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    /**
     * channels must be non-null; old rows are cleared first, so the list shows exactly the new
     * ones.
     */
    public void setItems(List<TP_SameChannelBean> channels) {
        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows, as for a further page; duplicates are not filtered.
     */
    public void addItems(List<TP_SameChannelBean> channels) {
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    /**
     * Later rows move up one place, so their positions and ids shift; position must lie between 0
     * and getCount() - 1.
     */
    public void removeItem(int position) {
        channels.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when a row above is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated only when nothing is recycled; every field is set below, so a reused row shows
        // nothing of its old channel.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_same_channel_list, parent, false);
        }
        TP_SameChannelBean channel = channels.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_channel_img);
        ImageLoader.loadImage(context, channel.getChannelImg(), 150, 150, image);
        ((TextView) convertView.findViewById(R.id.tv_channel_name)).setText(channel.getChannelName());
        ((TextView) convertView.findViewById(R.id.tv_channel_member_count)).setText(channel.getPersonNum());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(AppUtils.formatRelativeDay(channel.getCreateDateTime()));
        return convertView;
    }
}
