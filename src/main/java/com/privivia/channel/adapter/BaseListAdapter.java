/*
 * Supplies a generic list adapter base that holds a list of items and inflates one row layout per
 * position through ViewHolder. getView gets or creates a holder, then calls the subclass's
 * bindItem and the optional bindItemExtra hook for that row. replaceItems and appendItems change
 * the held list in place and then refresh the view.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	/**
	 * Every row uses this one layout, and no other view type is declared.
	 */
	protected final int layoutId;

	public BaseListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = items;
		this.layoutId = layoutId;
	}

	public void replaceItems(List<T> items) {
		// Copying is skipped when the caller passes in the held list itself, because clearing it
		// first would empty both and leave nothing to add back.
		if (items != this.items) {
			this.items.clear();
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}
    public List<T> getItems() {
		return items;
	}

	public void appendItems(List<T> items) {
		// This changes the caller's list: entries equal to ones already held are dropped first, so
		// held [a, b] plus incoming [b, c] leaves incoming as [c] and held as [a, b, c].
		items.removeAll(this.items);
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = obtainHolder(position, convertView, parent);
		//绑定数据
		bindItem(viewHolder, getItem(position));
		// bindItemExtra runs after bindItem, so a subclass can override or add to what bindItem
		// set on the same holder.
		bindItemExtra(viewHolder, getItem(position), position);
		return viewHolder.getConvertView();
	}

	/**
	 * null implementation for extra work
	 * 
	 * @param holder
	 * @param item
	 * @param position
	 */
	public void bindItemExtra(ViewHolder holder, T item, int position) {
	}
	
	/**
	 * 重载此方法，绑定数据
	 * 
	 * @param holder
	 * @param item
	 */
	public abstract void bindItem(ViewHolder holder, T item);
	
	private ViewHolder obtainHolder(int position, View convertView, ViewGroup parent) {
		return ViewHolder.get(context, convertView, parent, layoutId, position);
	}
}
