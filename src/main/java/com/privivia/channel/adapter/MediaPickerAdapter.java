/*
 * Lists local video paths in a grid after a fixed record cell, so each position is one more than
 * its path index. replaceItems copies the paths and redraws. getView binds either the camera cell
 * or a thumbnail with its selection mark. The selection is kept in selectedPaths across redraws.
 * The listener must be set before any cell is tapped, because clicks call it without a null check.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.callback.StateCallback;
import com.privivia.channel.utils.ImageLoader3;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of local videos behind a record cell at position 0. The record cell calls the listener's
 * getText (which starts the recorder); a video tap hands its path to onResult, or, in multi-select
 * mode, toggles it and reports the selected count through onStateChanged.
 */
public class MediaPickerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private StateCallback listener;
    /**
     * Read on each bind and tap. Changing it does not redraw and does not clear earlier
     * selections.
     */
    private boolean multiSelect;
    private List<String> paths = new ArrayList<String>();
    /**
     * Holds paths rather than positions, so selections survive replaceItems even when the order
     * changes.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    public MediaPickerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(StateCallback listener) {
        this.listener = listener;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void replaceItems(List<String> paths) {
        this.paths.clear();
        if (paths != null) {
            this.paths.addAll(paths);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always at least 1: the record cell shows even when there are no videos.
        return paths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the record cell; position n maps to paths[n-1].
        return position == 0 ? null : paths.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_media_picker, parent, false);
        }
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
        ImageView selectedMark = (ImageView) convertView.findViewById(R.id.iv_select);
        if (position == 0) {
            thumbnail.setTag(null);
            thumbnail.setImageResource(R.drawable.icon_camera);
            // Hidden here because a reused view may have been a selected video cell before.
            selectedMark.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.getText();
                }
            });
            return convertView;
        }
        final String path = paths.get(position - 1);
        ImageLoader3.getInstance().display(thumbnail, -1, path);
        // The mark shows only in multi-select mode, and only for a path already selected.
        selectedMark.setVisibility(multiSelect && selectedPaths.contains(path) ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!multiSelect) {
                    listener.onResult(path);
                    return;
                }
                // A tap toggles the path: a selected one is removed, an unselected one is added,
                // so two taps undo each other.
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                } else {
                    selectedPaths.add(path);
                }
                // Redraws so the toggled cell's mark updates, then reports the new count, for
                // example 2 after a second video is picked.
                notifyDataSetChanged();
                listener.onStateChanged(selectedPaths.size());
            }
        });
        return convertView;
    }
}
