/*
 * Shows one row per channel item with an icon, a name and a checkbox that mirrors the item's
 * shield flag. A tap on the checkbox writes the new flag straight into the held item, then passes
 * that item to the listener. Both the constructor and setItems copy the given entries into the
 * adapter's own list, so entries the caller later adds to or removes from its list don't show
 * until setItems runs again. updateItem replaces one entry in place.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.LifeCircleFragmentHeaderBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LifeCircleHeaderAdapter extends BaseAdapter {
    private final Context context;
    private final List<LifeCircleFragmentHeaderBean> items = new ArrayList<>();
    /**
     * Must be non-null, since the checkbox click handler calls it without a check.
     */
    private final ResultHandler listener;

    public LifeCircleHeaderAdapter(Context context, ResultHandler listener, List<LifeCircleFragmentHeaderBean> items) {
        this.context = context;
        this.items.clear();
        // The items argument must not be null, because addAll throws on a null collection.
        this.items.addAll(items);
        this.listener = listener;
    }

    public void setItems(List<LifeCircleFragmentHeaderBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void updateItem(int position, LifeCircleFragmentHeaderBean item) {
        // Out-of-range positions are ignored and trigger no refresh.
        if (position >= 0 && position < this.items.size()) {
            this.items.set(position, item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.view_life_circle_header_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up on every bind, not only on inflation, so recycled rows fill their
        // holder here too.
        holder.icon = (ImageView) convertView.findViewById(R.id.life_circle_Channel_icon);
        holder.name = (TextView) convertView.findViewById(R.id.life_circle_Channel_name);
        holder.select = (CheckBox) convertView.findViewById(R.id.life_circle_Channel_select);
        ImageLoader.loadSizedImage(context, items.get(position).getChannelImg(), 200, 200, holder.icon, 4);
        LifeCircleFragmentHeaderBean bean = items.get(position);
        // Stores the row position in the bean so the listener can tell which row changed.
        bean.setPosition(position);
        holder.name.setText(bean.getChannelName());
        // Only a shield flag of 1 shows as checked, and any other value shows as unchecked.
        if (bean.getLivecircleShield()==1) {
            holder.select.setChecked(true);
        } else {
            holder.select.setChecked(false);
        }
        final ViewHolder finalHolder = holder;
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finalHolder.select.isChecked();
                // The CheckBox has already toggled by the time onClick runs, so isChecked gives
                // the new state, which is stored as 1 or 0 before code 170 reports the bean.
                if (finalHolder.select.isChecked()) {
                    bean.setLivecircleShield(1);
                } else {
                    bean.setLivecircleShield(0);
                }
                listener.onResult(bean, 170);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox select;
    }
}
