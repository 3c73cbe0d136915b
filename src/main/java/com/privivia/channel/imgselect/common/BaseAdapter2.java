/*
 * A generic list adapter over a List of items. getView looks up a holder through ViewHolder.get,
 * hands it and the item to the subclass's bindView, and returns the holder's view.
 */
package com.privivia.channel.imgselect.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * Single-layout list adapter of the image picker; subclasses fill each row in bindView.
 */
public abstract class BaseAdapter2<T> extends BaseAdapter {

    protected Context context;
    /**
     * Held by reference, not copied, so changes to the caller's list show after
     * notifyDataSetChanged; a null list makes getCount throw.
     */
    protected List<T> items;
    protected final int itemLayoutId;

    public BaseAdapter2(Context context, List<T> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item that moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Receives convertView, parent, the layout id and the position, so the choice of reuse or
        // inflation is made there, not here.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, itemLayoutId, position);
        bindView(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void bindView(ViewHolder holder, T item);
}
