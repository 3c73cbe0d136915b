/*
 * Every data and type query passes straight to the wrapped adapter, so counts, ids, view types and
 * change notifications stay its own; only getView differs, putting the wrapped row inside a
 * SwipeMenuLayout whose menu is made once per new layout.
 */
package com.privivia.channel.view.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the list's adapter so that each row comes inside a SwipeMenuLayout with its menu.
 */
class SwipeMenuAdapter extends BaseAdapter implements WrapperListAdapter {
    private final ListAdapter adapter;
    private final SwipeMenuListView listView;

    SwipeMenuAdapter(ListAdapter adapter, SwipeMenuListView listView) {
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers register on the wrapped adapter, so its notifyDataSetChanged reaches the list
        // directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout row;
        if (convertView instanceof SwipeMenuLayout) {
            row = (SwipeMenuLayout) convertView;
            // The wrapped adapter gets the inner row to recycle, not the layout; if it returns
            // another view, that one replaces the inner row.
            View content = adapter.getView(position, row.getContentView(), parent);
            if (content != row.getContentView()) {
                row.setContentView(content);
            }
        } else {
            View content = adapter.getView(position, null, parent);
            // The creator runs only here, once per new layout, and sees no position, so a recycled
            // row keeps the buttons it was built with.
            SwipeMenu menu = new SwipeMenu(parent.getContext());
            listView.createMenu(menu);
            row = new SwipeMenuLayout(content, menu, listView);
        }
        // Position is reset on each bind so a button tap reports the row's current item.
        row.setPosition(position);
        // A recycled layout may still be slid open from its previous item.
        row.closeImmediately();
        return row;
    }
}
